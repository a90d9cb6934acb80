// Stand-in for the SDL engine's Java side, which ships with the engine and not in a registry:
// it only notes that it was set up.
package org.libsdl.app;

public class SDL {
    public static boolean isSetUp = false;

    public static void setupJNI() {
        isSetUp = true;
    }
}
