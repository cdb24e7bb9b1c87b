/*
 * Routes each service intent through onCommand to start, stop, play, record or schedule, and keeps
 * one MacroState that setState mirrors on the floating bar. Playback runs on a MacroPlayer thread,
 * which calls back through the PlayerListener methods. Those callbacks post to mainHandler and
 * check panel, so late calls after a stop do nothing. onActionResult turns each action into shell
 * input commands in modes 2 and 3, or into accessibility gestures in mode 1. Recording swaps in a
 * bar with the recording buttons, and stopRecording turns the raw event file into a new CSV row
 * through readGesture and addRecordedAction. start must run before the bar methods, since panel
 * stays null until showPanel builds it.
 */
package com.welrovio.touchmacro;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.graphics.Path;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.core.app.NotificationCompat;
import androidx.core.graphics.drawable.IconCompat;

import com.welrovio.alarm.AlarmController;
import com.welrovio.touchmacro.pro.BubbleActivity;
import com.welrovio.touchmacro.pro.MacroPlayer;
import com.welrovio.touchmacro.pro.R;
import com.welrovio.touchmacro.pro.RecordInstructionActivity;
import com.welrovio.touchmacro.pro.adapter.ImageAvailableListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.autostart.ActionGroup;
import app.autostart.AppSettings;
import app.autostart.AutoStartManager;
import app.autostart.MacroAction;
import app.autostart.MacroCsvManager;
import app.autostart.MacroFiles;
import app.autostart.PlayStatusStore;
import app.dialog.FeedbackPlayer;
import app.dialog.ScreenCaptureManager;
import app.macro.CaptureThread;
import app.macro.ContinuedStrokeFactory;
import app.macro.GestureBuilders;
import app.macro.MacroState;
import app.macro.StrokeFactory;
import app.touch.macro.AndroidUiUtils.MacroEvent;
import app.touch.macro.NotificationChannels;
import macro.playback.LocalSocketListener;
import macro.playback.TouchDeviceScanner;
import overlay.FloatingDialog;
import overlay.FloatingPanel;
import overlay.OverlayController;
import overlay.ShowTouchesOverlay;
import overlay.TouchRecorder;

/**
 * What the two macro services share: TouchMacroService (touch modes 2 and 3) and the accessibility
 * service (touch mode 1) hand it every intent they get. It runs the service in the foreground,
 * starts the screen capture, shows the control bar and the touches, and answers the bar's
 * buttons: the player, the recorder, the macro list panel and the schedules below.
 */
public class MacroSession implements View.OnClickListener, MacroPlayer.PlayerListener {
    /** Sent when the session ends; MainActivity hands it to the home page. */
    public static final String ACTION_EXIT = "com.touchmacro.service.EXIT";
    /**
     * Every startForeground call uses this one id, so a repeated call from handleAlarmCommand
     * replaces the notification instead of adding a second one.
     */
    static final int NOTIFICATION_ID = 1;
    /**
     * ServiceJNI.getStringValue keys of the player's licence inputs (its name, header key and
     * header), which the native side's verifier gives.
     */
    static final int LICENCE_NAME = 10, LICENCE_KEY = 11, LICENCE_HEADER = 12;
    /** How long a tap touches, and the pause between the two touches of a double tap, in ms. */
    static final int TAP_MS = 50, DOUBLE_TAP_PAUSE_MS = 50;

    final Service service;
    final WindowManager windowManager;
    FloatingPanel panel;
    /** The macro list panel while the bar's expand button shows it, else null. */
    OverlayController macroPanel;
    ShowTouchesOverlay touchesOverlay;
    /**
     * This is set only in touch modes 2 and 3; in mode 1 the capture runs through
     * ScreenCaptureManager and this stays null.
     */
    CaptureThread captureThread;
    /**
     * setState writes this, and stop resets it directly. onKeyEvent, onStopClicked,
     * onRecordPauseClicked and onAppOpened all branch on it.
     */
    MacroState state = MacroState.IDLE;
    /**
     * Guards this session's start and stop against repeats, and running copies it for callers that
     * have no instance.
     */
    boolean started;
    /** Whether a session has started (its bar is up); the home page shows it. */
    private static volatile boolean running;
    /**
     * The last package onAppOpened saw. It is kept even when nothing plays, so coming back to the
     * same app doesn't play again until another app has come to the front in between.
     */
    private String lastPackage;
    /** The schedules, armed for the service's whole life. */
    final AlarmController alarmController = new AlarmController();
    final FeedbackPlayer feedback = new FeedbackPlayer();
    /**
     * The player's callbacks are posted here because the bar's views may only be touched on the
     * main thread.
     */
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** The playing macro; null when none plays. */
    volatile MacroPlayer player;
    /**
     * PlayStatusStore's macro changed elsewhere (the bar's settings, a schedule, the file manager):
     * the bar's title follows it. The open list reloads it at its next tap (OverlayController.loadFile).
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener macroChange = (prefs, key) -> {
        // A change to any key in the file calls this listener, but only macro_file changes the
        // title; a missing value gives an empty title.
        if ("macro_file".equals(key) && panel != null)
            panel.setTitle(prefs.getString(key, ""));
    };

    public MacroSession(Service service) {
        this.service = service;
        // All of the session's overlays (bar, touches, recorder, list panel, dialog) use this one
        // window manager.
        windowManager = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
        // a service that the system starts on its own (at boot, by an alarm) runs before MainActivity
        if (AppSettings.storageDir == null)
            AppSettings.loadSettings(service);
    }

    public static boolean isRunning() {
        return running;
    }

    /** The intents of both services' onStartCommand. */
    public void onCommand(Intent intent) {
        // A null intent, which onStartCommand can be handed, or an intent without an action is
        // ignored.
        String action = intent == null ? null : intent.getAction();
        if (action == null)
            return;
        // The command defaults to 1. So a SERVICE_START with no extra is a plain start, and a
        // SERVICE_STOP with no extra closes the whole session.
        int command = intent.getIntExtra("command", 1);
        if (MacroEvent.SERVICE_START.matches(action)) {
            start(command);
        } else if (MacroEvent.SERVICE_STOP.matches(action)) {
            // command 5 ends only the persistent screen recording
            if (command == 5)
                ImageAvailableListener.get().pause(true);
            else
                close();
        } else if (MacroEvent.SERVICE_MACRO_STOP.matches(action)) {
            // also the end of a schedule's minutes to run ("alarm"): its next start stays set
            stopPlayback();
            // Outside a session there is no bar to reset.
            if (started)
                showIdleOrSchedule();
        } else if (MacroEvent.OVERLAY_CONTROLLER_VISIBLE.matches(action)) {
            // If the extra is missing, the windows are made visible.
            setWindowsVisible(intent.getBooleanExtra("visibility", true));
        } else if (MacroEvent.RECORD_START.matches(action)) {
            beginRecording();
        } else if (MacroEvent.ALARM_START.matches(action) || MacroEvent.ALARM_SETUP.matches(action)
                || MacroEvent.ALARM_FIRE.matches(action) || MacroEvent.ALARM_STOP.matches(action)) {
            handleAlarmCommand(intent);
        }
    }

    /**
     * SERVICE_START: command 1 starts the session, 5 also keeps the screen frames coming
     * (persistent screen recording); 3, 1010 and 1011 start it for the schedules.
     */
    void start(int command) {
        // A repeated SERVICE_START only refreshes the bar's alpha here; the persistent-recording
        // and schedule steps below still run for it.
        if (!started) {
            started = running = true;
            // PlayStatusStore keeps the macro in "play_status"
            service.getSharedPreferences("play_status", Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(macroChange);
            // startForeground comes first, so the service is already in the foreground with the
            // media projection type (on Q and later) when the capture starts.
            startForeground();
            startCapture();
            showPanel(false);
            // The touches overlay is created only here, so changing this setting during a session
            // takes effect at the next start.
            if (AppSettings.macroShowTaps)
                touchesOverlay = new ShowTouchesOverlay(service, windowManager);
        } else {
            panel.refreshAlpha();
        }
        // Frames keep coming until a SERVICE_STOP with command 5 pauses them; no other code in
        // this class calls pause(true).
        if (command == 5 || AppSettings.persistentScreenRecording)
            ImageAvailableListener.get().pause(false);
        // Any other command, such as 3, 1010 or 1011, reaches onScheduleCommand only after the
        // session is up, because it uses the bar.
        if (command != 1 && command != 5)
            onScheduleCommand(command);
    }

    private void startForeground() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            new NotificationChannels(service).createChannels();
        // The two service intents are immutable. The bubble's PendingIntent is mutable instead, as
        // notification bubbles require.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // Both intents target service.getClass(), so the notification always talks back to
        // whichever of the two services owns this session.
        Intent show = new Intent(service, service.getClass())
                .setAction(MacroEvent.OVERLAY_CONTROLLER_VISIBLE.getValue()).putExtra("visibility", true);
        Intent stop = new Intent(service, service.getClass()).setAction(MacroEvent.SERVICE_STOP.getValue());
        PendingIntent bubble = PendingIntent.getActivity(service, 0, new Intent(service, BubbleActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        // Request codes 1 and 2 keep the two service PendingIntents separate. setOngoing keeps the
        // notification from being swiped away while the service runs in the foreground.
        Notification notification = new NotificationCompat.Builder(service, NotificationChannels.channelId)
                .setSmallIcon(R.drawable.ic_notification_macro)
                .setContentTitle(service.getString(R.string.app_name))
                .setContentText(service.getString(R.string.service_notification_text))
                .setContentIntent(PendingIntent.getService(service, 1, show, flags))
                .addAction(0, service.getString(R.string.service_notification_stop), PendingIntent.getService(service, 2, stop, flags))
                .setBubbleMetadata(new NotificationCompat.BubbleMetadata.Builder(bubble,
                        IconCompat.createWithResource(service, R.drawable.ic_notification_macro)).setDesiredHeight(400).build())
                .setOngoing(true)
                .build();
        // The overload that takes a service type only exists from Q onward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            service.startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        else
            service.startForeground(NOTIFICATION_ID, notification);
    }

    /** Touch mode 1 captures through the projection grant; modes 2 and 3 through the native side. */
    private void startCapture() {
        if (nativeTouch()) {
            captureThread = new CaptureThread(service);
            captureThread.start();
        } else {
            // The current density and rotation are passed so the capture matches the screen at
            // start; onConfigurationChanged resizes it later.
            ScreenCaptureManager.getInstance().start(service, service.getResources().getDisplayMetrics().densityDpi,
                    windowManager.getDefaultDisplay().getRotation());
        }
    }

    /** Removes every window, stops the capture and the player, leaves the foreground, and says so. */
    public void stop() {
        // A second stop, such as close after a stop, returns here and does nothing.
        if (!started)
            return;
        // started is cleared before stopRecording runs, so stopRecording doesn't rebuild a bar for
        // a session that is ending, but it still keeps the recorded gesture.
        started = running = false;
        service.getSharedPreferences("play_status", Context.MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(macroChange);
        if (state == MacroState.RECORD || state == MacroState.RECORDING_PAUSE)
            stopRecording();
        else
            stopPlayback();
        // The list panel is removed while panel still exists, because the panel's listeners call
        // into the bar.
        showMacroPanel(false);
        panel.removeFromWindow();
        // With panel null, any onBar or onFinish posts that are still queued do nothing when they
        // run.
        panel = null;
        if (touchesOverlay != null)
            touchesOverlay.removeViews(windowManager);
        touchesOverlay = null;
        if (captureThread != null)
            captureThread.interrupt();
        captureThread = null;
        ScreenCaptureManager.getInstance().stop();
        // The state is set directly rather than through setState, because there is no bar left to
        // mirror it.
        state = MacroState.IDLE;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            service.stopForeground(Service.STOP_FOREGROUND_REMOVE);
        else
            service.stopForeground(true);
        // setPackage limits the broadcast to this app's own receivers.
        service.sendBroadcast(new Intent(ACTION_EXIT).setPackage(service.getPackageName()));
    }

    /**
     * SERVICE_STOP and the close button: the session ends, and so does the started service, unless
     * a schedule is armed: its alarms come back to this service's scheduler, as they come back to
     * the accessibility service, which stays.
     */
    void close() {
        stop();
        if (!alarmController.isAlarmActive())
            service.stopSelf();
    }

    /** The control bar, over the windows shown before it; record gives it the recording buttons. */
    private void showPanel(boolean record) {
        // Each call builds a new bar. Callers that already have one (beginRecording,
        // stopRecording) remove it first, and start calls this only once.
        panel = new FloatingPanel(service, windowManager, record);
        panel.setOnPanelClickListener(this);
        panel.setTitle(new PlayStatusStore(service).getMacroFile());
    }

    /** The bar shows a state: its buttons and rows, keep-screen-on and hide-while-playing. */
    public void setState(MacroState newState) {
        // The field is set before the bar is updated, so code that reads state sees the new value.
        state = newState;
        panel.setState(newState);
        // The secondary controls are hidden only in IDLE; every other state, SCHEDULE included,
        // shows them.
        panel.updateControls(newState == MacroState.IDLE ? View.GONE : View.VISIBLE, newState);
        // The toggle stays checked in both recording states, so pausing a recording leaves it
        // checked.
        panel.getRecordToggle().setChecked(newState == MacroState.RECORD || newState == MacroState.RECORDING_PAUSE);
        // For example, PAUSE, or PLAY with keepScreenOn off, both leave the bar unfocusable.
        panel.setFocusable(AppSettings.keepScreenOn && newState == MacroState.PLAY);
        // With overlayHide on, the bar hides for PLAY and comes back on any other state, PAUSE
        // included.
        if (AppSettings.overlayHide)
            panel.setVisible(newState != MacroState.PLAY);
    }

    /** OVERLAY_CONTROLLER_VISIBLE, the hide button and the notification's tap. */
    void setWindowsVisible(boolean visible) {
        // panel is null outside a session, and the request is then ignored.
        if (panel != null)
            panel.setVisible(visible);
    }

    /** The services' onConfigurationChanged: after the device turns, the capture and the overlays that are up take its new size. */
    public void onConfigurationChanged() {
        // The projection is active only in touch mode 1.
        if (ScreenCaptureManager.getInstance().isProjecting())
            ScreenCaptureManager.getInstance().resize(windowManager.getDefaultDisplay().getRotation(), service);
        if (touchesOverlay != null)
            touchesOverlay.resizeToDisplay();
        if (recorder != null)
            recorder.updateSize();
        if (macroPanel != null)
            macroPanel.resizeCropToScreen();
    }

    /**
     * A key that the accessibility service filters (touch mode 1): a volume key plays the current
     * macro from the idle bar and stops a play, each when its setting is on. True when it did.
     */
    public boolean onKeyEvent(KeyEvent event) {
        int key = event.getKeyCode();
        // Only the key-down of a volume key during a session is handled. Key-ups and other keys
        // return false, so the system handles them as usual.
        if (!started || event.getAction() != KeyEvent.ACTION_DOWN
                || key != KeyEvent.KEYCODE_VOLUME_UP && key != KeyEvent.KEYCODE_VOLUME_DOWN)
            return false;
        // For example, a volume key in RECORD, or in IDLE with the replay-start setting off, falls
        // through to false and changes the volume as normal.
        if (state == MacroState.IDLE && AppSettings.replayStartWithVolumeKey)
            onPlayClicked();
        else if ((state == MacroState.PLAY || state == MacroState.PAUSE) && AppSettings.replayStopWithVolumeKey)
            onStopClicked();
        else
            return false;
        return true;
    }

    /**
     * The control bar's buttons. Which of them the bar shows in each state is FloatingPanel's
     * setState: IDLE play, stop and record; PLAY stop (file_play) and pause (resume); PAUSE resume
     * (file_pause), skip, stop (file_stop) and record; RECORD stop (file_play), pause and mode.
     * The settings button and the schedule toggle open their screens in the panel itself; the
     * mode button's mode (0 to 4) stays on the bar, as neither the player nor a recorder takes one.
     */
    @Override
    public void onClick(View v) {
        // An id that isn't listed below, such as the settings button, does nothing here.
        int id = v.getId();
        if (id == R.id.control_panel_button_play)
            onPlayClicked();
        else if (id == R.id.control_panel_button_stop || id == R.id.control_panel_button_file_play
                || id == R.id.control_panel_button_file_stop)
            onStopClicked();
        else if (id == R.id.control_panel_button_resume)
            onPauseClicked();
        else if (id == R.id.control_panel_button_file_pause)
            onResumeClicked();
        else if (id == R.id.control_panel_button_skip)
            skipAction();
        else if (id == R.id.control_panel_button_pause)
            onRecordPauseClicked();
        else if (id == R.id.control_panel_start_schedule)
            onRecordClicked();
        else if (id == R.id.control_panel_button_expand) {
            // the bar's expanded state (the tag, which FloatingPanel flips next) follows the list
            v.setTag(macroPanel != null);
            showMacroPanel(macroPanel == null);
        }
        else if (id == R.id.control_panel_button_hide)
            setWindowsVisible(false);
        else if (id == R.id.control_panel_button_close)
            onCloseClicked();
    }

    void onPlayClicked() {
        // The bar changes first and then the player starts; startPlayback stops any earlier player
        // itself.
        setState(MacroState.PLAY);
        startPlayback();
    }

    void onPauseClicked() {
        setState(MacroState.PAUSE);
        pausePlayback();
    }

    void onResumeClicked() {
        setState(MacroState.PLAY);
        resumePlayback();
    }

    void onStopClicked() {
        // Recording states end the recorder, and any other state stops the player. Both end in
        // IDLE, even while a schedule is armed.
        if (state == MacroState.RECORD || state == MacroState.RECORDING_PAUSE)
            stopRecording();
        else
            stopPlayback();
        setState(MacroState.IDLE);
    }

    void onRecordClicked() {
        setState(MacroState.RECORD);
        startRecording();
    }

    void onRecordPauseClicked() {
        // From RECORD this pauses; from RECORDING_PAUSE, or any other state, it goes back to
        // RECORD and resumes.
        boolean pause = state == MacroState.RECORD;
        setState(pause ? MacroState.RECORDING_PAUSE : MacroState.RECORD);
        pauseRecording(pause);
    }

    /** The close button asks first, in a dialog over the other apps. */
    void onCloseClicked() {
        FloatingDialog dialog = new FloatingDialog(service, windowManager);
        dialog.setMessage(service.getString(R.string.close_panel_message));
        // Only the confirm button closes. close goes through stop, the same path SERVICE_STOP
        // takes.
        dialog.setConfirmListener(v -> close());
        dialog.show();
    }

    /**
     * Auto-open: an app that AutoStartManager maps to a macro came to the front. Its macro becomes
     * the current one and plays as the play button would, once per visit of the app.
     */
    public void onAppOpened(String packageName) {
        // This check comes before the mapping lookup, so every app switch updates lastPackage. For
        // example, the sequence A, A, B, A can play A's macro on the first and the last visit, but
        // not the second.
        if (packageName.equals(lastPackage))
            return;
        lastPackage = packageName;
        String macro = AutoStartManager.getInstance().getMacroName(packageName);
        // There is no auto play when the app has no mapped macro, when no session is running, or
        // in any state other than IDLE (playing, recording, schedule). The visit still counts in
        // lastPackage.
        if (macro == null || !started || state != MacroState.IDLE)
            return;
        new PlayStatusStore(service).setMacroFile(macro);
        panel.setTitle(macro);
        onPlayClicked();
    }

    /**
     * Plays PlayStatusStore's macro file. The player's licence inputs are what the native side's
     * verifier gives; without a valid header the player stops at its check (exit 2).
     */
    void startPlayback() {
        // The old player is stopped first, so the field only ever refers to one player; the old
        // thread may still be finishing.
        stopPlayback();
        ServiceJNI jni = ServiceJNI.getInstance();
        // A null name becomes empty, while the key and the header are passed on as given, even if
        // they are null.
        String name = jni.getStringValue(service, LICENCE_NAME);
        MacroPlayer newPlayer = new MacroPlayer(service, new MacroCsvManager(new PlayStatusStore(service).getMacroFile()),
                name == null ? "" : name, jni.getStringValue(service, LICENCE_KEY), jni.getStringValue(service, LICENCE_HEADER));
        // The listener and the field are set before start, so the new thread's first callbacks
        // already find player equal to their own thread.
        newPlayer.setListener(this);
        player = newPlayer;
        newPlayer.start();
    }

    /** Pauses the player. */
    void pausePlayback() {
        // The volatile field is read once, so a concurrent stopPlayback can't null it between the
        // check and the call.
        MacroPlayer p = player;
        // A player whose thread has already ended is left alone.
        if (p != null && p.isAlive())
            p.pausePlayback();
    }

    /** Resumes the paused player. */
    void resumePlayback() {
        MacroPlayer p = player;
        if (p != null && p.isAlive())
            p.prepareState();
    }

    /** Skips the paused player's current action; moveForth waits for the player, off its thread. */
    void skipAction() {
        MacroPlayer p = player;
        if (p != null && p.isAlive())
            new Thread(p::moveForth).start();
    }

    /** Stops the player (also SERVICE_MACRO_STOP and the session's end), and its sound or vibration. */
    void stopPlayback() {
        MacroPlayer p = player;
        // The field is cleared before requestStop, so this player's onFinish finds it no longer
        // matches and leaves the bar as the caller set it.
        player = null;
        if (p != null)
            p.requestStop();
        feedback.stop();
    }

    // Recording: touch mode 1 draws on TouchRecorder; modes 2 and 3 record the touch
    // screen's events through LocalSocketListener.
    TouchRecorder recorder;
    /**
     * At most one of recorder and listener is non-null, because beginRecording refuses to start
     * while either is set.
     */
    LocalSocketListener listener;

    /**
     * The record button: RecordInstructionActivity, whose OK sends RECORD_START; once its "don't
     * show again" is saved, the recording begins at once.
     */
    void startRecording() {
        String from = service.getClass().getName();
        // The service's class name picks which "don't show again" setting applies: a name
        // containing "Accessibility" uses the accessibility one, and any other name uses the ADB
        // one.
        if (from.contains("Accessibility") ? !AppSettings.showRecordInstructionAccessibility : !AppSettings.showRecordInstructionAdb) {
            beginRecording();
            return;
        }
        // NEW_TASK is needed because a service has no activity task to start into.
        service.startActivity(new Intent(service, RecordInstructionActivity.class).putExtra("from", from)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** RECORD_START: the recorder of the touch mode starts, and the bar (over it) records. */
    void beginRecording() {
        // This is ignored outside a session or while a recording runs, so a repeated RECORD_START
        // doesn't start a second recorder.
        if (!started || recorder != null || listener != null)
            return;
        // The old bar leaves before the recorder's window is added and comes back after it, so it
        // is added above the recording layer.
        panel.removeFromWindow();
        if (nativeTouch())
            startDeviceRecorder();
        else
            recorder = new TouchRecorder(service, windowManager);
        showPanel(true);
        setState(MacroState.RECORD);
    }

    /**
     * Touch modes 2 and 3: the device's input devices (getevent -p in its root or ADB shell) give
     * the touch screen and the volume keys, and LocalSocketListener records the touch screen into
     * the current macro.
     */
    private void startDeviceRecorder() {
        TouchDeviceScanner scanner = new TouchDeviceScanner();
        // A null output is treated as empty, which finds no devices and stores empty paths.
        String devices = ServiceJNI.getInstance().exec("getevent -p", AppSettings.touchPermission);
        try {
            scanner.parseDeviceEvents(new BufferedReader(new StringReader(devices == null ? "" : devices)), null);
        } catch (IOException e) {
            throw new IllegalStateException(e); // a StringReader does not fail
        }
        TouchDeviceScanner.TouchDevice touch = scanner.findTouchDevice(), keys = scanner.findVolumeKeyDevice();
        PlayStatusStore store = new PlayStatusStore(service);
        // These stored paths are the ones handleAlarmCommand later passes to the schedules.
        store.setTouchDevice(touch == null ? "" : touch.devicePath);
        store.setKeyDevice(keys == null ? "" : keys.devicePath);
        // The listener records into the name it holds; pauseRecording switches that name between
        // null and the current macro.
        listener = new LocalSocketListener(service, null, store.getMacroFile());
        listener.start();
    }

    /** Pauses (true) or resumes (false) the recorder: the drawing layer goes, or the events are dropped. */
    void pauseRecording(boolean pause) {
        if (recorder != null)
            recorder.setVisibility(pause ? View.GONE : View.VISIBLE);
        if (listener != null)
            listener.name = pause ? null : new PlayStatusStore(service).getMacroFile();
    }

    /** Stops the recorder and keeps what it recorded; the bar leaves its recording buttons. */
    void stopRecording() {
        File raw = null;
        if (recorder != null) {
            recorder.remove();
            // Only the boolean result matters here: it decides whether the drawn gesture's file is
            // kept, and the point written into the array is not used.
            if (recorder.fillLastPoint(new int[2]))
                raw = new File(AppSettings.storageDir, TouchRecorder.recordFileName);
        }
        if (listener != null) {
            listener.stopListening();
            try {
                // This waits up to 2 s for the listener thread to end before its file is read; an
                // interrupt just ends the wait.
                listener.join(2000);
            } catch (InterruptedException ignored) {
            }
            // The socket path always names temp.raw. If the file is missing or empty, readGesture
            // returns null and nothing is kept.
            raw = new File(MacroFiles.getImageDir(), "temp.raw");
        }
        recorder = null;
        listener = null;
        // When stop calls this, started is already false, so no new bar is built.
        if (started) {
            panel.removeFromWindow();
            showPanel(false);
        }
        if (raw != null)
            keepGesture(raw);
    }

    /**
     * The recorded gesture becomes an action of the current macro: a recorded gesture (type 3)
     * that starts where it starts and lasts as long, with its raw file in the macro's image folder.
     */
    private void keepGesture(File raw) {
        String macro = new PlayStatusStore(service).getMacroFile();
        int[] gesture = readGesture(raw);
        // With no gesture or no current macro, the raw file stays where it is and no row is added.
        if (gesture == null || macro.isEmpty())
            return;
        File images = new File(MacroCsvManager.imageDirFor(macro));
        images.mkdirs();
        MacroAction action = new MacroAction(macro);
        action.secondaryImage = MacroCsvManager.newRawName();
        // renameTo moves the raw file into the macro's image folder; if the move fails, no row is
        // added.
        if (!raw.renameTo(new File(images, action.secondaryImage)))
            return;
        action.command = service.getString(R.string.recorded_gesture);
        action.actionType = 3;
        action.startX = gesture[0];
        action.startY = gesture[1];
        // tolerance holds the gesture's length in ms, the time the player waits out after a
        // dispatch that returns 0.
        action.tolerance = gesture[2];
        addRecordedAction(action.toFields());
    }

    /**
     * {x, y, length in ms} of a raw gesture file (TouchRecorder's record format): the first
     * pointer of its first event, and the time from its down to its last event; null without one.
     */
    static int[] readGesture(File raw) {
        try {
            // Native byte order matches the device that wrote the file.
            ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(raw.toPath())).order(ByteOrder.nativeOrder());
            int last = 0;
            // Each record begins with its length as a short, and the walk stops at the end of the
            // buffer or at a length of zero or less, leaving last at the start of the final
            // record. For example, two 144-byte records in 288 bytes give last = 144.
            for (int at = 0; at + 2 <= b.limit() && b.getShort(at) > 0; at += b.getShort(at))
                last = at;
            // Each pair of ints is read as seconds and microseconds and folded into ms. For
            // example, 5 and 250000 give 5000 + 250 = 5250.
            long down = b.getInt(20) * 1000L + b.getInt(24) / 1000, end = b.getInt(last + 12) * 1000L + b.getInt(last + 16) / 1000;
            // Offsets 84 and 88 are the first pointer's x and y in the first record: its pointer
            // block starts at 76, with x at +8 and y at +12, as in playRecorded. Casting truncates
            // the floats toward zero.
            return new int[]{(int) b.getFloat(84), (int) b.getFloat(88), (int) (end - down)};
        } catch (IOException | IndexOutOfBoundsException e) {
            return null;
        }
    }

    /**
     * Appends a row (MacroCsvManager.insertRow's items) to the current macro and saves it as the
     * list editor does. An open macro list panel of that macro takes the row too (addMacros);
     * any other list reloads the changed macro.
     */
    void addRecordedAction(String[] items) {
        PlayStatusStore store = new PlayStatusStore(service);
        MacroCsvManager macro = new MacroCsvManager(store.getMacroFile());
        // Column 24 always gets a fresh unique id, so whatever value the caller put there is
        // replaced.
        items[24] = Integer.toString(macro.nextUniqueId());
        macro.insertRow(-1, items);
        List<ActionGroup> tree = new ArrayList<>();
        try {
            // The rows are rebuilt into the tree of action groups, and saveAll writes the whole
            // macro back from that tree.
            macro.buildTreeFromRows(tree);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        macro.saveAll(tree);
        if (macroPanel != null && store.getMacroFile().equals(macroPanel.getFileName()))
            macroPanel.addMacros(items);
        else
            store.incrementMacroChangeCounter();
    }

    /** Shows (true) or removes (false) the macro list panel, OverlayController. */
    void showMacroPanel(boolean show) {
        if (show && macroPanel == null) {
            macroPanel = new OverlayController(service, windowManager, AppSettings.overlayTransparency > 0);
            // the search-area overlay covers the screen: the bar steps aside while it is up
            macroPanel.setStateListener(cropShown -> panel.setVisible(!cropShown));
            // Match scores from the list panel's tests are shown on the bar.
            macroPanel.setMatchListener(score -> panel.showInfo(service.getString(R.string.overlay_match_percent, score)));
        } else if (!show && macroPanel != null) {
            macroPanel.destroy();
            macroPanel = null;
        }
    }

    /** The player's current action (its unique id) is marked in the macro list panel; on the main thread. */
    void selectRunningAction(int targetIndex) {
        if (macroPanel != null)
            macroPanel.updateSelection(targetIndex);
    }

    /**
     * SERVICE_START from the schedules: 3 arms them (the bar's schedule toggle, confirmed); 1011
     * comes from the alarm screen, and the session started above is ready; 1010 follows and plays
     * the schedule's macro, which the alarm screen made the current one.
     */
    void onScheduleCommand(int command) {
        if (command == 3) {
            // The intent is built here, so arming follows the same path as an ALARM_START from
            // outside.
            handleAlarmCommand(new Intent(MacroEvent.ALARM_START.getValue()));
            showIdleOrSchedule();
        } else if (command == 1010) {
            // The store is read again so the bar names the macro that is about to play.
            panel.setTitle(new PlayStatusStore(service).getMacroFile());
            onPlayClicked();
        }
    }

    /** ALARM_START, ALARM_SETUP, ALARM_FIRE, ALARM_STOP: the schedules' AlarmController. */
    void handleAlarmCommand(Intent intent) {
        // AlarmReceiver starts the service in the foreground for SETUP and FIRE: it must say so
        if (!started)
            startForeground();
        PlayStatusStore store = new PlayStatusStore(service);
        // The stored touch and key device paths go to the schedules, such as the ones
        // startDeviceRecorder saved; either may be empty.
        alarmController.handleCommand(service, intent, store.getTouchDevice(), store.getKeyDevice());
    }

    /** The bar when no macro plays: the armed schedule with its next start, else idle. */
    void showIdleOrSchedule() {
        if (alarmController.isAlarmActive()) {
            setState(MacroState.SCHEDULE);
            // Set after setState, so the schedule's next start is what the bar shows.
            panel.showInfo(alarmController.getFormattedTime());
        } else {
            setState(MacroState.IDLE);
        }
    }

    // ---- The player's listener. It is called on the player's thread; the bar changes on the main thread. ----

    /** The play button has already shown the play. */
    @Override
    public void onStart() {
    }

    @Override
    public void onFileChanged(String path) {
        // The path is captured now, and the title changes only if the bar still exists when the
        // post runs.
        onBar(() -> panel.setTitle(path));
    }

    /** The cycle being played, and the action's name. */
    @Override
    public void onActionBegin(MacroAction action) {
        MacroPlayer p = player;
        // This runs on the player's thread. Adding 1 counts cycles from 1, so a player with 0
        // finished cycles shows 1.
        int cycle = p == null ? 0 : p.getCycleCount() + 1;
        // The cycle and the action are captured before posting, so the bar shows this action even
        // if the player has moved on by the time the post runs.
        onBar(() -> {
            panel.setCount(cycle);
            panel.setSubtitle(action.command, null);
            selectRunningAction(action.targetIndex);
        });
    }

    @Override
    public void onActionEnd(MacroAction action) {
    }

    /** An image search's score so far. */
    @Override
    public void onProgress(int found, int percent) {
        // Only the percentage is shown; found is not used.
        onBar(() -> panel.showInfo(service.getString(R.string.play_match_percent, percent)));
    }

    @Override
    public void onBranch(MacroAction action, String reason) {
        onBar(() -> panel.showInfo(reason));
    }

    @Override
    public void onTextFound(String text) {
        onBar(() -> panel.showInfo(text));
    }

    /** The bar goes back to idle (or the armed schedule) with the end message, unless the play was stopped. */
    @Override
    public void onFinish(int exitCode) {
        // This runs on the player's own thread, so the current thread is the player that finished.
        Thread finished = Thread.currentThread();
        mainHandler.post(() -> {
            // A player that stopPlayback or a newer startPlayback has replaced no longer matches,
            // so its finish doesn't reset the bar.
            if (finished != player || panel == null)
                return;
            player = null;
            showIdleOrSchedule();
            // The message comes after the state change, so the idle or schedule bar shows why the
            // play ended.
            panel.showInfo(MacroPlayer.getErrorMessage(service, exitCode));
        });
    }

    private void onBar(Runnable change) {
        // A null panel means the session ended before the post ran, and the change is then
        // dropped.
        mainHandler.post(() -> {
            if (panel != null)
                change.run();
        });
    }

    /**
     * Performs an action that the player hands on: 1 done, 0 done once tolerance ms have passed
     * (a gesture runs on), 6 call the macro file ma.tag, below 0 failed (MacroPlayer's exit codes).
     */
    @Override
    public int onActionResult(MacroAction ma) {
        switch (ma.actionType) {
            case 13: // call another macro file
                // A result of 6 hands the call back to the player; a missing file gives -6.
                return MacroFiles.macroFileExists(ma.tag) ? 6 : -6;
            case 14: // sound and vibration
                // The sound and vibration take the shortcut, swipeX and tolerance fields as stored
                // in the action.
                feedback.play(service, ma.shortcut, ma.swipeX, ma.tolerance);
                return 1;
            case 15: // system key
                // The key code is carried in swipeY.
                return systemKey(ma.swipeY);
            case 0: case 1: case 2: case 3: case 4: case 5: case 17: case 20:
                try {
                    return touch(ma);
                } catch (IllegalArgumentException | IllegalStateException e) {
                    return -4; // a gesture that Android refuses: off the screen, too many fingers or too long
                }
            default: // 10 goto, 12 separator, 19 wait for a change: the player has done them
                return 1;
        }
    }

    /** Taps, presses, swipes, pinches and recorded gestures. */
    int touch(MacroAction ma) {
        // A tolerance of 0 or less becomes 1 ms, because a stroke needs a positive duration.
        int x = ma.startX, y = ma.startY, ms = Math.max(1, ma.tolerance);
        switch (ma.actionType) {
            case 20: // double tap
                // The second stroke starts at TAP_MS + DOUBLE_TAP_PAUSE_MS = 100 ms and lasts 50,
                // so the whole gesture takes 150 ms.
                return touch("input tap " + x + " " + y + "\ninput tap " + x + " " + y, x, y, x, y, TAP_MS,
                        stroke(x, y, x, y, 0, TAP_MS), stroke(x, y, x, y, TAP_MS + DOUBLE_TAP_PAUSE_MS, TAP_MS));
            case 2: // long press
                return touch("input swipe " + x + " " + y + " " + x + " " + y + " " + ms, x, y, x, y, ms, stroke(x, y, x, y, 0, ms));
            case 1: // swipe
                return touch("input swipe " + x + " " + y + " " + ma.endX + " " + ma.endY + " " + ms,
                        x, y, ma.endX, ma.endY, ms, stroke(x, y, ma.endX, ma.endY, 0, ms));
            case 4: // pinch in: both fingers to the middle; the shell's input tool has one finger
            case 5: { // pinch out: both fingers from the middle
                // Integer division finds the midpoint. For example, (100, 200) and (301, 400) give
                // (200, 300).
                int midX = (x + ma.endX) / 2, midY = (y + ma.endY) / 2;
                boolean in = ma.actionType == 4;
                // With null commands, modes 2 and 3 return -4, and ms 0 keeps the touches overlay
                // off.
                return touch(null, 0, 0, 0, 0, 0,
                        in ? stroke(x, y, midX, midY, 0, ms) : stroke(midX, midY, x, y, 0, ms),
                        in ? stroke(ma.endX, ma.endY, midX, midY, 0, ms) : stroke(midX, midY, ma.endX, ma.endY, 0, ms));
            }
            case 3: // a recorded gesture
                // A null path gives -4 in playRecorded.
                return playRecorded(ma.secondaryImagePath);
            default: // tap (0), also at the text found (17)
                return touch("input tap " + x + " " + y, x, y, x, y, TAP_MS, stroke(x, y, x, y, 0, TAP_MS));
        }
    }

    /** Home, back, recents and screenshot: global actions in mode 1, key events in modes 2 and 3. */
    int systemKey(int keyCode) {
        if (nativeTouch()) {
            // The code is sent as it is, and the action counts as done without checking what the
            // shell returned.
            ServiceJNI.getInstance().exec("input keyevent " + keyCode, AppSettings.touchPermission);
            return 1;
        }
        // Any other code maps to 0, which fails with -5. For example, 3 performs
        // GLOBAL_ACTION_HOME.
        int action = keyCode == 3 ? AccessibilityService.GLOBAL_ACTION_HOME
                : keyCode == 4 ? AccessibilityService.GLOBAL_ACTION_BACK
                : keyCode == 187 ? AccessibilityService.GLOBAL_ACTION_RECENTS
                : keyCode == 120 ? AccessibilityService.GLOBAL_ACTION_TAKE_SCREENSHOT : 0;
        // The service must also be the accessibility service, and a false result from
        // performGlobalAction also gives -5.
        return action != 0 && service instanceof AccessibilityService
                && ((AccessibilityService) service).performGlobalAction(action) ? 1 : -5;
    }

    /** Touch modes 2 and 3 touch through the native side's root or ADB shell, mode 1 through the accessibility service. */
    static boolean nativeTouch() {
        return AppSettings.touchPermission == 2 || AppSettings.touchPermission == 3;
    }

    /**
     * A straight line between two points; equal ends give a touch that stays still, as taps and
     * long presses need.
     */
    static GestureDescription.StrokeDescription stroke(int x1, int y1, int x2, int y2, long start, long duration) {
        Path path = new Path();
        path.moveTo(x1, y1);
        path.lineTo(x2, y2);
        return StrokeFactory.createStroke(path, start, duration);
    }

    /**
     * Modes 2 and 3 run the shell commands (lines; none for a gesture the input tool can't make),
     * and are done when they return. Mode 1 dispatches the strokes, which run on for tolerance ms.
     * The touches overlay shows the first finger, from (x1, y1) to (x2, y2) in ms.
     */
    int touch(String commands, int x1, int y1, int x2, int y2, int ms, GestureDescription.StrokeDescription... strokes) {
        // The overlay starts before the touch is sent, and only when the caller gives a positive
        // length.
        if (touchesOverlay != null && ms > 0)
            touchesOverlay.moveTouch(0, x1, y1, x2, y2, ms);
        if (nativeTouch()) {
            if (commands == null)
                return -4;
            // Each line runs as its own shell call, in order, such as the two input tap lines of a
            // double tap.
            for (String command : commands.split("\n"))
                ServiceJNI.getInstance().exec(command, AppSettings.touchPermission);
            return 1;
        }
        GestureDescription.Builder gesture = GestureBuilders.createBuilder();
        // All strokes go into one gesture, so they run together, each at its own start time.
        for (GestureDescription.StrokeDescription stroke : strokes)
            gesture.addStroke(stroke);
        return dispatch(gesture);
    }

    int dispatch(GestureDescription.Builder gesture) {
        // The result is 0 rather than 1 because the gesture keeps running after dispatchGesture
        // returns. A service that isn't the accessibility service, or a refused dispatch, gives
        // -4.
        return service instanceof AccessibilityService
                && ((AccessibilityService) service).dispatchGesture(gesture.build(), null, null) ? 0 : -4;
    }

    /** The input tool's names of MotionEvent's DOWN, UP, MOVE and CANCEL. */
    private static final String[] MOTION = {"DOWN", "UP", "MOVE", "CANCEL"};

    /**
     * Plays a gesture that TouchRecorder recorded: the native side keeps its events in the file
     * as TouchRecorder wrote them (each led by its length; times, action and pointers in the
     * device's byte order). Each finger becomes a stroke; one still down at the end continues.
     * Modes 2 and 3 play a one-finger gesture as the input tool's motion events, its path point by
     * point; the tool has one finger, so more fail.
     */
    int playRecorded(String file) {
        if (file == null)
            return -4;
        ByteBuffer events;
        try {
            // Native byte order matches the device that wrote the events.
            events = ByteBuffer.wrap(Files.readAllBytes(new File(file).toPath())).order(ByteOrder.nativeOrder());
        } catch (IOException e) {
            return -4;
        }
        GestureDescription.Builder gesture = GestureBuilders.createBuilder();
        Map<Integer, Path> paths = new HashMap<>();
        Map<Integer, Long> downs = new HashMap<>();
        StringBuilder motion = new StringBuilder();
        int fingers = 0;
        // first holds the first event's time and time the latest event's time, both in ms; -1
        // means no event has been seen yet.
        long first = -1, time = 0;
        // Records are read while a 76-byte header still fits and the unsigned length is at least
        // 76, so a zero length can't loop forever. For example, a 144-byte record holds one
        // 68-byte pointer block after its header.
        for (int at = 0, length; at + 76 <= events.limit() && (length = events.getShort(at) & 0xffff) >= 76; at += length) {
            time = events.getInt(at + 12) * 1000L + events.getInt(at + 16) / 1000;
            if (first < 0)
                first = time;
            // The low byte is the action and the next byte the pointer index, as MotionEvent packs
            // them. For example, 0x105 is POINTER_DOWN (5) for pointer 1.
            int action = events.getInt(at + 40) & 0xff, index = events.getInt(at + 40) >> 8 & 0xff;
            // The largest pointer count in any event decides whether modes 2 and 3 can play the
            // gesture.
            fingers = Math.max(fingers, events.getInt(at + 72));
            // Pointer blocks are 68 bytes, with the id at +0, x at +8 and y at +12, and each is
            // read only while it fits inside its record.
            for (int i = 0, p = at + 76; i < events.getInt(at + 72) && p + 68 <= at + length; i++, p += 68) {
                int id = events.getInt(p);
                float x = events.getFloat(p + 8), y = events.getFloat(p + 12);
                // Only the first pointer feeds the shell's motion events, and actions above 3
                // (pointer down or up) add no line.
                if (i == 0 && action < MOTION.length)
                    motion.append("input motionevent ").append(MOTION[action]).append(' ').append((int) x).append(' ').append((int) y).append('\n');
                // && binds tighter than ||: any ACTION_DOWN starts a path for every pointer in the
                // event, while POINTER_DOWN starts one only for the pointer at index.
                if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN && i == index) {
                    Path path = new Path();
                    path.moveTo(x, y);
                    paths.put(id, path);
                    downs.put(id, time);
                } else if (paths.containsKey(id)) {
                    paths.get(id).lineTo(x, y);
                    if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL
                            || action == MotionEvent.ACTION_POINTER_UP && i == index) {
                        // The stroke starts at its down time measured from the first event and
                        // lasts until this event. For example, first 1000, down 1200 and up 1500
                        // give start 200 and duration 300.
                        long down = downs.remove(id);
                        gesture.addStroke(recordedStroke(paths.remove(id), down - first, time - down, false));
                    }
                }
            }
        }
        // Pointers still down after the last event become strokes that continue, each ending at
        // the last event's time.
        for (Map.Entry<Integer, Path> still : paths.entrySet()) {
            long down = downs.get(still.getKey());
            gesture.addStroke(recordedStroke(still.getValue(), down - first, time - down, true));
        }
        if (nativeTouch())
            return fingers == 1 ? touch(motion.toString(), 0, 0, 0, 0, 0) : -4;
        return dispatch(gesture);
    }

    private static GestureDescription.StrokeDescription recordedStroke(Path path, long start, long duration, boolean willContinue) {
        // The duration has a floor of 1 ms, so a down and an up in the same ms still give a valid
        // stroke.
        return ContinuedStrokeFactory.createContinuedStroke(path, start, Math.max(1, duration), willContinue);
    }
}
