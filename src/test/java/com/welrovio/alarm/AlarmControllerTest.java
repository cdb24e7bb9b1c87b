/*
 * Drives AlarmController through the intents that the accessibility service receives, and checks
 * which single alarm is armed after each step, using Robolectric's shadow alarm and notification
 * managers. Each test stores a schedule with AlarmStorage and hands a command or a fired alarm to
 * handleCommand. armed then checks the alarm's trigger time, its AlarmReceiver target, its action
 * and its EXTRA_TIME and EXTRA_FLAG extras. The clock never moves, so a fired alarm is handled at
 * the same instant it was armed, and a pre-alarm that fires re-arms for the same time. Flag 1 goes
 * with the start alarm and flag 2 with the stop alarm.
 */
package com.welrovio.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.welrovio.touchmacro.pro.MyAccessibilityService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import app.autostart.AppSettings;
import app.autostart.MacroFiles;
import app.autostart.PlayStatusStore;
import app.touch.macro.AndroidUiUtils.MacroEvent;
import model.Alarm;

/** The schedule's jobs as the macro service runs them: it hands each ALARM_* intent to handleCommand. */
@RunWith(RobolectricTestRunner.class)
public class AlarmControllerTest {
    /**
     * One minute in milliseconds, used for offsets from a schedule's start.
     */
    private static final long MINUTE = 60000L;
    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmController controller = new AlarmController();
    private ShadowAlarmManager alarmManager;
    private ShadowNotificationManager notifications;
    /**
     * The last schedule's start as hour * 100 + minute, for example 735 for 7:35. schedule writes
     * it, and armed expects it in every armed intent's EXTRA_TIME.
     */
    private int startTime;

    @Before
    public void setUp() throws IOException {
        AppSettings.loadSettings(app);
        AppSettings.touchPermission = 1;
        // the user has allowed exact alarms (FloatingPanel asks for it first)
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        alarmManager = shadowOf(app.getSystemService(AlarmManager.class));
        notifications = shadowOf(app.getSystemService(NotificationManager.class));
        // Creates an empty a.tmc in the macro folder so that the file named by the schedule
        // exists.
        new File(MacroFiles.getMacroDir()).mkdirs();
        new File(MacroFiles.getMacroDir(), "a.tmc").createNewFile();
    }

    /** Stores one schedule of a.tmc starting minutesAway from now; returns its start in epoch ms. */
    private long schedule(int minutesAway, int uptime) {
        Calendar start = Calendar.getInstance();
        // Seconds and milliseconds are cut off, so the start lies between minutesAway - 1 and
        // minutesAway minutes ahead. For example, schedule(10, 20) starts 9 to 10 minutes from
        // now.
        start.add(Calendar.MINUTE, minutesAway);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        Alarm alarm = new Alarm();
        alarm.name = "morning";
        alarm.macroFile = "a.tmc";
        alarm.startTime = startTime = start.get(Calendar.HOUR_OF_DAY) * 100 + start.get(Calendar.MINUTE);
        alarm.uptime = uptime;
        alarm.enabled = true;
        new AlarmStorage().save(app, Collections.singletonList(alarm));
        return start.getTimeInMillis();
    }

    private void command(MacroEvent action) {
        // Passes the command with the same "touch" and "key" arguments that fire uses.
        controller.handleCommand(app, new Intent(action.getValue()), "touch", "key");
    }

    /** Checks the one alarm that is set, and returns the intent it will send. */
    private Intent armed(long at, String action, int flag) {
        List<ShadowAlarmManager.ScheduledAlarm> set = alarmManager.getScheduledAlarms();
        // Exactly one alarm must be set, so a later arming must have replaced the earlier one.
        assertEquals(1, set.size());
        assertEquals(at, set.get(0).getTriggerAtMs());
        // The PendingIntent's saved intent is what the system would deliver to AlarmReceiver.
        Intent intent = shadowOf(set.get(0).operation).getSavedIntent();
        assertEquals(AlarmReceiver.class.getName(), intent.getComponent().getClassName());
        assertEquals(action, intent.getAction());
        assertEquals(startTime, intent.getIntExtra(AlarmScheduler.EXTRA_TIME, 0));
        assertEquals(flag, intent.getIntExtra(AlarmScheduler.EXTRA_FLAG, 0));
        return intent;
    }

    /** Android fires the alarm; the receiver forwards it to the service, which hands it on. */
    private void fire(MacroEvent expected) {
        // fireAlarm sends the PendingIntent, and idling the main looper lets AlarmReceiver run and
        // start the service.
        alarmManager.fireAlarm(alarmManager.getScheduledAlarms().get(0));
        shadowOf(Looper.getMainLooper()).idle();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(MyAccessibilityService.class.getName(), service.getComponent().getClassName());
        assertEquals(expected.getValue(), service.getAction());
        // Hands the receiver's intent to the controller as MyAccessibilityService would, so the
        // controller arms the next alarm.
        controller.handleCommand(app, service, "touch", "key");
    }

    private Intent nextService(MacroEvent action) {
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(action.getValue(), service.getAction());
        return service;
    }

    @Test
    public void startArmsADirectAlarmWithinThirtyMinutesAndAPreAlarmOtherwise() {
        // The start is 9 to 10 minutes away, under thirty minutes, so the start alarm itself is
        // set for the exact start with flag 1.
        long soon = schedule(10, 20);
        command(MacroEvent.ALARM_START);
        armed(soon, "com.welrovio.alarm.alarm.ACTION_ALARM", 1);
        Notification shown = notifications.getNotification(AlarmController.NOTIFICATION_ID);
        assertEquals(app.getString(R.string.alarm_title) + " - morning", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Dismissing the notification sends the EXIT action.
        assertEquals("com.touchmacro.alarm.service.EXIT", shadowOf(shown.deleteIntent).getSavedIntent().getAction());

        // A start 120 minutes away gets a pre-alarm ten minutes before it, which carries the
        // start's flag 1.
        long later = schedule(120, 20);
        command(MacroEvent.ALARM_START);
        armed(later - 10 * MINUTE, "com.welrovio.alarm.ACTION_SETUP", 1);
        // fired here at once (the clock stands still), the pre-alarm sets itself again
        fire(MacroEvent.ALARM_SETUP);
        armed(later - 10 * MINUTE, "com.welrovio.alarm.ACTION_SETUP", 1);
    }

    @Test
    public void aFiredStartPlaysTheMacroOnTheAlarmScreenAndAFiredStopStopsIt() {
        // the start is 9 to 10 minutes away, so the stop is under 30 minutes away
        long start = schedule(10, 19);
        command(MacroEvent.ALARM_START);
        fire(MacroEvent.ALARM_FIRE);

        // The alarm screen starts the service with command 1011 at once and with 1010 one second
        // later, then finishes.
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(FullScreenActivity.class.getName(), screen.getComponent().getClassName());
        FullScreenActivity activity = Robolectric.buildActivity(FullScreenActivity.class, screen).setup().get();
        assertEquals(1011, nextService(MacroEvent.SERVICE_START).getIntExtra("command", 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1010, nextService(MacroEvent.SERVICE_START).getIntExtra("command", 0));
        assertEquals("a.tmc", new PlayStatusStore(app).getMacroFile());
        assertTrue(activity.isFinishing());

        // The stop is set uptime minutes after the start with flag 2. Here it is 28 to 29 minutes
        // away, so it is armed directly.
        armed(start + 19 * MINUTE, "com.welrovio.alarm.alarm.ACTION_ALARM", 2);
        fire(MacroEvent.ALARM_FIRE);
        assertTrue(nextService(MacroEvent.SERVICE_MACRO_STOP).getBooleanExtra("alarm", false));
        // A fired stop ends the macro only through the service and shows no alarm screen.
        assertNull(shadowOf(app).getNextStartedActivity());
        // After the stop, the start is armed again for the same time, because the clock has not
        // moved.
        armed(start, "com.welrovio.alarm.alarm.ACTION_ALARM", 1);
    }

    @Test
    public void aStopMoreThanThirtyMinutesAwayOutlivesItsPreAlarm() {
        // Uptime 60 puts the stop 59 to 60 minutes away, which is over thirty. So a pre-alarm is
        // set ten minutes before it, at start + 50 minutes, with the stop's flag 2.
        long start = schedule(10, 60);
        command(MacroEvent.ALARM_START);
        fire(MacroEvent.ALARM_FIRE);
        armed(start + 50 * MINUTE, "com.welrovio.alarm.ACTION_SETUP", 2);
        // Firing that pre-alarm while the stop is still far off sets it again for the same time.
        fire(MacroEvent.ALARM_SETUP);
        armed(start + 50 * MINUTE, "com.welrovio.alarm.ACTION_SETUP", 2);
    }

    @Test
    public void aStopSetOverAStartThatIsStillPendingCarriesItsOwnTimeAndFlag() {
        long start = schedule(10, 19);
        AlarmScheduler scheduler = new AlarmScheduler(app);
        // The stop set right after the pending start replaces it. The one alarm left must carry
        // the stop's trigger time and flag 2, not the start's.
        scheduler.scheduleAlarm(start, startTime, 1);
        scheduler.scheduleAlarm(start + 19 * MINUTE, startTime, 2);
        armed(start + 19 * MINUTE, "com.welrovio.alarm.alarm.ACTION_ALARM", 2);
    }

    @Test
    public void stopCancelsTheAlarmsAndRemovesTheNotification() {
        schedule(120, 20);
        command(MacroEvent.ALARM_START);
        assertNotNull(notifications.getNotification(AlarmController.NOTIFICATION_ID));

        command(MacroEvent.ALARM_STOP);
        // Stop clears every alarm and the notification, and asks the service to stop the macro
        // with the alarm extra set.
        assertTrue(alarmManager.getScheduledAlarms().isEmpty());
        assertNull(notifications.getNotification(AlarmController.NOTIFICATION_ID));
        assertTrue(nextService(MacroEvent.SERVICE_MACRO_STOP).getBooleanExtra("alarm", false));
    }
}
