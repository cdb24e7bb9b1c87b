/*
 * Turns the two AlarmManager broadcasts set by AlarmScheduler into commands for the service that
 * AlarmController.serviceIntent picks. The early setup broadcast becomes ALARM_SETUP and the due
 * alarm becomes ALARM_FIRE, both carrying the alarm's HHMM time and flag unchanged. The action
 * strings must match the ones AlarmScheduler uses when it builds and cancels its PendingIntents.
 */
package com.welrovio.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Objects;

import app.touch.macro.AndroidUiUtils.MacroEvent;
import app.touch.macro.Logger;

public class AlarmReceiver extends BroadcastReceiver {
    String TAG = "AlarmReceiver";
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent serviceIntent;
        Logger.logInfo(TAG,"onReceive:"+intent.getAction()) ;
        // A null action throws from requireNonNull, and any other unknown action reaches the
        // default branch and throws.
        switch (Objects.requireNonNull(intent.getAction())) {
            case "com.welrovio.alarm.ACTION_SETUP":
                // Wake service to re-calculate alarms
                serviceIntent = AlarmController.serviceIntent(context);
                serviceIntent.setAction(MacroEvent.ALARM_SETUP.getValue());
                // Missing extras read as 0, and a flag of 0 counts as neither a start nor a stop.
                int alarmTime = intent.getIntExtra(AlarmScheduler.EXTRA_TIME, 0);
                int flag = intent.getIntExtra(AlarmScheduler.EXTRA_FLAG, 0);
                Logger.logInfo(TAG,"onReceive: time:"+alarmTime+" flag="+flag) ;

                serviceIntent.putExtra(AlarmScheduler.EXTRA_TIME, alarmTime);
                serviceIntent.putExtra(AlarmScheduler.EXTRA_FLAG, flag);
                // From API 26 the service is started as a foreground service; older versions use
                // plain startService.
                if (Build.VERSION.SDK_INT >= 26) {
                    context.startForegroundService(serviceIntent);
                } else {
                    context.startService(serviceIntent);
                }
                break;
            case "com.welrovio.alarm.alarm.ACTION_ALARM":
                // Forward the fired alarm to the service
                serviceIntent = AlarmController.serviceIntent(context);
                serviceIntent.setAction(MacroEvent.ALARM_FIRE.getValue());
                alarmTime = intent.getIntExtra(AlarmScheduler.EXTRA_TIME, 0);
                flag = intent.getIntExtra(AlarmScheduler.EXTRA_FLAG, 0);
                Logger.logInfo(TAG,"onReceive: time:"+alarmTime+" flag="+flag) ;
                serviceIntent.putExtra(AlarmScheduler.EXTRA_TIME, alarmTime);
                serviceIntent.putExtra(AlarmScheduler.EXTRA_FLAG, flag);
                if (Build.VERSION.SDK_INT >= 26) {
                    context.startForegroundService(serviceIntent);
                } else {
                    context.startService(serviceIntent);
                }
                break;
            default:
                throw new IllegalStateException("Unexpected value: " + intent.getAction());
        }
    }
}
