/*
 * Forwards the accessibility service's callbacks to one MacroSession, built in onCreate before any
 * other callback can reach it. Start commands, window changes, key events and configuration
 * changes go to the session, and onDestroy stops it. A static flag is raised once the system
 * connects the service and lowered on destroy, so other code in the process can ask whether the
 * service is live without holding a reference to it.
 */
package com.welrovio.touchmacro.pro;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;

import com.welrovio.touchmacro.MacroSession;

/**
 * The macro service of touch mode 1: gestures through the accessibility service. It runs while
 * the user has it switched on; its session (MacroSession) does the work, and it opens the macro
 * that AutoStartManager gives the app that comes to the front.
 */
public class MyAccessibilityService extends AccessibilityService {
    /**
     * Static so isRunning needs no instance; a service that is created but not yet connected still
     * reads false.
     */
    private static boolean running;
    MacroSession session;

    public static boolean isRunning() {
        return running;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        session = new MacroSession(this);
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        running = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        session.onCommand(intent);
        return START_NOT_STICKY;
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // Events without a package name are dropped, since toString would fail on null.
        if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED && event.getPackageName() != null)
            session.onAppOpened(event.getPackageName().toString());
    }

    /** The volume keys, which its config asks to filter. */
    @Override
    protected boolean onKeyEvent(KeyEvent event) {
        return session.onKeyEvent(event);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        session.onConfigurationChanged();
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    public void onDestroy() {
        session.stop();
        running = false;
        super.onDestroy();
    }
}
