/*
 * Drives the alarm schedule from service commands. A start command builds an AlarmScheduler from
 * the stored alarms and arms the earliest one. Later setup, fire and stop commands re-read the
 * stored list, cancel what is pending and arm the next start or stop. The scheduler field is the
 * shared state: every command but a start is ignored while it is null, and a missing status
 * notification ends the schedule. Each time an alarm is armed the ongoing notification is redrawn;
 * a fired start opens FullScreenActivity, while other fires tell the macro service to stop.
 */
package com.welrovio.alarm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;

import com.welrovio.touchmacro.TouchMacroService;
import com.welrovio.touchmacro.pro.MyAccessibilityService;

import app.autostart.AppSettings;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Objects;

import model.Alarm;
import util.ParcelUtils;

import app.touch.macro.AndroidUiUtils.MacroEvent;
import app.touch.macro.Logger;
import app.touch.macro.NotificationChannels;

public class AlarmController {

    /**
     * Identifies the one ongoing notification, so notify replaces it in place, and
     * isNotificationShowing and stopAlarm find it by this number.
     */
    static int NOTIFICATION_ID = 9001;
    public static String TAG = "Alarm";
    AlarmScheduler scheduler = null;
    
    /**
     * Set as a side effect of showNotification and read through getFormattedTime; it stays empty
     * until a notification has been drawn.
     */
    String formattedTime = "";

    /**
     * Routes commands to the accessibility service when touchPermission is 1 and to
     * TouchMacroService for any other value; AlarmReceiver and this class both build their service
     * intents here.
     */
    static Intent serviceIntent(Context context) {
        if (AppSettings.touchPermission == 1) {
            return new Intent(context, MyAccessibilityService.class);
        } else {
            return new Intent(context, TouchMacroService.class);
        }
    }

    // 알람이 구동중인지 여부를 알려면 --> isNotificationShowing()
    public static boolean isNotificationShowing(Context context) {
        NotificationManager nm = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Scans the active notifications of this app, so a notification the user swiped away or
        // that was cancelled reads as a schedule no longer running.
        for (StatusBarNotification sbn : nm.getActiveNotifications())
            if (sbn.getId() == NOTIFICATION_ID) {
                return true;
            }

        return false;
    }

    /**
     * Cancels both pending broadcasts, empties the loaded list and drops the scheduler, so later
     * commands other than a start are ignored; then it asks the macro service to stop, with the
     * alarm extra set, and removes the notification.
     */
    public void stopAlarm(Context context) {
        if (scheduler != null) {
            scheduler.cancelPendingAlarms() ;
            scheduler.clearAlarms() ;
            scheduler = null;
        }

        Intent serviceIntent = serviceIntent(context);
        serviceIntent.putExtra("alarm", true);
        serviceIntent.setAction(MacroEvent.SERVICE_MACRO_STOP.getValue());
        context.startService(serviceIntent);

        NotificationManager nm = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);

        nm.cancel(NOTIFICATION_ID);
    }

    /**
     * Dispatches on the intent action, and only a start may run without an existing scheduler;
     * devName and devKeyName are only passed on to the full-screen activity.
     */
    public void handleCommand(Context context,Intent intent, String devName, String devKeyName) {
        int alarmTime,flag ;

        Logger.logInfo(TAG,"DoAlarmCommand:"+intent.getAction()) ;
        if (Objects.equals(intent.getAction(), MacroEvent.ALARM_START.getValue())) {
            // A start always replaces any earlier scheduler, and load(context, true) keeps
            // disabled entries too, unlike the false loads of the later commands.
            scheduler = new AlarmScheduler(context);

            scheduler.load(context,true);
            // Pending broadcasts are cleared before arming, so only the newly armed setup or alarm
            // action stays live.
            scheduler.cancelPendingAlarms();
            scheduler.setNextStart();

            showNotification(context) ;
            return;
        } else if (scheduler==null) {
            return ;
        } else if (!isNotificationShowing(context)) {
            stopAlarm(context);
            return ;
        }
        if (Objects.equals(intent.getAction(), MacroEvent.ALARM_SETUP.getValue())) {
            scheduler.load(context,false);
            scheduler.cancelPendingAlarms();
            // A stop's pre-alarm (flag 2) sets the stop itself, at the time it kept for it.
            if (intent.getIntExtra(AlarmScheduler.EXTRA_FLAG, 0) == 2)
                scheduler.scheduleAlarm(scheduler.getScheduledTime(), intent.getIntExtra(AlarmScheduler.EXTRA_TIME, 0), 2);
            else
                scheduler.setNextStart();
        } else if (Objects.equals(intent.getAction(), MacroEvent.ALARM_FIRE.getValue())) {
           // The time is the alarm's HHMM start, and the flag says what fired: 1 for a start, 2
           // for a stop.
           alarmTime = intent.getIntExtra(AlarmScheduler.EXTRA_TIME, 0);
           flag = intent.getIntExtra(AlarmScheduler.EXTRA_FLAG, 0);
            Logger.logInfo(TAG,"onStartCommand: time:"+alarmTime+" flag="+flag) ;
            // cancelPendingAlarms resets the scheduler flag to 0, so the flag the notification
            // shows next comes only from the alarm armed below.
            scheduler.cancelPendingAlarms();
            scheduler.load(context,false);

            // After a start fires, the matching stop is armed; after a stop, or any other flag,
            // the next start is armed. A result of 0 means nothing was left to arm.
            long nextAlarm = (AlarmScheduler.isFireFlag(flag))? scheduler.setNextStop(alarmTime) : scheduler.setNextStart();

            // With nothing armed, the notification is left as it was and neither the activity nor
            // a stop is sent.
            if (nextAlarm == 0L) {
                scheduler.cancelPendingAlarms();
                return;
            } 
            showNotification(context) ;
            Alarm a;

            // Looked up by the fired HHMM time in the freshly loaded enabled list, so a start
            // whose alarm has since been removed or disabled takes the stop branch.
            a = scheduler.findAlarm(alarmTime);
            if (AlarmScheduler.isFireFlag(flag) && a != null) {
                Logger.logInfo(TAG,"onStartCommand:Alarm Fire.1 time=" +AlarmStorage.formatTime(alarmTime)+" alarm="+a.name) ;

                // Trigger full-screen alarm activity
                Intent intentAlarm = new Intent(context, FullScreenActivity.class);
                // The Alarm travels as a marshalled byte array, which FullScreenActivity
                // unmarshalls with Alarm.CREATOR.
                intentAlarm.putExtra("alarm", ParcelUtils.marshall(a));
                intentAlarm.putExtra("flag",flag) ;
                intentAlarm.putExtra("dev_name",devName) ;
                intentAlarm.putExtra("dev_key_name",devKeyName) ;
                // NEW_TASK is required to start an activity from a non-activity context, and
                // CLEAR_TASK drops any screen left in that task.
                intentAlarm.addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                context.startActivity(intentAlarm);

            } else {
                // A fired stop, or a start with no matching alarm, tells the macro service to
                // stop, marked with the alarm extra.
                Intent serviceIntent = serviceIntent(context);

                serviceIntent.putExtra("alarm", true);
                serviceIntent.setAction(MacroEvent.SERVICE_MACRO_STOP.getValue());
                context.startService(serviceIntent);
            }
        } else if (Objects.equals(intent.getAction(), MacroEvent.ALARM_STOP.getValue())) {
            stopAlarm(context) ;
        }
    }

    public String getFormattedTime() {
        return formattedTime;
    }

    /**
     * True only while a scheduler exists and its last armed alarm has not been cleared.
     */
    public boolean isAlarmActive() {
        if (scheduler == null) return false ;
        return scheduler.isActive();
    }

    // ─────────────────────────────────────────────
    // Notification
    // ─────────────────────────────────────────────
    void showNotification(Context context) {
        // Titled with the alarm whose start time is stored in the scheduler; after a stop is armed
        // this is still the running alarm, because setNextStop keeps its start time. No
        // notification is drawn when that time matches no loaded alarm.
        Alarm alarm = scheduler.findAlarm(scheduler.getScheduledStart()) ;
        if (alarm==null) return ;

        long triggerTime = scheduler.getScheduledTime() ;
        int flag = scheduler.getFlag() ;
        String title = context.getString(R.string.alarm_title) + " - " + alarm.name;
        String text = "";
        // Flag 1 selects the playing string, and a flag of 2 or 0 selects standby.
        if (flag==1) text += context.getString(R.string.playing);
        else text += context.getString(R.string.standby);

        SimpleDateFormat timeFormatter = new SimpleDateFormat("MMM dd(E) HH:mm", Locale.getDefault());
        formattedTime = timeFormatter.format(triggerTime);

        // setPackage limits the delete broadcast to receivers in this app's own package.
        Intent exitIntent = new Intent("com.touchmacro.alarm.service.EXIT");
        exitIntent.setPackage(context.getPackageName());

        text = text +" \u2022 "+formattedTime;

        // Swiping the notification away ends the schedule (see isNotificationShowing) and tells
        // the home page so.
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, NotificationChannels.alarmChannelId)
                        .setSmallIcon(R.drawable.ic_launcher_mono)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .setContentIntent(null)
                        .setDeleteIntent(PendingIntent.getBroadcast(context, 0, exitIntent, PendingIntent.FLAG_IMMUTABLE))
                        .setStyle(new NotificationCompat.BigTextStyle())
                        .setContentTitle(title)
                        .setContentText(text)
                        ;

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reusing NOTIFICATION_ID replaces the previous text rather than adding a second
        // notification.
        nm.notify(NOTIFICATION_ID, builder.build());
    }

}
