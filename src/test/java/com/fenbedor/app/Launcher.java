package com.fenbedor.app;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host, Robolectric, as a tap on its icon does: Main is created, started and
 * resumed. Arguments, when given, are a notification's extras message, i, k, t and v. Prints what
 * the app then holds. Not a test: run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    private static final String[] EXTRAS = {"message", "i", "k", "t", "v"};

    public static void main(String[] args) {
        // The host runs the app in its own class loader: the extras reach it as system properties.
        for (int n = 0; n < args.length && n < EXTRAS.length; n++) {
            System.setProperty("launch." + EXTRAS[n], args[n]);
        }
        Result result = JUnitCore.runClasses(Launcher.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        for (String name : EXTRAS) {
            if (System.getProperty("launch." + name) != null) {
                intent.putExtra(name, System.getProperty("launch." + name));
            }
        }
        Robolectric.buildActivity(Main.class, intent).create().start().resume();
        System.out.println("getMessageStr: " + MobileActivity.getMessageStr());
        System.out.println("getMessageCount: " + MobileActivity.getMessageCount(false));
    }
}
