/*
 * Hosts one MacroSession for the life of the service: creation builds it, each start command and
 * each configuration change is handed to it, and destruction stops it. The static running flag
 * follows the same life, so other code can ask whether the service exists without binding to it,
 * and binding is not offered.
 */
package com.welrovio.touchmacro;

import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.IBinder;

/**
 * The macro service of touch modes 2 (ADB) and 3 (root). Its session (MacroSession) does the work.
 */
public class TouchMacroService extends Service {
    private static boolean running;
    MacroSession session;

    public static boolean isRunning() {
        return running;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        session = new MacroSession(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        session.onCommand(intent);
        // With START_NOT_STICKY the system does not recreate the service after its process is
        // killed, so onCommand only sees intents from explicit start calls.
        return START_NOT_STICKY;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        session.onConfigurationChanged();
    }

    @Override
    public void onDestroy() {
        session.stop();
        running = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
