/*
 * Hosts the native Cocos2d-x and SDL app and gives its native code static Java entry points:
 * device and Wi-Fi queries, permission checks, dialogs, external intents, push-token lookup, and
 * copying snapshots and recordings into DCIM/Camera with media store rows. The static helpers act
 * through the shared Activity in me, and dialogs and album saves also need the handler and
 * contentResolver that onCreate assigns, so onCreate must run before those calls. onPause stops a
 * running Scanner or PCMRecorder and sets its paused flag, and onResume restarts whichever one is
 * flagged. Each launch or resume passes the current intent to triggerMessage, which either opens
 * live chat or stores a notification message for native code to poll through getMessageStr and
 * getMessageCount.
 */
package com.fenbedor.app;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Video;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.libsdl.app.SDL;
import org.libsdl.app.SDLActivity;

public class MobileActivity
        extends Cocos2dxActivity
{
    /**
     * Last notification text built by triggerMessage as five pipe-separated extras; it is
     * overwritten, not queued, so only the newest message survives.
     */
    public static String messageStr = "";
    public static String regId = "";
    /**
     * Assigned in onCreate; saveToAlbum and saveVideoToAlbum insert media rows through it.
     */
    private static ContentResolver contentResolver;
    /**
     * Created in onCreate, so it is bound to the main thread's looper; posting to it lets
     * showMessageBox be called from any thread while the dialog is built on the UI thread.
     */
    private static Handler handler;
    public static boolean isAppBackground = false;
    public static String lpAccountId = "LP_ACCOUNT_ID";
    /**
     * Incremented once per processed intent that carries a "message" extra, and reset only by
     * getMessageCount(true).
     */
    public static int messageCount = 0;
    /**
     * When true, serverRegister returns before fetching a token.
     */
    public static boolean admAvailable = false;
    public static Activity me = null;
    /**
     * Checked before the current intent for a "payload" extra; onCreate, onPause and onResume each
     * clear it after use.
     */
    public static Intent lpNotificationIntent = null;
    private SDLActivity sdl;


    /**
     * What codes for the handler switch in onCreate; they are a separate space from the permission
     * request codes below, so the shared value 1 does not clash.
     */
    private static final int HANDLER_SHOW_DIALOG = 1;
    private static final int HANDLER_SHOW_CONFIRM_DIALOG = 2;
    /**
     * Request codes passed to requestPermissions, one per permission.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE = 1;
    private static final int REQUEST_CAMERA = 2;
    private static final int REQUEST_RECORD_AUDIO = 3;
    private static final int REQUEST_CALL_PHONE = 4;
    private static final int REQUEST_ACCESS_COARSE_LOCATION = 5;

    static {
                // Runs once when the class initializes, before any native method below can be
                // called; if a library is missing, loadLibrary throws UnsatisfiedLinkError and the
                // class fails to load.
                System.loadLibrary("iconv");
                System.loadLibrary("fdk-aac");
                System.loadLibrary("zbar"); //添加zbar库支持

                System.loadLibrary("opencv_java3");

                System.loadLibrary("SEP2P_AppSDK");
                System.loadLibrary("SEAT_API");

                System.loadLibrary("SDL2");
                System.loadLibrary("helloworld");
    }

    /**
     * Sends an event name to native code; showConfirmDialog uses it to report "UI_Confirm".
     */
    private static native void nativeCallBack(String event);

    public static native void nativeSendImageData(int width, int height, byte[] data, boolean admAvailable);

    public static native void nativeSendAudioData(byte[] data);

    /**
     * Fetches the Firebase instance token, caches it in regId and returns it; the token can be
     * null while Firebase has not generated one yet.
     */
    public static String getRegId() {
        regId = FirebaseInstanceId.getInstance().getToken();
        Log.d("PAMobile", "getRegId: "+ regId);
        return regId;
    }

    /**
     * Example: with messageCount at 3, getMessageCount(false) returns 3 and getMessageCount(true)
     * resets and returns 0.
     */
    public static int getMessageCount(boolean clear) {
        if (clear) {
            messageCount = 0;
        }
        return messageCount;
    }

    public static String getMessageStr() {
        return messageStr;
    }

    public static void hideSystemStatusBar(boolean flag) {
    }

    public static String getDeviceName() {
        return Build.MODEL;
    }

    /**
     * Returns a fresh random UUID on every call, so it cannot serve as a stable device id.
     */
    public static String getUUID()
    {
        return UUID.randomUUID().toString();
    }

    public static void startRecording() {
        PCMRecorder.getInstance().startRecording();
    }

    public static void stopRecording() {
        PCMRecorder.getInstance().stopRecording();
    }

    /**
     * Posts the start onto the UI thread through me, so native callers on other threads do not
     * drive the scanner directly.
     */
    public static void startScanning() {
        me.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Scanner.getInstance().start();
            }
        });
    }

    public static void endScanning() {
        me.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Scanner.getInstance().stop();
            }
        });
    }

    /**
     * Returns null unless Wi-Fi is connected and reports a non-empty SSID.
     */
    public static String getCurrentSsid() {
        ConnectivityManager connManager = (ConnectivityManager) me.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (networkInfo.isConnected()) {
            WifiManager wifiManager = (WifiManager) me.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo connectionInfo = wifiManager.getConnectionInfo();
            if (connectionInfo != null && !TextUtils.isEmpty(connectionInfo.getSSID())) {
                String ssid = connectionInfo.getSSID();
                // The SSID may be wrapped in quotes, strip them
                if (ssid.startsWith("\"")) {
                    // Drops only the first character; with the next check, "\"Home\"" becomes
                    // Home.
                    ssid = ssid.substring(1, ssid.length());
                }
                if (ssid.endsWith("\"")) {
                    ssid = ssid.substring(0, ssid.length() - 1);
                }
                return ssid;
            } else {
                return null;
            }
        }

        return null;
    }

    public static boolean isWiFiEnabled()
    {
        WifiManager wifiManager = (WifiManager) me.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager.isWifiEnabled();
    }
    /**
     * Returns a JSON array of objects whose "ssid" is escaped and whose "level" is a string from 0
     * to 99; with Wi-Fi off it returns "[]". Example: one network at strong signal gives
     * [{"ssid":"Home","level":"95"}].
     */
    public static String getWiFiList() {
        String json = "";
        if (!isWiFiEnabled()) {
            json = "[";
            json += "]";
            return json;
        }

        WifiManager wifiManager = (WifiManager) me.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        List<ScanResult> list = wifiManager.getScanResults();
        json += "[";
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                if (i != 0) {
                    json += ",";
                }
                // calculateSignalLevel maps the RSSI onto 100 buckets, giving 0 to 99.
                int signalLevel = WifiManager.calculateSignalLevel(list.get(i).level, 100);

                // Backslashes are escaped before quotes; reversing the order would double the
                // backslash just added for a quote. Example: a"b becomes a\"b.
                json += "{\"ssid\":\"" + list.get(i).SSID.replace("\\", "\\\\").replace("\"", "\\\"") + "\",";
                json += "\"level\":\"" + signalLevel + "\"}";
            }
        }
        json += "]";

        return json;
    }

    /**
     * Returns true only when the permission is already granted; otherwise it shows a rationale box
     * or starts the system request and returns false, since the grant arrives later and the caller
     * must check again.
     */
    public static boolean checkAlbumPermission() {
        int permissionCheck = ContextCompat.checkSelfPermission(me, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(me, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showMessageBox("", "This app will save snapshot and camera video to album.");
            }
            else {
                ActivityCompat.requestPermissions(me, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_EXTERNAL_STORAGE);
            }
            return false;
        }

        return true;
    }

    /**
     * Same flow as checkAlbumPermission, for CAMERA with REQUEST_CAMERA.
     */
    public static boolean checkCameraPermission() {
        int permissionCheck = ContextCompat.checkSelfPermission(me, Manifest.permission.CAMERA);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(me, Manifest.permission.CAMERA)) {
                showMessageBox("", "This app will use your camera to enable the QR scanner feature.");
            }
            else {
                ActivityCompat.requestPermissions(me, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
            }

            return false;
        }

        return true;
    }

    /**
     * Same flow, for ACCESS_COARSE_LOCATION, which getWiFiList's scan results depend on.
     */
    public static boolean checkLocationPermission() {
        int permissionCheck = ContextCompat.checkSelfPermission(me, Manifest.permission.ACCESS_COARSE_LOCATION);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(me, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                showMessageBox("", "This app will use your location to get wifi information.");
            }
            else {
                ActivityCompat.requestPermissions(me, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_ACCESS_COARSE_LOCATION);
            }

            return false;
        }

        return true;
    }
    /**
     * Same flow, for RECORD_AUDIO with REQUEST_RECORD_AUDIO.
     */
    public static boolean checkMicrophonePermission() {
        int permissionCheck = ContextCompat.checkSelfPermission(me, Manifest.permission.RECORD_AUDIO);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(me, Manifest.permission.RECORD_AUDIO)) {
                showMessageBox("", "This app will use your microphone to enable the two way voice feature.");
            }
            else {
                ActivityCompat.requestPermissions(me, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO);
            }

            return false;
        }

        return true;
    }
    /**
     * Same flow, for CALL_PHONE; callTheNumber relies on it.
     */
    public static boolean checkCallPhonePermission() {
        int permissionCheck = ContextCompat.checkSelfPermission(me, Manifest.permission.CALL_PHONE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(me, Manifest.permission.CALL_PHONE)) {
                showMessageBox("", "This app will call the number.");
            }
            else {
                ActivityCompat.requestPermissions(me, new String[]{Manifest.permission.CALL_PHONE}, REQUEST_CALL_PHONE);
            }

            return false;
        }

        return true;
    }

    /**
     * Wraps title and message in a DialogMessage and posts it to the handler, which builds an
     * Ok-only dialog on the main thread.
     */
    public static void showMessageBox(String title, String message) {
        Message msg = new Message();
        msg.what = HANDLER_SHOW_DIALOG;
        DialogMessage dlgMsg = new DialogMessage(title, message);
        msg.obj = dlgMsg;
        handler.sendMessage(msg);
    }

    /**
     * Like showMessageBox, but the dialog has Ok and Cancel, and only Ok sends "UI_Confirm" back
     * to native code.
     */
    public static void showConfirmMessageBox(String title, String message) {
        Message msg = new Message();
        msg.what = HANDLER_SHOW_CONFIRM_DIALOG;
        DialogMessage dlgMsg = new DialogMessage(title, message);
        msg.obj = dlgMsg;
        handler.sendMessage(msg);
    }

    /**
     * Opens url with ACTION_VIEW and lets Android pick the handling app.
     */
    public static void openURL(String url) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        me.startActivity(browserIntent);
    }

    public static void lpInitChat() {
        LiveChatActivity.initChat();
    }

    /**
     * Starts a new LiveChatActivity when liveChatView is null; otherwise it starts the existing
     * chat view's intent again.
     */
    public static void lpBeginChat() {
        if (LiveChatActivity.liveChatView == null) {
            Intent chatIntent = new Intent(me.getBaseContext(), LiveChatActivity.class);
            me.startActivity(chatIntent);
        } else {
            me.startActivity(LiveChatActivity.liveChatView.getIntent());
        }
    }

    public static void loadRingDoorbell()
    {
        final String appPackageName = "com.ringapp";
        Intent intent = me.getPackageManager().getLaunchIntentForPackage(appPackageName);
        if (intent == null) {
            final PackageManager pm = me.getPackageManager();

            intent = pm.getLaunchIntentForPackage("com.android.vending");
            if (intent != null)
                me.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
            else
                me.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
        } else {
            me.startActivity(intent);
        }
    }
    /**
     * True when the active network is connected or still connecting, false when there is no active
     * network.
     */
    public static boolean hasConnection() {
        ConnectivityManager connectivityManager = (ConnectivityManager) me.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isConnectedOrConnecting()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Takes the last three characters as the extension, so "clip.mp4" gives "mp4"; a url shorter
     * than three characters throws, and the catch keeps "mp4". MimeTypeMap returns null for an
     * unknown extension, leaving the intent without a type.
     */
    public static void playVideo(String url) {
        String ext = "mp4";
        try {
            ext = url.substring(url.length() - 3, url.length());
        } catch (Exception e) {
        }

        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(url), type);
        me.startActivity(intent);
    }

    /**
     * Returns at once when admAvailable; otherwise it refreshes regId through getRegId and only
     * logs failures. senderId is used only in a log line.
     */
    public static void serverRegister(String senderId) {
        Log.d("PAMobile", "serverRegister++++enter");
        if(MobileActivity.admAvailable) {
            Log.d("PAMobile", "serverRegister++++++return with abmAvailable true");
            return;
        }

        try {
            Log.d("PAMobile", "serverRegister+++++++start register");
            // Logs regId before getRegId refreshes it, so this shows the previous token.
            Log.d("SecureNet", "GCMRegistrar " + senderId + " " + regId);
            getRegId();
            Log.d("PAMobile", "serverRegister+++++++regId===" + regId + "---");
        } catch (Exception e) {
            Log.d("PAMobile", "GCM Register exception: " + e);
        }
    }

    /**
     * Copies srcFile into DCIM/Camera under external storage and registers it in the media store
     * through contentResolver, which is assigned in onCreate.
     */
    public static void saveToAlbum(String srcFile) {
        // Yields 14 digits; cutting the first two leaves 12 (yyMMddHHmmss). Locale.CHINA uses
        // ASCII digits.
        String timestamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA).format(new java.util.Date());
        timestamp = timestamp.substring(2, timestamp.length());

        // Take the part of the path after the last '/'
        String srcFileName = "";
        // Leaves srcFileName as the text after the last '/'. Example: "/a/b/snap.jpg" gives
        // "snap.jpg". A path with no '/' gives "".
        for (int k = 0; k < srcFile.length(); k++) {
            if (srcFile.substring(k, k + 1).equals("/")) {
                srcFileName = srcFile.substring(k + 1).trim();
            }
        }

        String dstPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        System.out.println("getExternalStorageDirectory: " + dstPath);

        // The timestamp prefix keeps repeated snapshots of one name apart: "snap.jpg" becomes "<12
        // digits>.snap.jpg".
        String destFile = timestamp + "." + srcFileName;
        // The streams close on every path; a failed copy returns before the media store entry.
        try (FileInputStream istr = new FileInputStream(srcFile);
             FileOutputStream ostr = new FileOutputStream(dstPath + "/DCIM/Camera/" + destFile)) {

            byte[] buffer = new byte[1024];
            int length;

            // Copies in 1 KB chunks until read returns -1 at end of file.
            while ((length = istr.read(buffer)) > 0) {
                ostr.write(buffer, 0, length);
            }
            System.out.println("File copied.");
        } catch (FileNotFoundException e) {
            System.out.println(e.getMessage());
            return;
        } catch (IOException e) {
            System.out.println(e.getMessage());
            return;
        }

        ContentValues image = new ContentValues();
        try {
            File file = new File(dstPath + "/DCIM/Camera/" + destFile);
            File parent = file.getParentFile();
            // The bucket id is the hash of the lowercased parent path, and the bucket name is the
            // lowercased folder name "camera".
            String path = parent.toString().toLowerCase();
            String name = parent.getName().toLowerCase();
            // The type is always image/jpeg, whatever the source file's extension.
            String mimeType = "image/jpeg";
            image.put(Images.Media.TITLE, timestamp);
            image.put(Images.Media.DISPLAY_NAME, destFile);
            image.put(Images.Media.DESCRIPTION, "live video");
            image.put(Images.Media.DATE_TAKEN, System.currentTimeMillis());
            image.put(Images.Media.MIME_TYPE, mimeType);
            image.put(Images.ImageColumns.ORIENTATION, 0);
            image.put(Images.ImageColumns.BUCKET_ID, path.hashCode());
            image.put(Images.ImageColumns.BUCKET_DISPLAY_NAME, name);
            image.put(Images.Media.SIZE, file.length());
            image.put(Images.Media.DATA, dstPath + "/DCIM/Camera/" + destFile);
            // A failed insert is caught and printed; the copied file stays on disk without a media
            // row.
            contentResolver.insert(Images.Media.EXTERNAL_CONTENT_URI, image);
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
    }

    /**
     * Copies srcFile into DCIM/Camera under its own last path segment, so "/x/rec.mp4" becomes
     * rec.mp4 and a later file of that name overwrites it; then it registers a video row through
     * contentResolver.
     */
    public static void saveVideoToAlbum(String srcFile) {

        String dstPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        System.out.println("getExternalStorageDirectory: " + dstPath);
        String[] individualFile = srcFile.split("/");
        String destFile = individualFile[individualFile.length - 1];
        // The streams close on every path; a failed copy returns before the media store entry.
        try (FileInputStream istr = new FileInputStream(srcFile);
             FileOutputStream ostr = new FileOutputStream(dstPath + "/DCIM/Camera/" + destFile)) {

            byte[] buffer = new byte[1024];
            int length;

            while ((length = istr.read(buffer)) > 0) {
                ostr.write(buffer, 0, length);
            }
            System.out.println("File copied.");
        } catch (FileNotFoundException e) {
            System.out.println(e.getMessage());
            return;
        } catch (IOException e) {
            System.out.println(e.getMessage());
            return;
        }

        ContentValues video = new ContentValues();
        try {
            File file = new File(dstPath + "/DCIM/Camera/" + destFile);
            File parent = file.getParentFile();
            String path = parent.toString().toLowerCase();
            String name = parent.getName().toLowerCase();
            video.put(Video.Media.DISPLAY_NAME, destFile);
            video.put(Video.Media.DESCRIPTION, "recording");
            video.put(Video.Media.DATE_TAKEN, System.currentTimeMillis());
            // The type is always video/mp4, and unlike saveToAlbum there is no bucket or title
            // data.
            video.put(Video.Media.MIME_TYPE, "video/mp4");
            video.put(Video.Media.SIZE, file.length());
            video.put(Video.Media.DATA, dstPath + "/DCIM/Camera/" + destFile);
            contentResolver.insert(Video.Media.EXTERNAL_CONTENT_URI, video);
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
    }

    /**
     * Returns without calling when the permission is missing, since checkCallPhonePermission has
     * only started the request; ACTION_CALL dials directly, and any failure is swallowed.
     */
    public static void callTheNumber(String number) {
        if(!checkCallPhonePermission()) {
            return;
        }

        try {
            Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
            me.startActivity(callIntent);
        } catch (Exception e) {

        }
    }

    /**
     * Finds the process named after the package: foreground importance returns false, any other
     * importance returns true, and no match returns false.
     */
    public static boolean isBackground(Context context)
    {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(context.getPackageName())) {
                if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    Log.i("前台", appProcess.processName);
                    Log.d("PAMobile", "isBackground: false ------------------------------");
                    return false;
                } else {
                    Log.i("后台", appProcess.processName);
                    Log.d("PAMobile", "isBackground: true ------------------------------");
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Instance method because the builder needs this as context; only the handler calls it.
     */
    private void showDialog(String title, String message) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(message)
                .setPositiveButton("Ok", null).create().show();
    }

    /**
     * Only Ok calls back into native code; Cancel just closes the dialog.
     */
    private void showConfirmDialog(String title, String message) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(message)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        nativeCallBack("UI_Confirm");
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        }).create().show();
    }

    public static void setCrittercismUsername(String username) {
    }


    /**
     * Order matters: contentResolver and the handler must exist before any static helper that uses
     * them, and SDL.setupJNI runs before the SDLActivity is created.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getActionBar().hide();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        contentResolver = getContentResolver();
        SDL.setupJNI();
        sdl = new SDLActivity();

        handler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case HANDLER_SHOW_DIALOG:
                        showDialog(((DialogMessage) (msg.obj)).title, ((DialogMessage) (msg.obj)).message);
                        break;
                    case HANDLER_SHOW_CONFIRM_DIALOG:
                        showConfirmDialog(((DialogMessage) (msg.obj)).title, ((DialogMessage) (msg.obj)).message);
                        break;
                    default:
                        break;
                }
            }
        };
        // Handles the launching intent; clearing lpNotificationIntent afterwards means a stored
        // notification intent is handled once.
        triggerMessage(getIntent());
        lpNotificationIntent = null;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The paused flag tells onResume to restart what lifecycle code stopped, not what the user
        // stopped.
        if (Scanner.getInstance().isRunning) {
            Scanner.getInstance().paused = true;
            Scanner.getInstance().stop();
        }
        if (PCMRecorder.getInstance().isRecording) {
            PCMRecorder.getInstance().paused = true;
            PCMRecorder.getInstance().stopRecording();
        }

        // Pauses SDL's native side after the Java-side capture has stopped.
        SDLActivity.nativePause();
        lpNotificationIntent = null;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // onNewIntent runs before onResume, so replacing the intent here lets onResume's
        // triggerMessage see the new extras.
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The scanner start is posted through me to the UI thread, as in startScanning.
        if (Scanner.getInstance().paused) {
            Scanner.getInstance().paused = false;
            me.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Scanner.getInstance().start();
                }
            });
        }
        if (PCMRecorder.getInstance().paused) {
            PCMRecorder.getInstance().paused = false;
            PCMRecorder.getInstance().startRecording();
        }
        SDLActivity.nativeResume();
        // getIntent keeps returning the same intent until a new one arrives, so its extras are
        // handled again on each resume.
        triggerMessage(getIntent());
        lpNotificationIntent = null;
        isAppBackground = false;
    }

    /**
     * Checks in order: a "payload" on lpNotificationIntent, then a "payload" on intent, either of
     * which opens chat. Otherwise a "message" extra raises messageCount and builds messageStr as
     * message|i|k|t|v, where a missing extra becomes "null". Example: message "Motion" and i "7"
     * give "Motion|7|null|null|null".
     */
    private void triggerMessage(Intent intent) {
        if (lpNotificationIntent != null && lpNotificationIntent.getStringExtra("payload") != null) {
            lpBeginChat();
            return;
        }

        if (intent != null && intent.getStringExtra("payload") != null) {
            lpBeginChat();
            return;
        }

        if (intent.getStringExtra("message") == null) {
            return;
        }

        Log.d("PAMobile", "pending message: " + intent.getStringExtra("message"));
        messageCount++;
        messageStr = intent.getStringExtra("message") + "|"
                + intent.getStringExtra("i") + "|"
                + intent.getStringExtra("k") + "|"
                + intent.getStringExtra("t") + "|"
                + intent.getStringExtra("v");
    }

    /**
     * Tells SDL the surface is gone, then kills the app's own process, so static fields and native
     * state start fresh on the next launch.
     */
    protected void onDestroy() {
        SDLActivity.onNativeSurfaceDestroyed();
        android.os.Process.killProcess(android.os.Process.myPid());
        super.onDestroy();
    }
}
