/*
 * Runs the QR scanner and PCM recorder singletons through MobileActivity's static start and stop
 * calls with Main set up. ShadowMobileActivity shows what frames and audio chunks reached the
 * engine. The singletons outlive each test, so counters are zeroed after setup, and every test
 * ends by stopping both and clearing their paused flags. A paused flag left set would let a later
 * resume restart them.
 */
package com.fenbedor.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;

import com.fenbedor.engine.ShadowMobileActivity;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

/** The QR scanner, two-way voice, and what pausing and resuming the app does to them. */
@RunWith(RobolectricTestRunner.class)
public class ScannerRecorderTest {
    private ActivityController<Main> main;

    @Before
    public void startMain() {
        main = Robolectric.buildActivity(Main.class).setup();
        // Zeroed after setup, so only frames and chunks produced by the test body are counted.
        ShadowMobileActivity.imageFrames = 0;
        ShadowMobileActivity.audioChunks = 0;
    }

    @After
    public void stopAll() {
        MobileActivity.endScanning();
        MobileActivity.stopRecording();
        Scanner.getInstance().paused = false;
        PCMRecorder.getInstance().paused = false;
    }

    @Test
    public void scannerStreamsFramesToTheEngine() {
        MobileActivity.startScanning();
        // The camera field is private, so it is read by reflection to fire its preview and
        // autofocus callbacks.
        Camera camera = ReflectionHelpers.getField(Scanner.getInstance(), "camera");
        ShadowCamera shadowCamera = shadowOf(camera);
        assertTrue(shadowCamera.isPreviewing());

        shadowCamera.invokePreviewCallback(new byte[16]);
        // Each preview frame is forwarded to the engine with the camera's preview width and height
        // and a focus flag.
        assertEquals(1, ShadowMobileActivity.imageFrames);
        assertEquals(camera.getParameters().getPreviewSize().width, ShadowMobileActivity.imageWidth);
        assertEquals(camera.getParameters().getPreviewSize().height, ShadowMobileActivity.imageHeight);
        assertFalse(ShadowMobileActivity.imageFocused);

        shadowCamera.invokeAutoFocusCallback(true, camera);
        shadowCamera.invokePreviewCallback(new byte[16]);
        // A successful autofocus marks only the next frame as focused. The frame after that is
        // sent unfocused again.
        assertTrue(ShadowMobileActivity.imageFocused);
        shadowCamera.invokePreviewCallback(new byte[16]);
        assertFalse(ShadowMobileActivity.imageFocused);

        MobileActivity.endScanning();
        assertFalse(Scanner.getInstance().isRunning);
    }

    @Test
    public void recorderSendsLittleEndianChunks() throws Exception {
        // Every read fills the buffer with 0x1234, so each sample should arrive as byte 0x34
        // followed by 0x12.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                Arrays.fill(audioData, offsetInShorts, offsetInShorts + sizeInShorts, (short) 0x1234);
                return sizeInShorts;
            }
        });
        MobileActivity.startRecording();
        // Recording runs on another thread, so the test polls until the first chunk arrives.
        while (ShadowMobileActivity.audioChunks == 0) {
            Thread.sleep(5);
        }
        MobileActivity.stopRecording();
        assertFalse(PCMRecorder.getInstance().isRecording);
        byte[] chunk = ShadowMobileActivity.audio;
        // 2048 bytes is 1024 two-byte samples, written low byte first.
        assertEquals(2048, chunk.length);
        assertArrayEquals(new byte[]{0x34, 0x12, 0x34, 0x12}, Arrays.copyOf(chunk, 4));
    }

    @Test
    public void pauseStopsAndResumeRestartsWhatRan() {
        MobileActivity.startScanning();
        MobileActivity.startRecording();
        // Pausing stops both and pauses SDL. Resuming restarts only what had been running, and
        // destroying leaves the SDL surface not ready.
        main.pause();
        assertFalse(Scanner.getInstance().isRunning);
        assertFalse(PCMRecorder.getInstance().isRecording);
        assertTrue(SDLActivity.isPaused);

        main.resume();
        assertTrue(Scanner.getInstance().isRunning);
        assertTrue(PCMRecorder.getInstance().isRecording);
        assertFalse(SDLActivity.isPaused);

        main.pause().stop().destroy();
        assertFalse(SDLActivity.isSurfaceReady);
    }

    @Test
    public void resumeLeavesAStoppedScannerOff() {
        // Neither was started, so resuming must leave both off.
        main.pause().resume();
        assertFalse(Scanner.getInstance().isRunning);
        assertFalse(PCMRecorder.getInstance().isRecording);
    }
}
