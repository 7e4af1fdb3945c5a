/*
 * Application subclass whose onCreate only runs the platform's default startup.
 */
package com.fenvitra.bcm;

import android.app.Application;

public class BcmApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
    }

}
