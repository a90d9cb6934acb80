// Stand-in for the SDL engine's activity, which ships with the engine and not in a registry:
// it only notes what the app last told the engine.
package org.libsdl.app;

public class SDLActivity {
    public static boolean isPaused = false;
    public static boolean isSurfaceReady = true;

    public static void nativePause() {
        isPaused = true;
    }

    public static void nativeResume() {
        isPaused = false;
    }

    public static void onNativeSurfaceDestroyed() {
        isSurfaceReady = false;
    }
}
