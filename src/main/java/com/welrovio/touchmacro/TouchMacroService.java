package com.welrovio.touchmacro;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The macro service of touch modes 2 (ADB) and 3 (root).
 */
public class TouchMacroService extends Service {
    private static boolean running;

    public static boolean isRunning() {
        return running;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        running = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
