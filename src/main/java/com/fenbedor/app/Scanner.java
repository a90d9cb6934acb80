/*
 * Opens the default camera, sends preview frames into an offscreen SurfaceTexture and forwards
 * each frame to native code with a flag telling whether focus was just achieved. start configures
 * the preview size, frame rate, focus, exposure and zoom, queues three reusable frame buffers and
 * starts a repeating autofocus loop. In that loop autoFocusCB marks is_focus on success and
 * reposts doAutoFocus every second. previewCb reports focused once per successful focus, or on
 * every frame when autofocus is unsupported, then hands its buffer back. stop tears all of this
 * down; getInstance provides one shared instance.
 */
package com.fenbedor.app;

import android.annotation.TargetApi;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.util.List;

public class Scanner implements SurfaceTexture.OnFrameAvailableListener {
    private static Scanner instance = null;
    private Camera camera = null;
    /**
     * Set by the autofocus callback and reset by the preview callback, so only the first frame
     * after a successful focus is flagged as focused.
     */
    private Boolean is_focus = false;
    /**
     * When false, every frame is reported as focused.
     */
    private boolean support_focus = false;
    public boolean isRunning = false;
    private Handler autoFocusHandler;
    public boolean paused = false;
    private String mTargetFocusMode = Camera.Parameters.FOCUS_MODE_AUTO;
    private SurfaceTexture surfaceTexture;
    private Scanner()
    {
    }
    public static Scanner getInstance()
    {
        if(instance == null)
        {
            instance = new Scanner();
        }
        return instance;
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void start()
    {
        if(camera!=null)
            return;
        camera =  getCameraInstance();
        if(camera==null)
            return;

        // new Handler() binds to the calling thread's Looper, so the first start call must come
        // from a thread that has one.
        if (autoFocusHandler == null) {
            autoFocusHandler = new Handler();
        }
        int texName = 10;
        // An offscreen texture gives the camera a preview target without any visible view.
        surfaceTexture = new SurfaceTexture(texName);
        surfaceTexture.setOnFrameAvailableListener(this);
        try {
            camera.setPreviewTexture(surfaceTexture);
        } catch (IOException e) {
            e.printStackTrace();
            // The camera is released and the field cleared so a later start() can open it again.
            camera.release();
            surfaceTexture.release();
            camera = null;
            return;
        }
        Camera.Parameters parameters = camera.getParameters();


        List<Camera.Size> camerasize =  parameters.getSupportedPreviewSizes();
        // Scans from the end of the list and stops at the first size over 800 in either dimension.
        // For [1920x1080, 1280x720, 640x480] it passes 640x480 and picks 1280x720; if none exceeds
        // 800, i reaches -1 and index 0 is used.
        int i=camerasize.size() - 1;
        for (;i >= 0; i--){
            Log.d("CameraController", "size: " + camerasize.get(i).width + " :" + camerasize.get(i).height);
            if(camerasize.get(i).width > 800 || camerasize.get(i).height > 800){
                break;
            }
        }
        if(i==-1)
            i=0;
        parameters.setPreviewSize(camerasize.get(i).width, camerasize.get(i).height);


        List<int[]> fps = parameters.getSupportedPreviewFpsRange();
        parameters.setPreviewFpsRange(fps.get(0)[0], fps.get(0)[1]);

        List<String> supportedFocusModes = parameters.getSupportedFocusModes();
        if (supportedFocusModes.indexOf(mTargetFocusMode) >= 0) {
            parameters.setFocusMode(mTargetFocusMode);
        } else {
            Log.w("SecureNet", "Cannot set the focus mode to " + mTargetFocusMode + " becuase the mode is not supported.");
        }

        // Midpoint of the supported range, using integer division: -12..12 gives 0, -3..2 gives
        // -1/2 = 0.
        parameters.setExposureCompensation((parameters.getMinExposureCompensation() + parameters.getMaxExposureCompensation()) / 2);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && parameters.isAutoExposureLockSupported()) {
            parameters.setAutoExposureLock(false);
        }

        if (parameters.isZoomSupported()) {
            int zoomneed = 2;
            // Asks for zoom index 2, capped at the maximum; a camera whose maximum is 1 gets 1.
            parameters.setZoom(zoomneed > parameters.getMaxZoom() ? parameters.getMaxZoom() : zoomneed);
        }


        camera.setParameters(parameters);
        // Bytes per frame, e.g. 1280x720 at 12 bits per pixel gives 1280*720*12/8 = 1,382,400.
        int bufferSize = parameters.getPreviewSize().width * parameters.getPreviewSize().height
                * ImageFormat.getBitsPerPixel(parameters.getPreviewFormat()) / 8;
        // Three buffers rotate through previewCb; each is returned after use, and frames are
        // dropped while none is free.
        for(i=0;i<3;i++)
            camera.addCallbackBuffer(new byte[bufferSize]);

        camera.setPreviewCallbackWithBuffer(previewCb);

        camera.startPreview();


        try {
            // autoFocus throws when the camera cannot focus, so support_focus becomes true only if
            // this call succeeds.
            camera.autoFocus(autoFocusCB);
            synchronized(is_focus) {
                is_focus = false;
                support_focus = true;
            }
        }catch(Exception e) {
            support_focus = false;

            e.printStackTrace();
            Log.w("SecureNet", "Do not supprot autoFocus");

        }
        Log.d("SecureNet", "camera started");
        isRunning = true;
    }
    public void stop()
    {
        if(camera==null)
            return;
        camera.setPreviewCallback(null);
        try{
            camera.autoFocus(null);
        }catch(Exception e) {
            e.printStackTrace();
            Log.w("SecureNet", "Do not supprot autoFocus");
        }
        synchronized(is_focus) {
            is_focus = false;
        }
        camera.stopPreview();
        camera.release();
        surfaceTexture.release();
        camera = null;
        Log.d("SecureNet", "camera stopped");
        isRunning = false;
    }
    /**
     * Returns null when the camera cannot be opened, which makes start return without doing
     * anything.
     */
    public static Camera getCameraInstance()
    {
        Camera c = null;
        try {
            c = Camera.open();
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return c;
    }

    Camera.PreviewCallback previewCb = new Camera.PreviewCallback() {
        public void onPreviewFrame(byte[] data, Camera camera) {
            Camera.Parameters parameters;
            try {
                // getParameters can throw once the camera is gone; the frame is then dropped and
                // its buffer is not requeued.
                parameters = camera.getParameters();
            }catch(Exception e)
            {
                return;
            }
            Camera.Size size = parameters.getPreviewSize();
            boolean focused = false;
            synchronized(is_focus) {

                if(is_focus || support_focus==false){
                    focused = true;
                    is_focus = false;
                }
            }
            MobileActivity.nativeSendImageData(size.width, size.height, data, focused);
            camera.addCallbackBuffer(data);
        }
    };
    // Mimic continuous auto-focusing
    Camera.AutoFocusCallback autoFocusCB = new Camera.AutoFocusCallback() {
        public void onAutoFocus(boolean success, Camera camera) {
            if(success){
                synchronized(is_focus){
                    is_focus = true;
                }
            }
            // Reposts on every callback, successful or not, so focusing repeats every 1000 ms for
            // as long as the camera is open.
            autoFocusHandler.postDelayed(doAutoFocus, 1000);
        }
    };

    private Runnable doAutoFocus = new Runnable() {
        public void run() {
            // stop sets camera to null, so a runnable that was already posted exits without
            // refocusing.
            if (null == camera )
                return;
            camera.autoFocus(autoFocusCB);
        }
    };

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
    }


}
