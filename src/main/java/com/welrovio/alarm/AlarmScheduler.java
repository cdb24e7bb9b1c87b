/*
 * Arms one AlarmManager broadcast at a time for the alarm list it inherits from AlarmStorage.
 * rebuildUpcoming orders every loaded alarm by its next trigger time; setNextStart arms the
 * earliest start with flag 1, and setNextStop arms the end of a running alarm with flag 2.
 * scheduleAlarm chooses between a direct alarm broadcast and a setup broadcast ten minutes early,
 * then records what it armed, while cancelPendingAlarms cancels both broadcasts and clears the
 * flag. Callers load the list first, since findAlarm and rebuildUpcoming only read what load left.
 */
package com.welrovio.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import model.Alarm;

import app.touch.macro.Logger;

public class AlarmScheduler extends AlarmStorage {
    public static String EXTRA_TIME = "alarm_time";
    public static String EXTRA_FLAG = "alarm_flag";
    /**
     * HHMM start of the alarm last armed; while a stop is armed it still holds the running alarm's
     * start.
     */
    public int scheduledStart;
    /**
     * Wall-clock milliseconds of the last armed trigger; setNextStop measures the stop from it, so
     * it must still hold the fired start's time.
     */
    public long scheduledTime;
    /**
     * Flag of the last armed alarm, 1 for a start and 2 for a stop; it is 0 after
     * cancelPendingAlarms, which isActive reads as inactive.
     */
    public int flag;

    List<UpcomingAlarm> upcoming = new ArrayList<>();

    Context context;
    /**
     * Read only on API 28 to 30, where it makes direct alarms use the alarm-clock path.
     */
    boolean isSamsung;
    AlarmManager alarmManager;

    public AlarmScheduler(Context context) {
        this.context = context;
        if (Build.MANUFACTURER.toLowerCase(Locale.getDefault()).contains("samsung")) {
            isSamsung = true ;
        }
        alarmManager = (AlarmManager)  context.getSystemService(Context.ALARM_SERVICE);
    }

    static boolean isFireFlag(int flag) {
        return flag==1;
    }

    // ─────────────────────────────────────────────
    // Pending intents
    // ─────────────────────────────────────────────
    void cancelPendingAlarms() {
        // Both PendingIntents are rebuilt with the same receiver, request code 0 and action as in
        // scheduleAlarm; extras take no part in PendingIntent matching, so these find whatever was
        // armed.
        Intent intent = new Intent(context, AlarmReceiver.class);

        intent.setAction("com.welrovio.alarm.alarm.ACTION_ALARM");
        PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(
                context,
                0,
                intent,
                PendingIntent.FLAG_IMMUTABLE
        );
        alarmManager.cancel(alarmPendingIntent);
        // Cancelling the PendingIntent itself, after removing the AlarmManager entry, also
        // invalidates the stored token.
        alarmPendingIntent.cancel();

        intent.setAction("com.welrovio.alarm.ACTION_SETUP");
        alarmPendingIntent = PendingIntent.getBroadcast(
                context,
                0,
                intent,
                PendingIntent.FLAG_IMMUTABLE
        );
        alarmManager.cancel(alarmPendingIntent);
        alarmPendingIntent.cancel();
        flag = 0 ;
    }


    int getFlag() {
        return flag ;
    }

    /**
     * Returns null when no alarm exists. Otherwise returns name, start and end. The end is the
     * first alarm's next start plus its uptime; for example, 90 minutes adds 5,400,000 ms.
     */
    public String[] getNextAlarmInfo() {
        rebuildUpcoming();
        if (upcoming.isEmpty())
            return null;

        String[] nextAlarmInfo = new String[3];
        UpcomingAlarm alarm = upcoming.get(0);
        long endTime = alarm.nextTime +alarm.uptimeMinutes * 60000L ;

        SimpleDateFormat timeFormatter = new SimpleDateFormat("MMM dd(E) HH:mm", Locale.getDefault());
        nextAlarmInfo[0]    =  upcoming.get(0).name;
        nextAlarmInfo[1]    = timeFormatter.format(alarm.nextTime);
        nextAlarmInfo[2]    = timeFormatter.format(endTime);

        return nextAlarmInfo;
    }

    /**
     * Returns the first loaded alarm with this HHMM start, so duplicate start times resolve to the
     * earlier one in the sorted list; it returns null when none matches.
     */
    Alarm findAlarm(int startTime) {
        for (Alarm a: alarms )
            if (a.startTime ==startTime)
                return a;
        return null;

    }
    int getScheduledStart() {
        return scheduledStart;
    }
    long getScheduledTime() {
        return scheduledTime;
    }
    boolean isActive() {
        return flag>0;
    }

    // ─────────────────────────────────────────────
    // Scheduling
    // ─────────────────────────────────────────────
    // Alarms due within 30 minutes fire directly; later ones get a setup call 10 minutes early
    void scheduleAlarm(long triggerTimeUtc, int startTime, int flag) {
        // A trigger of Long.MAX_VALUE is logged and skipped, leaving the recorded start, time and
        // flag as they were.
        if(triggerTimeUtc == Long.MAX_VALUE) {
            Logger.logInfo(this.getClass().getName(), "scheduleAlarm ID:" + triggerTimeUtc + " invalid range");
            return;
        }
        // Whole minutes until the trigger, truncated toward zero; a trigger already past gives a
        // negative delta and is armed directly.
        long delta = (triggerTimeUtc - System.currentTimeMillis()) / 1000L/60;

        String intentAction ;
        long trigger ;
        int schedule ;
        Intent intent = new Intent(context, AlarmReceiver.class);

        // Example: a trigger 45 minutes ahead gives a delta of 45, so a setup broadcast is set 35
        // minutes ahead. When the controller handles it, about 10 minutes remain, and the rearmed
        // alarm falls under 30 and is set directly.
        if (delta < 30) {
            intentAction = "com.welrovio.alarm.alarm.ACTION_ALARM" ;
            trigger = triggerTimeUtc ;
            schedule = 0 ;
        } else {
            intentAction = "com.welrovio.alarm.ACTION_SETUP" ;
            trigger = triggerTimeUtc - (10 * 60 * 1000); // 10 minutes
            schedule = 1 ;
        }
        intent.setAction(intentAction);
        intent.putExtra(EXTRA_TIME, startTime);
        intent.putExtra(EXTRA_FLAG, flag);

        // An earlier PendingIntent of the same action takes this time and flag.
        PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(
                context,
                0,
                intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );

        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd(E) HH:mm", Locale.getDefault());
        Logger.logDebug(this.getClass().getName(), "scheduleAlarm time utc=" + triggerTimeUtc + ": "+sdf.format(triggerTimeUtc)+" alarm:"+ formatTime(startTime)+" flag:"+flag);
        // A failure while cancelling is ignored, so arming goes on.
        try {
            // cancel any pending alarm for the same PendingIntent
            alarmManager.cancel(alarmPendingIntent);
        } catch (Exception e) {
        }

        // Without exact-alarm permission on API 31 and above, nothing is armed and the state
        // fields below keep their old values.
        if (Build.VERSION.SDK_INT >= 31) {
            if (!alarmManager.canScheduleExactAlarms()) return ;
        }
        // From API 31, every alarm is set as an alarm clock at the wall-clock trigger.
        if (Build.VERSION.SDK_INT > 30) {
            AlarmManager.AlarmClockInfo clockInfo = new AlarmManager.AlarmClockInfo(trigger, alarmPendingIntent);
            alarmManager.setAlarmClock(clockInfo, alarmPendingIntent);
        } else if (Build.VERSION.SDK_INT >= 28) {  // Android 9+ (API 28+)
            if (schedule==0 && isSamsung) {
                // Samsung specific
                AlarmManager.AlarmClockInfo clockInfo = new AlarmManager.AlarmClockInfo(trigger, alarmPendingIntent);
                alarmManager.setAlarmClock(clockInfo, alarmPendingIntent);
            } else {
                // The wall-clock delay is moved onto the elapsed-realtime clock, so a later change
                // of the wall clock does not shift it.
                long delayMillis = trigger - System.currentTimeMillis();
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delayMillis, alarmPendingIntent);
                Logger.logDebug(this.getClass().getName(), "scheduleAlarm time elapsed after=" + delayMillis + "");
            }

        } else { // below Android 9: ALARM_CLOCK
            AlarmManager.AlarmClockInfo clockInfo = new AlarmManager.AlarmClockInfo(trigger, alarmPendingIntent);
            alarmManager.setAlarmClock(clockInfo, alarmPendingIntent);
        }


        // Recorded only after an alarm was handed to AlarmManager; it holds the real trigger time,
        // not the setup time 10 minutes earlier.
        scheduledStart = startTime ;
        scheduledTime = triggerTimeUtc ;
        this.flag = flag ;
    }
    // ─────────────────────────────────────────────
    // Timeline engine
    // ─────────────────────────────────────────────
    // set START alarm
    long setNextStart() {
        // Returns the earliest upcoming trigger time, or 0 when no alarm is loaded; a nextTime of
        // 0 is returned without arming anything.
        rebuildUpcoming();
        if (upcoming.isEmpty()) return 0L;
        int startTime = upcoming.get(0).startTime;
        long nextTime = upcoming.get(0).nextTime;
        Logger.logDebug(this.getClass().getName(), "setNextStart alarm:"+ formatTime(startTime));
        if (nextTime!=0L) { scheduleAlarm(nextTime, startTime, 1); }

        return nextTime  ;
    }

    // set STOP alarm
    long setNextStop(int startTime) {
        rebuildUpcoming();
        if (upcoming.isEmpty()) return 0L;

        Alarm a = findAlarm(startTime);
        if (a != null) {
            // Example: an uptime of 45 adds 2,700,000 ms to the fired start's scheduled time, and
            // addMinutesToTime turns a start of 2330 into an end of 15, shown as 0:15.
            long endTime = scheduledTime+a.uptime*60000L ;
            int endAlarm = addMinutesToTime(a.startTime, a.uptime);
            Logger.logDebug(this.getClass().getName(), "setNextStop endTime:"+ formatTime(endAlarm));
            // When another alarm starts at the clock time this one ends, no stop is armed and the
            // next start is armed instead.
            a = findAlarm(endAlarm);
            if (a != null) {
                Logger.logDebug(this.getClass().getName(), "setNextStop startTime and endTime are the same, endTime:" + endAlarm + " startTime:" + a.startTime);
                return setNextStart();
            } else {
                // The stop carries the running alarm's start time as its extra, with flag 2.
                scheduleAlarm(endTime, startTime, 2);
                return endTime ;
            }
        } else
            return setNextStart();
    }
    // ─────────────────────────────────────────────
    // Compute next instance per alarm
    // ─────────────────────────────────────────────

    void rebuildUpcoming() {
        // Rebuilt from the loaded list on every call and sorted ascending by next trigger, so
        // index 0 is the soonest.
        upcoming.clear();

        for (Alarm a: alarms)
            upcoming.add(new UpcomingAlarm(a.nextTriggerTime(), a.startTime, a.uptime, a.name));
        Collections.sort(upcoming);
    }

}
