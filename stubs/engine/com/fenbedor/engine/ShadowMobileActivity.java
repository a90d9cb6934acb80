// Stand-in for the native engine (libhelloworld and the libraries that MobileActivity loads) under
// Robolectric: it takes MobileActivity's native calls and keeps what each was handed, so that a run
// can read what reached the engine.
package com.fenbedor.engine;

import com.fenbedor.app.MobileActivity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(MobileActivity.class)
public class ShadowMobileActivity extends ShadowActivity {
    public static final List<String> events = new CopyOnWriteArrayList<>();
    public static volatile int imageWidth;
    public static volatile int imageHeight;
    public static volatile boolean imageFocused;
    public static volatile int imageFrames;
    public static volatile byte[] image;
    public static volatile byte[] audio;
    public static volatile int audioChunks;

    @Implementation
    protected static void nativeCallBack(String event) {
        events.add(event);
    }

    @Implementation
    protected static void nativeSendImageData(int width, int height, byte[] data, boolean focused) {
        imageWidth = width;
        imageHeight = height;
        imageFocused = focused;
        image = data;
        imageFrames++;
    }

    @Implementation
    protected static void nativeSendAudioData(byte[] data) {
        audio = data;
        audioChunks++;
    }
}
