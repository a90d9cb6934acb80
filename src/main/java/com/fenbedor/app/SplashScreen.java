/*
 * Shows the splash layout, then routes on the static MobileActivity.me. If it is null, Main is
 * started; otherwise the existing activity's intent is relaunched. In both cases the splash
 * finishes itself one second later through a handler posted on the main thread.
 */
package com.fenbedor.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;

public class SplashScreen extends Activity {

    Handler handler = new Handler();
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.splash_screen);
        if (MobileActivity.me == null) {
            Log.d("PAMobile", "creat new MobileActivity");
            startActivity(new Intent(SplashScreen.this, Main.class));
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 1000);
        } else {
            Log.d("PAMobile", "launch exist MobileActivity");
            // Reuses the launch intent of the activity instance that already exists.
            startActivity(MobileActivity.me.getIntent());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 1000);
        }

    }
}
