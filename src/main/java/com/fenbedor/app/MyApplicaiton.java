/*
 * Application subclass whose onCreate only calls the superclass.
 */
package com.fenbedor.app;

import android.app.Application;

public class MyApplicaiton extends Application {

    public void onCreate() {
        super.onCreate();
    }

}
