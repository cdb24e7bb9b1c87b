/*
 * Robolectric tests that drive the macro service from the outside, through the home page, the
 * screen capture consent, the accessibility service, the notification, the control bar's overlay
 * windows and the alarm scheduler. Each test sets the static AppSettings, starts a service through
 * the same intents the app sends, and then reads the result from the overlay windows, the shadows
 * of the system services or the macro files. The helpers keep shared state. services collects
 * every built controller so that stopServices can destroy it. projectionCallback holds the
 * callback that the fake projection from grant() receives. overlays, find, click and shown all
 * work only on windows of type application overlay.
 */
package com.welrovio.touchmacro.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.app.AlarmManager;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.PathMeasure;
import android.graphics.Point;
import android.graphics.RectF;
import android.media.ImageReader;
import android.media.MediaPlayer;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.welrovio.alarm.AlarmScheduler;
import com.welrovio.alarm.AlarmStorage;
import com.welrovio.alarm.FullScreenActivity;
import com.welrovio.touchmacro.MacroSession;
import com.welrovio.touchmacro.TouchMacroService;
import com.welrovio.touchmacro.pro.adapter.ImageAvailableListener;
import com.welrovio.touchmacro.pro.overlay_view.OverlaySettingsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityService;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import app.autostart.AppSettings;
import app.autostart.AutoStartManager;
import app.autostart.MacroAction;
import app.autostart.MacroCsvManager;
import app.autostart.MacroFiles;
import app.autostart.PlayStatusStore;
import app.dialog.ScreenCaptureManager;
import app.touch.macro.AndroidUiUtils.MacroEvent;
import app.touch.macro.NotificationChannels;
import bubble.BubbleMenuView;
import bubble.BubbleOverlayView;
import model.Alarm;
import stubs.nativelib.ShadowServiceJNI;

/** The macro service as the home page, the system and the control bar drive it. */
@RunWith(RobolectricTestRunner.class)
public class MacroServiceTest {
    /**
     * shown() walks this array in order and tests compare its result with assertEquals on lists,
     * so every expected list of button ids must follow this order, and every id here must exist in
     * some overlay window or shown() throws.
     */
    private static final int[] BUTTONS = {R.id.control_panel_button_play, R.id.control_panel_button_stop,
            R.id.control_panel_button_file_play, R.id.control_panel_button_pause, R.id.control_panel_button_resume,
            R.id.control_panel_button_file_pause, R.id.control_panel_button_skip, R.id.control_panel_button_file_stop,
            R.id.control_panel_button_mode, R.id.control_panel_button_expand, R.id.control_panel_button_setting,
            R.id.control_panel_button_hide, R.id.control_panel_button_close, R.id.control_panel_start_schedule,
            R.id.control_panel_start_schedule_2};
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every controller built by serve is added here, so stopServices destroys it even when an
     * assertion fails partway through a test.
     */
    private final List<ServiceController<?>> services = new ArrayList<>();
    /**
     * This field is static because grant() is static. The proxy sets it when the service calls
     * start on the projection. The first test later calls onStop on it to play the system ending
     * the capture.
     */
    private static IMediaProjectionCallback projectionCallback;

    @Before
    public void defaultSettings() {
        // AppSettings keeps its values in static fields that outlive a test. The settings are
        // loaded first and then overridden, so each test starts in touch mode 2, without
        // persistent screen recording, and with taps shown.
        AppSettings.loadSettings(app);
        AppSettings.touchPermission = 2;
        AppSettings.persistentScreenRecording = false;
        AppSettings.macroShowTaps = true;
    }

    @After
    public void stopServices() {
        for (ServiceController<?> service : services) service.destroy();
    }

    private static void idle(long millis) {
        // The main looper is paused under Robolectric. idleFor moves its clock forward and runs
        // the tasks that fall due in that time. idle(0) runs only the tasks that are already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The system's answer to the screen capture consent: a projection grant. */
    public static Intent grant() {
        // The projection is a dynamic proxy placed behind a real Binder, so nothing in the
        // platform's projection code needs to exist in the test.
        Binder binder = new Binder();
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(MacroServiceTest.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (proxy, method, args) -> {
                    // The service hands its stop callback to start. Keeping that callback lets a
                    // test end the projection as the system would.
                    if (method.getName().equals("start")) projectionCallback = (IMediaProjectionCallback) args[0];
                    if (method.getName().equals("asBinder")) return binder;
                    // A proxy method with a primitive return type must not return null, because
                    // unboxing null would throw. So boolean methods answer false, int methods
                    // answer 0, and all other methods answer null.
                    return method.getReturnType() == boolean.class ? Boolean.FALSE
                            : method.getReturnType() == int.class ? 0 : null;
                });
        // attachInterface registers the proxy under the interface descriptor. An in-process lookup
        // on the binder then returns the proxy itself, with no parcelling.
        binder.attachInterface(projection, IMediaProjection.Stub.DESCRIPTOR);
        Bundle extras = new Bundle();
        extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, binder);
        return new Intent().putExtras(extras);
    }

    /** Hands the service the next intent that was sent to it, as Android would. */
    private void deliver(ServiceController<?> service) {
        // getNextStartedService removes and returns the oldest intent the app sent to a service.
        // Several tests call deliver twice because the service sends itself two intents in turn.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
    }

    /** Waits until the player's end reaches the bar's info line. */
    private void awaitInfo(String expected) throws InterruptedException {
        TextView info = (TextView) find(R.id.control_panel_info_textview);
        // Polls for about 20 seconds at most (1000 rounds of 20 ms). Each round runs any
        // main-looper tasks that a player thread has posted in the meantime.
        for (int i = 0; i < 1000 && !info.getText().toString().equals(expected); i++) {
            Thread.sleep(20);
            idle(0);
        }
        // On a timeout this assertion reports the text that the line actually shows.
        assertEquals(expected, info.getText().toString());
    }

    private <T extends android.app.Service> ServiceController<T> serve(Class<T> type) {
        // create() runs only onCreate. Each test chooses whether to send a start command, and
        // which one.
        ServiceController<T> service = Robolectric.buildService(type).create();
        services.add(service);
        return service;
    }

    private ServiceController<TouchMacroService> startTouchService(int command) {
        // The "command" extra selects what the start does. The tests use 1 for a plain start, 3
        // for the start that the schedule toggle leads to, and 5 for the capture through the
        // native side.
        Intent start = new Intent(app, TouchMacroService.class)
                .setAction(MacroEvent.SERVICE_START.getValue()).putExtra("command", command);
        return serve(TouchMacroService.class).withIntent(start).startCommand(0, 1);
    }

    /** Touch mode 1: the accessibility service, switched on and started as the home page starts it. */
    private ServiceController<MyAccessibilityService> startAccessibility() {
        AppSettings.touchPermission = 1;
        ServiceController<MyAccessibilityService> accessibility = serve(MyAccessibilityService.class);
        // Robolectric's create does not connect an accessibility service, so the callback the
        // system would send on connection is called by hand before the start intent arrives.
        accessibility.get().onServiceConnected();
        return accessibility.withIntent(new Intent(app, MyAccessibilityService.class)
                .setAction(MacroEvent.SERVICE_START.getValue())).startCommand(0, 1);
    }

    /** The windows over other apps: the ones the service adds. */
    private List<View> overlays() {
        // The shadow window manager lists every view added through it, including activity windows.
        // The list is copied before filtering so the shadow's own list stays unchanged.
        List<View> views = new ArrayList<>(((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews());
        // Keeping only application overlays is what makes the window counts in the tests (1, 3 or
        // 9) mean the service's windows alone.
        views.removeIf(v -> ((WindowManager.LayoutParams) v.getLayoutParams()).type != WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        return views;
    }

    private View find(int id) {
        for (View window : overlays()) {
            // Returns the match in the first overlay window that has one. When no window has the
            // id it returns null, and click or shown then throw NullPointerException.
            if (window.findViewById(id) != null) return window.findViewById(id);
        }
        return null;
    }

    private void click(int id) {
        find(id).performClick();
    }

    /** The buttons that the bar shows. */
    private List<Integer> shown() {
        List<Integer> ids = new ArrayList<>();
        // getVisibility reads only the button's own flag, not its parents'. A button in a hidden
        // bar therefore still counts as shown.
        for (int id : BUTTONS) if (find(id).getVisibility() == View.VISIBLE) ids.add(id);
        return ids;
    }

    @Test
    public void theHomePageStartLeadsThroughTheConsentToTheBarAndTheNotificationWithItsBubble() throws Exception {
        // The accessibility service is created and connected before the home page exists, but it
        // is started only by the intent that the consent leads to.
        AppSettings.touchPermission = 1;
        ServiceController<MyAccessibilityService> accessibility = serve(MyAccessibilityService.class);
        accessibility.get().onServiceConnected();
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = home.get();
        // Lets the home page's posted status check run before the status text is read.
        idle(300);
        TextView status = main.findViewById(R.id.text_service_status);
        View stop = main.findViewById(R.id.button_stop_service);
        assertEquals(main.getString(R.string.service_stopped), status.getText().toString());
        assertFalse(stop.isEnabled());
        main.findViewById(R.id.button_start_service).performClick();
        // The home page is paused while the consent activity covers it and resumed once the grant
        // has reached the service.
        home.pause(); // under the consent

        Intent consent = shadowOf(main).getNextStartedActivity();
        ScreenRecordPermissionActivity permission = Robolectric.buildActivity(ScreenRecordPermissionActivity.class, consent).setup().get();
        // The permission activity asks the system for consent with startActivityForResult.
        // receiveResult answers it with RESULT_OK and the fake projection, as the system dialog
        // would.
        Intent asked = shadowOf(permission).getNextStartedActivityForResult().intent;
        shadowOf(permission).receiveResult(asked, Activity.RESULT_OK, grant());
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(MyAccessibilityService.class.getName(), start.getComponent().getClassName());
        // In touch mode 1 the permission activity passes the start on to the accessibility
        // service, so that service receives the start rather than TouchMacroService.
        accessibility.withIntent(start).startCommand(0, 1);
        home.resume();

        assertTrue(ScreenCaptureManager.getInstance().isProjecting());
        assertNotNull(ScreenCaptureManager.imageReader);
        assertNotNull(find(R.id.control_panel_button_play));
        assertEquals(3, overlays().size()); // the bar, and the two windows of the touches
        Notification notification = shadowOf(accessibility.get()).getLastForegroundNotification();
        assertEquals(NotificationChannels.channelId, notification.getChannelId());
        // The service runs in the foreground with the media projection type, which the projection
        // needs.
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION, accessibility.get().getForegroundServiceType());
        assertEquals(main.getString(R.string.service_running), status.getText().toString());
        assertTrue(stop.isEnabled());

        // the notification's bubble: its menu button swaps in the overlay view
        Intent bubble = shadowOf(notification.getBubbleMetadata().getIntent()).getSavedIntent();
        BubbleActivity bubbleActivity = Robolectric.buildActivity(BubbleActivity.class, bubble).setup().get();
        ViewGroup container = bubbleActivity.findViewById(R.id.bubbleContainer);
        assertTrue(container.getChildAt(0) instanceof BubbleMenuView);
        container.findViewById(R.id.menu_btn).performClick();
        assertTrue(container.getChildAt(0) instanceof BubbleOverlayView);

        // the system ends the projection: the home page hears of it
        projectionCallback.onStop();
        idle(10);
        assertFalse(ScreenCaptureManager.getInstance().isProjecting());
        // The last broadcast the app sent must reach the home page's commandReceiver, which is how
        // the home page learns that the capture ended.
        Intent projectionStop = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertTrue(shadowOf(app).getReceiversForIntent(projectionStop).contains(main.commandReceiver));

        // the bar's close ends the session; the accessibility service stays connected
        click(R.id.control_panel_button_close);
        // close opens a confirm dialog as another overlay, and only its confirm button ends the
        // session. The status turns back to stopped after the posted update runs.
        click(R.id.dialog_button_confirm);
        idle(300);
        assertEquals(main.getString(R.string.service_stopped), status.getText().toString());
        assertFalse(stop.isEnabled());
    }

    @Test
    public void eachButtonOfTheBarReachesItsHandlerAndTheBarShowsTheNewState() {
        ServiceController<TouchMacroService> service = startTouchService(1);
        // The three lists name the bar's states: idle, after play, and after resume. The
        // transitions below go play to the second, resume to the third, skip stays there,
        // file_pause back to the second, and file_play back to idle.
        List<Integer> idle = Arrays.asList(R.id.control_panel_button_play, R.id.control_panel_button_stop,
                R.id.control_panel_button_expand, R.id.control_panel_button_setting, R.id.control_panel_button_hide,
                R.id.control_panel_button_close, R.id.control_panel_start_schedule, R.id.control_panel_start_schedule_2);
        List<Integer> playing = Arrays.asList(R.id.control_panel_button_file_play, R.id.control_panel_button_resume);
        List<Integer> paused = Arrays.asList(R.id.control_panel_button_file_pause, R.id.control_panel_button_skip,
                R.id.control_panel_button_file_stop, R.id.control_panel_start_schedule);
        assertEquals(idle, shown());

        click(R.id.control_panel_button_play);
        assertEquals(playing, shown());
        click(R.id.control_panel_button_resume);
        assertEquals(paused, shown());
        click(R.id.control_panel_button_skip);
        assertEquals(paused, shown());
        click(R.id.control_panel_button_file_pause);
        assertEquals(playing, shown());
        click(R.id.control_panel_button_file_play);
        assertEquals(idle, shown());

        // The schedule toggle leaves only file_play. Pause alone then shows only pause. A second
        // pause followed by file_play returns the bar to idle and unchecks the toggle.
        click(R.id.control_panel_start_schedule);
        assertEquals(Arrays.asList(R.id.control_panel_button_file_play), shown());
        click(R.id.control_panel_button_pause);
        assertEquals(Arrays.asList(R.id.control_panel_button_pause), shown());
        click(R.id.control_panel_button_pause);
        click(R.id.control_panel_button_file_play);
        assertEquals(idle, shown());
        assertFalse(((ToggleButton) find(R.id.control_panel_start_schedule)).isChecked());

        click(R.id.control_panel_button_play);
        // A SERVICE_MACRO_STOP intent from outside the bar ends the play in the same way as the
        // bar's own button, and the bar returns to idle.
        service.withIntent(new Intent(app, TouchMacroService.class).setAction(MacroEvent.SERVICE_MACRO_STOP.getValue())).startCommand(0, 2);
        assertEquals(idle, shown());

        click(R.id.control_panel_button_expand);
        assertEquals(View.VISIBLE, find(R.id.control_panel_control_button_layout_bottom).getVisibility());

        // hidden until the notification is tapped
        click(R.id.control_panel_button_hide);
        // Hiding sets the bar's whole window to GONE, so the check is made on the root view rather
        // than on the layout.
        assertEquals(View.GONE, find(R.id.control_panel_controls_layout).getRootView().getVisibility());
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        // The notification's content intent, delivered to the service, brings the hidden bar back.
        service.withIntent(shadowOf(notification.contentIntent).getSavedIntent()).startCommand(0, 3);
        assertEquals(View.VISIBLE, find(R.id.control_panel_controls_layout).getRootView().getVisibility());

        // close asks first; it wears its own face
        assertEquals(R.drawable.panel_button_close, shadowOf(find(R.id.control_panel_button_close).getBackground()).getCreatedFromResId());
        click(R.id.control_panel_button_close);
        // Expanding earlier added the five windows of the macro panel, so closing now faces nine
        // overlays including the confirm dialog.
        assertEquals(9, overlays().size()); // the bar, the touches (2), the expanded macro panel (5), the dialog
        click(R.id.dialog_button_confirm);
        assertTrue(overlays().isEmpty());
        // After confirm, every overlay window is removed and the service stops itself.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void theSettingsOfTheBarApply() {
        AppSettings.controlPanelSimpleView = true;
        AppSettings.overlayHide = true;
        AppSettings.keepScreenOn = true;
        AppSettings.macroShowTaps = false;
        try {
            startTouchService(1);
            // With macroShowTaps off, the two touch windows are never added, so the bar is the
            // only overlay.
            assertEquals(1, overlays().size());
            assertEquals(Arrays.asList(R.id.control_panel_button_play, R.id.control_panel_button_stop), shown());
            click(R.id.control_panel_button_play);
            View bar = overlays().get(0);
            // overlayHide hides the bar only while a macro plays. keepScreenOn adds
            // FLAG_KEEP_SCREEN_ON for the same span, and file_play clears both again.
            assertEquals(View.GONE, bar.getVisibility());
            assertTrue((((WindowManager.LayoutParams) bar.getLayoutParams()).flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
            click(R.id.control_panel_button_file_play);
            assertEquals(View.VISIBLE, bar.getVisibility());
            assertEquals(0, ((WindowManager.LayoutParams) bar.getLayoutParams()).flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } finally {
            // These static settings are reset in finally so they do not carry into later tests,
            // even when an assertion fails.
            AppSettings.controlPanelSimpleView = false;
            AppSettings.overlayHide = false;
            AppSettings.keepScreenOn = false;
        }
    }

    @Test
    public void theOverlaySettingsReachThePlayStatusTheSettingsAndTheMacroFile() throws Exception {
        // Two empty macro files give the name picker two entries. Item index 1 is expected to be
        // b.tmc.
        for (String name : new String[]{"a.tmc", "b.tmc"}) new MacroCsvManager(name).writeFile();
        PlayStatusStore store = new PlayStatusStore(app);
        store.setMacroFile("a.tmc");
        ServiceController<TouchMacroService> service = startTouchService(1);
        click(R.id.control_panel_button_setting);
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(OverlaySettingsActivity.class.getName(), open.getComponent().getClassName());
        OverlaySettingsActivity settings = Robolectric.buildActivity(OverlaySettingsActivity.class, open).setup().get();

        settings.findViewById(R.id.layoutMacroNameEntry).performClick();
        // Picking a file in the dialog saves it in PlayStatusStore and raises the change counter
        // from 0 to 1, which tells the player to reload.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
        assertEquals("b.tmc", store.getMacroFile());
        assertEquals(1, store.getMacroChangeCounter());

        settings.findViewById(R.id.layoutImageSizeEntry).performClick();
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(3);
        // Item 3 of the image size list is expected to set 100.
        assertEquals(100, AppSettings.imageSize);

        settings.findViewById(R.id.layoutRepeatCountEntry).performClick();
        AlertDialog repeat = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) repeat.findViewById(R.id.editText)).setText("7");
        repeat.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        // The repeat count is written to b.tmc on another thread, so the file is re-read for up to
        // ten seconds (500 rounds of 20 ms) until it holds 7.
        for (int i = 0; i < 500 && new MacroCsvManager("b.tmc", true).getReplayCount() != 7; i++) Thread.sleep(20);
        assertEquals(7, new MacroCsvManager("b.tmc", true).getReplayCount());

        // persistent screen recording: saved, then started through the consent, stopped at the service
        settings.findViewById(R.id.layoutKeepImageInRecentEntry).performClick();
        // The setting is saved to the default preferences at once, before the consent that it
        // starts has been answered.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("persistent_screen_recording", false));
        Intent persistent = shadowOf(app).getNextStartedActivity();
        assertEquals(ScreenRecordPermissionActivity.class.getName(), persistent.getComponent().getClassName());
        // The consent for persistent recording carries command 5. Here its intent goes straight to
        // the running service as a SERVICE_START with startId 2.
        assertEquals(5, persistent.getIntExtra("command", 0));
        service.withIntent(new Intent(persistent).setAction(MacroEvent.SERVICE_START.getValue())).startCommand(0, 2);
        assertFalse(ImageAvailableListener.get().isPaused());
        settings.findViewById(R.id.layoutKeepImageInRecentEntry).performClick();
        assertFalse(AppSettings.persistentScreenRecording);
        // Switching the setting off sends the service an intent that pauses the image listener.
        // The bar and the two touch windows stay, so three overlays remain.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 3);
        assertTrue(ImageAvailableListener.get().isPaused());
        assertEquals(3, overlays().size());
    }

    @Test
    public void theOverlaySettingsRepeatCountIsThePickedMacrosAndALoneSignKeepsIt() throws Exception {
        // a.tmc gets a repeat of 3 so that its count differs from b.tmc's default, which is read
        // into count before anything changes it.
        MacroCsvManager a = new MacroCsvManager("a.tmc");
        a.setReplay(3);
        a.writeFile();
        new MacroCsvManager("b.tmc").writeFile();
        int count = new MacroCsvManager("b.tmc", true).getReplayCount();
        new PlayStatusStore(app).setMacroFile("a.tmc");
        startTouchService(1);
        click(R.id.control_panel_button_setting);
        OverlaySettingsActivity settings = Robolectric.buildActivity(OverlaySettingsActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        settings.findViewById(R.id.layoutMacroNameEntry).performClick();
        // The position is looked up from the file list rather than assumed, so the pick is b.tmc
        // whatever order the files are listed in.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView())
                .performItemClick(Arrays.asList(MacroFiles.listMacroFiles()).indexOf("b.tmc"));

        settings.findViewById(R.id.layoutRepeatCountEntry).performClick();
        AlertDialog repeat = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) repeat.findViewById(R.id.editText)).setText("-");
        repeat.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        assertEquals(Integer.toString(count), ((TextView) settings.findViewById(R.id.text_overlay_repeat_count)).getText().toString());
        Thread.sleep(300); // a write would run on its own thread
        // The count is read again only after the sleep, so a write started by the dialog would
        // already show in the file.
        assertEquals(count, new MacroCsvManager("b.tmc", true).getReplayCount());
    }

    @Test
    public void touchModesTwoAndThreeCaptureTheScreenThroughTheNativeSide() throws Exception {
        // Command 5 in the default touch mode 2 starts capture through the native side without any
        // consent. Frames arrive on another thread, so the test polls for about ten seconds.
        startTouchService(5);
        Bitmap frame = null;
        for (int i = 0; i < 500 && frame == null; i++) {
            Thread.sleep(20);
            frame = ImageAvailableListener.get().copyImageForReplay(false);
        }
        Point size = new Point();
        ((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealSize(size);
        // A captured frame has the display's full real size.
        assertEquals(size.x, frame.getWidth());
        assertEquals(size.y, frame.getHeight());
    }

    @Test
    public void theStopActionRemovesTheWindowsAndTheHomePageShowsTheServiceStopped() {
        // adbReady is set so the home page treats touch mode 2 as ready and reports the service as
        // running.
        AppSettings.adbReady = true;
        ServiceController<TouchMacroService> service = startTouchService(1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(300);
        TextView status = main.findViewById(R.id.text_service_status);
        assertEquals(main.getString(R.string.service_running), status.getText().toString());

        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        // The notification's first action stops the service. Its saved intent is delivered as
        // startId 2.
        service.withIntent(shadowOf(notification.actions[0].actionIntent).getSavedIntent()).startCommand(0, 2);
        assertTrue(overlays().isEmpty());
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // Robolectric does not destroy a service that stopped itself, so onDestroy is run here.
        // The home page shows stopped only after that and after its posted update.
        service.destroy();
        idle(300);
        assertEquals(main.getString(R.string.service_stopped), status.getText().toString());
    }

    @Test
    public void aWindowOfAnAppWithAMacroStartsThatMacro() {
        ServiceController<MyAccessibilityService> accessibility = startAccessibility();
        // Registers shop.tmc as the macro for the package "org.example.shop".
        AutoStartManager.getInstance().putApp("Shop", "org.example.shop", "shop.tmc");

        // A window from a package with no macro leaves the bar idle. A window from the registered
        // package selects its file and starts playing.
        accessibility.get().onAccessibilityEvent(windowOf("org.example.other"));
        assertTrue(find(R.id.control_panel_button_play).isShown());
        accessibility.get().onAccessibilityEvent(windowOf("org.example.shop"));
        assertEquals("shop.tmc", new PlayStatusStore(app).getMacroFile());
        assertEquals(Arrays.asList(R.id.control_panel_button_file_play, R.id.control_panel_button_resume), shown());
    }

    @Test
    public void aPlayFromTheBarStopsAtTheLicenceGateAndPerformsNoAction() throws Exception {
        MacroCsvManager macro = new MacroCsvManager("tap.tmc");
        // A one-row macro is played in touch mode 2. The licence gate stops the play before any
        // input reaches ShadowServiceJNI, and the bar returns to the state it had before play.
        macro.addRow(MacroPlayerTest.row("T", 0, 1).split(",", -1));
        macro.writeFile();
        new PlayStatusStore(app).setMacroFile("tap.tmc");
        startTouchService(1);
        List<Integer> idle = shown();
        click(R.id.control_panel_button_play);
        awaitInfo(app.getString(R.string.play_licence_limit));
        assertEquals(idle, shown());
        assertTrue(ShadowServiceJNI.getInjected().isEmpty());
    }

    private static MacroAction action(int type, int startX, int startY, int endX, int endY, int tolerance) {
        MacroAction action = new MacroAction("m.tmc");
        action.actionType = type;
        action.startX = startX;
        action.startY = startY;
        action.endX = endX;
        action.endY = endY;
        action.tolerance = tolerance;
        return action;
    }

    /** One event as TouchRecorder writes it: its fingers at the (x, y) pairs, at ms since the start of the recording. */
    private static byte[] event(int action, int ms, float... xy) {
        // One finger gives 76 + 68 = 144 bytes, and two fingers give 212.
        int fingers = xy.length / 2, size = 76 + 68 * fingers;
        ByteBuffer event = ByteBuffer.allocate(size).order(ByteOrder.nativeOrder());
        // The header holds the size, 10 and a zero long, then the time split into seconds and
        // microseconds: 1100 ms gives 1 and 100000.
        event.putShort((short) size).putShort((short) 10).putLong(0).putInt(ms / 1000).putInt(ms % 1000 * 1000);
        // The absolute puts place the action at byte 40 and the finger count at byte 72. All other
        // bytes stay zero from allocate.
        event.putInt(40, action).putInt(72, fingers);
        // Finger i has a 68-byte slot at 76 + 68·i, with its index at the slot's start and its x
        // and y as floats 8 and 12 bytes in.
        for (int i = 0; i < fingers; i++) event.putInt(76 + 68 * i, i).putFloat(84 + 68 * i, xy[2 * i]).putFloat(88 + 68 * i, xy[2 * i + 1]);
        return event.array();
    }

    /** Each stroke as "start+duration:x,y>x,y", from where the finger goes down to where it lifts. */
    private static String strokes(GestureDescription gesture) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < gesture.getStrokeCount(); i++) {
            GestureDescription.StrokeDescription stroke = gesture.getStroke(i);
            PathMeasure path = new PathMeasure(stroke.getPath(), false);
            RectF bounds = new RectF();
            stroke.getPath().computeBounds(bounds, true);
            // Both arrays start at the bounds' corner. When a path has no contour to measure,
            // getPosTan leaves them unchanged, so a tap still reports its point.
            float[] down = {bounds.left, bounds.top}, up = {bounds.left, bounds.top};
            path.getPosTan(0, down, null);
            path.getPosTan(path.getLength(), up, null);
            // Each stroke adds a leading space, which trim removes at the end. For example, a tap
            // at 100,200 for 50 ms gives "0+50:100,200>100,200".
            text.append(String.format(" %d+%d:%.0f,%.0f>%.0f,%.0f", stroke.getStartTime(), stroke.getDuration(),
                    down[0], down[1], up[0], up[1]));
        }
        return text.toString().trim();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the paths of the gestures
    public void eachActionHandedToTheServiceBecomesTheGestureKeyFeedbackOrCallItNames() throws Exception {
        AppSettings.touchPermission = 1;
        ServiceController<MyAccessibilityService> service = serve(MyAccessibilityService.class);
        // The session's onActionResult performs one action and returns a code. The codes checked
        // here are 0 after a gesture, 1 after a key, feedback or shell action, 6 and -6 after a
        // call, and -4 after a gesture the shell cannot make.
        MacroSession session = service.get().session;
        ShadowAccessibilityService device = shadowOf(service.get());
        File recording = new File(app.getFilesDir(), "gesture.raw");
        try (FileOutputStream out = new FileOutputStream(recording)) {
            // The recording goes down at 10,20 at 1000 ms, moves to 30,25 at 1100 ms and lifts at
            // 30,40 at 1300 ms. As action type 3 with tolerance 300, it becomes one stroke of 300
            // ms from 10,20 to 30,40.
            out.write(event(0, 1000, 10, 20));
            out.write(event(2, 1100, 30, 25));
            out.write(event(1, 1300, 30, 40));
        }
        MacroAction recorded = action(3, 0, 0, 0, 0, 300);
        recorded.secondaryImagePath = recording.getPath();
        // Each row pairs an action with the strokes its gesture must have. Type 20 taps twice, 100
        // ms apart. The tolerance is the length of the hold or swipe. Types 4 and 5 move two
        // fingers between the end points and their midpoint 200,300.
        Object[][] gestures = {
                {action(0, 100, 200, 0, 0, 0), "0+50:100,200>100,200"},
                {action(20, 100, 200, 0, 0, 0), "0+50:100,200>100,200 100+50:100,200>100,200"},
                {action(2, 100, 200, 0, 0, 700), "0+700:100,200>100,200"},
                {action(1, 100, 200, 300, 400, 500), "0+500:100,200>300,400"},
                {action(4, 100, 200, 300, 400, 500), "0+500:100,200>200,300 0+500:300,400>200,300"},
                {action(5, 100, 200, 300, 400, 500), "0+500:200,300>100,200 0+500:200,300>300,400"},
                {recorded, "0+300:10,20>30,40"}};
        for (Object[] row : gestures) {
            assertEquals(0, session.onActionResult((MacroAction) row[0]));
            List<ShadowAccessibilityService.GestureDispatch> sent = device.getGesturesDispatched();
            // Only the last dispatched gesture is compared, because the shadow keeps every gesture
            // dispatched so far.
            assertEquals(row[1], strokes(sent.get(sent.size() - 1).description()));
        }

        MacroAction home = action(15, 0, 0, 0, 0, 0);
        // Action type 15 with swipeY 3 performs the global home action. Type 14 with swipeX 2
        // vibrates for the tolerance, 800 ms.
        home.swipeY = 3;
        assertEquals(1, session.onActionResult(home));
        assertEquals(Arrays.asList(AccessibilityService.GLOBAL_ACTION_HOME), device.getGlobalActionsPerformed());
        MacroAction vibrate = action(14, 0, 0, 0, 0, 800);
        vibrate.swipeX = 2;
        assertEquals(1, session.onActionResult(vibrate));
        assertEquals(800, shadowOf(app.getSystemService(Vibrator.class)).getMilliseconds());
        // a sound cut short by its timer is let go when the next one plays
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Every player reports a length of 1000 ms, so the sound can run past its 500 ms tolerance
        // and the timer has to cut it short.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        MacroAction sound = action(14, 0, 0, 0, 0, 500);
        sound.swipeX = 1;
        assertEquals(1, session.onActionResult(sound));
        // Running the timer's 500 ms lets it stop the first sound. The second play must then
        // release the first player, which leaves it in the END state.
        idle(500);
        assertEquals(1, session.onActionResult(sound));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        new MacroCsvManager("called.tmc").writeFile();
        MacroAction call = action(13, 0, 0, 0, 0, 0);
        call.tag = "called.tmc";
        // A call of an existing file returns 6. A call of a file that was never written returns
        // -6.
        assertEquals(6, session.onActionResult(call));
        call.tag = "missing.tmc";
        assertEquals(-6, session.onActionResult(call));

        // touch modes 2 and 3: through the native side's shell, which has one finger
        AppSettings.touchPermission = 2;
        MacroAction back = action(15, 0, 0, 0, 0, 0);
        back.swipeY = 4;
        for (MacroAction action : new MacroAction[] {action(0, 100, 200, 0, 0, 0), action(1, 100, 200, 300, 400, 500), back, recorded})
            assertEquals(1, session.onActionResult(action));
        assertEquals(Arrays.asList("input tap 100 200", "input swipe 100 200 300 400 500", "input keyevent 4",
                "input motionevent DOWN 10 20", "input motionevent MOVE 30 25", "input motionevent UP 30 40"),
                ShadowServiceJNI.getInjected());
        // A two-finger pinch cannot go through the one-finger shell, so it returns -4.
        assertEquals(-4, session.onActionResult(action(4, 100, 200, 300, 400, 500)));
        try (FileOutputStream out = new FileOutputStream(recording)) {
            out.write(event(0, 1000, 10, 20));
            // The second event adds a finger: the pointer index 1 is shifted into the action's
            // upper byte. Replaying it in this mode also returns -4.
            out.write(event(MotionEvent.ACTION_POINTER_DOWN | 1 << 8, 1100, 10, 20, 50, 60));
        }
        assertEquals(-4, session.onActionResult(recorded));
    }

    /** Saves a schedule that plays a.tmc in ten minutes, for 19 minutes; returns the alarm manager. */
    private ShadowAlarmManager morning() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        new MacroCsvManager("a.tmc").writeFile();
        Calendar start = Calendar.getInstance();
        start.add(Calendar.MINUTE, 10);
        Alarm alarm = new Alarm();
        alarm.name = "morning";
        alarm.macroFile = "a.tmc";
        // The start is written as hours times 100 plus minutes. For example, a start at 8:05 gives
        // 805. Calendar.add carries past the hour and midnight, so 23:55 plus ten minutes gives 5.
        alarm.startTime = start.get(Calendar.HOUR_OF_DAY) * 100 + start.get(Calendar.MINUTE);
        alarm.uptime = 19;
        alarm.enabled = true;
        // Saving through AlarmStorage stores the alarm. Exact alarms were allowed first so that
        // the service can schedule it when it starts with command 3.
        new AlarmStorage().save(app, Collections.singletonList(alarm));
        return shadowOf(app.getSystemService(AlarmManager.class));
    }

    /** The start fires: the receiver, the service, the alarm screen; its 1011 at the service, then the 1010 that plays. */
    private void fireTheStart(ShadowAlarmManager alarms, ServiceController<TouchMacroService> service) throws Exception {
        // Fires the one scheduled alarm. idle(0) runs its receiver, which sends the service an
        // intent and opens the full-screen alarm activity.
        alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
        idle(0);
        deliver(service);
        // The full-screen activity must be set up before the second intent is delivered.
        // idle(1000) then lets the posted play intent, command 1010, go out.
        Robolectric.buildActivity(FullScreenActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        deliver(service);
        idle(1000);
        Intent play = shadowOf(app).getNextStartedService();
        assertEquals(1010, play.getIntExtra("command", 0));
        service.withIntent(play).startCommand(0, 1);
        assertEquals("a.tmc", ((TextView) find(R.id.control_panel_text_title)).getText().toString());
        // The start loads a.tmc into the bar's title and plays it until the licence gate ends the
        // play.
        awaitInfo(app.getString(R.string.play_licence_limit));
    }

    @Test
    public void aScheduleArmedFromTheBarPlaysItsMacroAtItsStartAndStopsAtItsEnd() throws Exception {
        ShadowAlarmManager alarms = morning();
        List<Integer> scheduled = Arrays.asList(R.id.control_panel_start_schedule_2);

        // the schedule toggle's confirm leads (through the consent) to SERVICE_START command 3
        ServiceController<TouchMacroService> service = startTouchService(3);
        // A start with command 3 schedules the alarm at once and shows only the second schedule
        // toggle.
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(scheduled, shown());

        fireTheStart(alarms, service);

        // the end fires (flag 2): the play stops and the next start is set
        alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
        idle(0);
        deliver(service);
        deliver(service);
        assertEquals(scheduled, shown());
        assertEquals(1, shadowOf(alarms.getScheduledAlarms().get(0).operation).getSavedIntent().getIntExtra(AlarmScheduler.EXTRA_FLAG, 0));

        // the toggle off
        click(R.id.control_panel_start_schedule_2);
        // The first delivery after the toggle turns off cancels every alarm. The second returns
        // the bar to its full idle set.
        deliver(service);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        deliver(service);
        assertEquals(Arrays.asList(R.id.control_panel_button_play, R.id.control_panel_button_stop,
                R.id.control_panel_button_expand, R.id.control_panel_button_setting, R.id.control_panel_button_hide,
                R.id.control_panel_button_close, R.id.control_panel_start_schedule, R.id.control_panel_start_schedule_2), shown());
    }

    @Test
    public void anArmedScheduleStillPlaysAfterTheBarIsClosed() throws Exception {
        ShadowAlarmManager alarms = morning();
        ServiceController<TouchMacroService> service = startTouchService(3);
        click(R.id.control_panel_button_close);
        click(R.id.dialog_button_confirm);
        assertTrue(overlays().isEmpty());
        // Android ends a service that stopped itself, and the next intent makes a new one
        if (shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            service = serve(TouchMacroService.class);
        }
        fireTheStart(alarms, service);
    }

    @Test
    public void theVolumeKeysPlayAndStopEachWhenItsSettingIsOn() {
        ServiceController<MyAccessibilityService> accessibility = startAccessibility();
        List<Integer> idle = shown(), playing = Arrays.asList(R.id.control_panel_button_file_play, R.id.control_panel_button_resume);
        KeyEvent volume = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN);
        // With its setting off, volume down is not consumed and nothing plays.
        assertFalse(accessibility.get().onKeyEvent(volume));
        assertEquals(idle, shown());
        AppSettings.replayStartWithVolumeKey = true;
        // With the start setting on, volume down is consumed and starts a play. A second press is
        // not consumed and leaves the play running.
        assertTrue(accessibility.get().onKeyEvent(volume));
        assertEquals(playing, shown());
        assertFalse(accessibility.get().onKeyEvent(volume));
        assertEquals(playing, shown());
        AppSettings.replayStopWithVolumeKey = true;
        // With the stop setting on, volume up is consumed and returns the bar to idle.
        assertTrue(accessibility.get().onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals(idle, shown());
    }

    @Test
    public void afterTheDeviceTurnsTheCaptureAndTheTouchesTakeItsSize() {
        Point size = new Point();
        WindowManager windows = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        windows.getDefaultDisplay().getRealSize(size);
        // The pixel settings are set to the display's real size, and the grant is given before the
        // start, so the accessibility start begins capture without going through the consent
        // activity.
        AppSettings.pixelWidth = size.x;
        AppSettings.pixelHeight = size.y;
        ScreenCaptureManager.getInstance().setResultIntent(grant());
        ServiceController<MyAccessibilityService> accessibility = startAccessibility();
        ImageReader upright = ScreenCaptureManager.imageReader;

        RuntimeEnvironment.setQualifiers("+land");
        // The qualifiers make the configuration landscape, and the display's rotation is set to
        // match. The service is then told of the change as the system would tell it.
        shadowOf(windows.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        accessibility.get().onConfigurationChanged(app.getResources().getConfiguration());
        // The new reader swaps width and height. The old reader is closed, so acquiring from it
        // throws IllegalStateException.
        assertEquals(size.y, ScreenCaptureManager.imageReader.getWidth());
        assertEquals(size.x, ScreenCaptureManager.imageReader.getHeight());
        assertThrows(IllegalStateException.class, upright::acquireNextImage); // the upright screen's reader is closed
        // The real size is read again after the turn. One overlay, the touches' trail, must be as
        // wide as the turned screen.
        windows.getDefaultDisplay().getRealSize(size);
        List<Integer> widths = new ArrayList<>();
        for (View window : overlays()) widths.add(window.getLayoutParams().width);
        assertTrue(widths.contains(size.x)); // the touches' trail
    }

    @Test
    public void aCaptureAfterTheScreenHeightShrinksHasTheNewHeight() {
        Point size = new Point();
        ((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealSize(size);
        AppSettings.pixelWidth = size.x;
        AppSettings.pixelHeight = size.y;
        ScreenCaptureManager.getInstance().setResultIntent(grant());
        ServiceController<MyAccessibilityService> accessibility = startAccessibility();
        // pause(false) lets the listener keep frames. A copied frame first has the full pixel
        // height.
        ImageAvailableListener.get().pause(false);
        assertEquals(size.y, ImageAvailableListener.get().copyImageForReplay(false).getHeight());

        // After a configuration change, the capture follows pixelHeight. For example, a height of
        // 1920 gives frames 1820 high.
        AppSettings.pixelHeight = size.y - 100;
        accessibility.get().onConfigurationChanged(app.getResources().getConfiguration());
        assertEquals(size.y - 100, ImageAvailableListener.get().copyImageForReplay(false).getHeight());
    }

    private static AccessibilityEvent windowOf(String packageName) {
        // A window state change that carries a package name is the event through which the
        // accessibility service sees another app come to the front.
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(packageName);
        return event;
    }
}
