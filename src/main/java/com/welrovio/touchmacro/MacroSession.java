package com.welrovio.touchmacro;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import androidx.core.app.NotificationCompat;
import androidx.core.graphics.drawable.IconCompat;

import com.welrovio.touchmacro.pro.BubbleActivity;
import com.welrovio.touchmacro.pro.R;
import com.welrovio.touchmacro.pro.adapter.ImageAvailableListener;

import app.autostart.AppSettings;
import app.autostart.AutoStartManager;
import app.autostart.PlayStatusStore;
import app.dialog.ScreenCaptureManager;
import app.macro.CaptureThread;
import app.macro.MacroState;
import app.touch.macro.AndroidUiUtils.MacroEvent;
import app.touch.macro.NotificationChannels;
import overlay.FloatingDialog;
import overlay.FloatingPanel;
import overlay.OverlayController;
import overlay.ShowTouchesOverlay;

/**
 * What the two macro services share: TouchMacroService (touch modes 2 and 3) and the accessibility
 * service (touch mode 1) hand it every intent they get. It runs the service in the foreground,
 * starts the screen capture, shows the control bar and the touches, and answers the bar's
 * buttons. The player, the recorder, the macro list panel and the schedules join at the hooks at
 * the end, each marked with the issue that fills it.
 */
public class MacroSession implements View.OnClickListener {
    /** Sent when the session ends; MainActivity hands it to the home page. */
    public static final String ACTION_EXIT = "com.touchmacro.service.EXIT";
    static final int NOTIFICATION_ID = 1;

    final Service service;
    final WindowManager windowManager;
    FloatingPanel panel;
    /** The macro list panel while the bar's expand button shows it, else null. */
    OverlayController macroPanel;
    ShowTouchesOverlay touchesOverlay;
    CaptureThread captureThread;
    MacroState state = MacroState.IDLE;
    boolean started;
    private String lastPackage;

    public MacroSession(Service service) {
        this.service = service;
        windowManager = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
        // a service that the system starts on its own (at boot, by an alarm) runs before MainActivity
        if (AppSettings.storageDir == null)
            AppSettings.loadSettings(service);
    }

    /** The intents of both services' onStartCommand. */
    public void onCommand(Intent intent) {
        String action = intent == null ? null : intent.getAction();
        if (action == null)
            return;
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
            stopPlayback();
            if (started)
                setState(MacroState.IDLE);
        } else if (MacroEvent.OVERLAY_CONTROLLER_VISIBLE.matches(action)) {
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
        if (!started) {
            started = true;
            startForeground();
            startCapture();
            panel = new FloatingPanel(service, windowManager, false);
            panel.setOnPanelClickListener(this);
            panel.setTitle2(new PlayStatusStore(service).getMacroFile());
            if (AppSettings.macroShowTaps)
                touchesOverlay = new ShowTouchesOverlay(service, windowManager);
        } else {
            panel.refreshAlpha();
        }
        if (command == 5 || AppSettings.persistentScreenRecording)
            ImageAvailableListener.get().pause(false);
        if (command != 1 && command != 5)
            onScheduleCommand(command);
    }

    private void startForeground() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            new NotificationChannels(service).createChannels();
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        Intent show = new Intent(service, service.getClass())
                .setAction(MacroEvent.OVERLAY_CONTROLLER_VISIBLE.getValue()).putExtra("visibility", true);
        Intent stop = new Intent(service, service.getClass()).setAction(MacroEvent.SERVICE_STOP.getValue());
        PendingIntent bubble = PendingIntent.getActivity(service, 0, new Intent(service, BubbleActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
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
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            service.startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        else
            service.startForeground(NOTIFICATION_ID, notification);
    }

    /** Touch mode 1 captures through the projection grant; modes 2 and 3 through the native side. */
    private void startCapture() {
        if (AppSettings.touchPermission == 2 || AppSettings.touchPermission == 3) {
            captureThread = new CaptureThread(service);
            captureThread.start();
        } else {
            ScreenCaptureManager.getInstance().start(service, service.getResources().getDisplayMetrics().densityDpi,
                    windowManager.getDefaultDisplay().getRotation());
        }
    }

    /** Removes every window, stops the capture and the player, leaves the foreground, and says so. */
    public void stop() {
        if (!started)
            return;
        started = false;
        if (state == MacroState.RECORD || state == MacroState.RECORDING_PAUSE)
            stopRecording();
        else
            stopPlayback();
        showMacroPanel(false);
        panel.removeFromWindow();
        panel = null;
        if (touchesOverlay != null)
            touchesOverlay.removeViews(windowManager);
        touchesOverlay = null;
        if (captureThread != null)
            captureThread.interrupt();
        captureThread = null;
        ScreenCaptureManager.getInstance().stop();
        state = MacroState.IDLE;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            service.stopForeground(Service.STOP_FOREGROUND_REMOVE);
        else
            service.stopForeground(true);
        service.sendBroadcast(new Intent(ACTION_EXIT).setPackage(service.getPackageName()));
    }

    /** SERVICE_STOP and the close button: the session ends, and so does the started service. */
    void close() {
        stop();
        service.stopSelf();
    }

    /** The bar shows a state: its buttons and rows, keep-screen-on and hide-while-playing. */
    public void setState(MacroState newState) {
        state = newState;
        panel.setState(newState);
        panel.updateControls(newState == MacroState.IDLE ? View.GONE : View.VISIBLE, newState);
        panel.getScheduleToggle().setChecked(newState == MacroState.RECORD || newState == MacroState.RECORDING_PAUSE);
        panel.setFocusable(AppSettings.keepScreenOn && newState == MacroState.PLAY);
        if (AppSettings.overlayHide)
            panel.setVisible(newState != MacroState.PLAY);
    }

    /** OVERLAY_CONTROLLER_VISIBLE, the hide button and the notification's tap. */
    void setWindowsVisible(boolean visible) {
        if (panel != null)
            panel.setVisible(visible);
    }

    /**
     * The control bar's buttons. Which of them the bar shows in each state is FloatingPanel's
     * setState: IDLE play, stop and record; PLAY stop (file_play) and pause (resume); PAUSE resume
     * (file_pause), skip, stop (file_stop) and record; RECORD stop (file_play), pause and mode.
     * The settings button and the schedule toggle open their screens in the panel itself.
     */
    @Override
    public void onClick(View v) {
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
        else if (id == R.id.control_panel_button_mode)
            applyMode(panel.getMode());
        else if (id == R.id.control_panel_start_schedule)
            onRecordClicked();
        else if (id == R.id.control_panel_button_expand)
            showMacroPanel(!(boolean) v.getTag());
        else if (id == R.id.control_panel_button_hide)
            setWindowsVisible(false);
        else if (id == R.id.control_panel_button_close)
            onCloseClicked();
    }

    void onPlayClicked() {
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
        boolean pause = state == MacroState.RECORD;
        setState(pause ? MacroState.RECORDING_PAUSE : MacroState.RECORD);
        pauseRecording(pause);
    }

    /** The close button asks first, in a dialog over the other apps. */
    void onCloseClicked() {
        FloatingDialog dialog = new FloatingDialog(service, windowManager);
        dialog.setMessage(service.getString(R.string.close_panel_message));
        dialog.setConfirmListener(v -> close());
        dialog.show();
    }

    /**
     * Auto-open: an app that AutoStartManager maps to a macro came to the front. Its macro becomes
     * the current one and plays as the play button would, once per visit of the app.
     */
    public void onAppOpened(String packageName) {
        if (packageName.equals(lastPackage))
            return;
        lastPackage = packageName;
        String macro = AutoStartManager.getInstance().getMacroName(packageName);
        if (macro == null || !started || state != MacroState.IDLE)
            return;
        new PlayStatusStore(service).setMacroFile(macro);
        panel.setTitle2(macro);
        onPlayClicked();
    }

    // ---- Hooks: each is filled by the issue named in its comment. ----

    /** Plays PlayStatusStore's macro file (MacroPlayer, its PlayerListener). Issue 10 "Macro playback". */
    void startPlayback() {
    }

    /** Pauses the player. Issue 10 "Macro playback". */
    void pausePlayback() {
    }

    /** Resumes the paused player. Issue 10 "Macro playback". */
    void resumePlayback() {
    }

    /** Skips the player's current action. Issue 10 "Macro playback". */
    void skipAction() {
    }

    /** Stops the player (also SERVICE_MACRO_STOP and the session's end). Issue 10 "Macro playback". */
    void stopPlayback() {
    }

    /** The mode button's new mode (0 to 4). Issue 10 "Macro playback". */
    void applyMode(int mode) {
    }

    /** The record button: RecordInstructionActivity, whose OK sends RECORD_START. Issue 9 "Macro recording". */
    void startRecording() {
    }

    /** RECORD_START: the recorder of the touch mode starts. Issue 9 "Macro recording". */
    void beginRecording() {
    }

    /** Pauses (true) or resumes (false) the recorder. Issue 9 "Macro recording". */
    void pauseRecording(boolean pause) {
    }

    /** Stops the recorder and keeps what it recorded. Issue 9 "Macro recording". */
    void stopRecording() {
    }

    /** Shows (true) or removes (false) the macro list panel, OverlayController. Issue 8 "Overlay macro panel". */
    void showMacroPanel(boolean show) {
        if (show && macroPanel == null) {
            macroPanel = new OverlayController(service, windowManager, AppSettings.overlayTransparency > 0);
            // the search-area overlay covers the screen: the bar steps aside while it is up
            macroPanel.setStateListener(cropShown -> panel.setVisible(!cropShown));
            macroPanel.setMatchListener(score -> panel.showInfo(service.getString(R.string.overlay_match_percent, score)));
        } else if (!show && macroPanel != null) {
            macroPanel.destroy();
            macroPanel = null;
        }
    }

    /** The player's current action (its unique id) is marked in the macro list panel. */
    void selectRunningAction(int targetIndex) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (macroPanel != null)
                macroPanel.updateSelection(targetIndex);
        });
    }

    /** SERVICE_START with command 3 (arm), 1011 (get ready) or 1010 (play). Issue 11 "Schedules". */
    void onScheduleCommand(int command) {
    }

    /** ALARM_START, ALARM_SETUP, ALARM_FIRE, ALARM_STOP: AlarmController.handleCommand. Issue 11 "Schedules". */
    void handleAlarmCommand(Intent intent) {
    }
}
