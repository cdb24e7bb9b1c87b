/*
 * Calls AppIntegrity.checkIntegrity with the application context whenever the application process
 * is created.
 */
package com.welrovio.touchmacro.pro;

import android.app.Application;

public class MacroApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        new AppIntegrity().checkIntegrity(getApplicationContext());
    }
}
