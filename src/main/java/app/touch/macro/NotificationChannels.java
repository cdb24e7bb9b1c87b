/*
 * Registers the app's three notification channels under the static ids that notifications are
 * posted with. The service and schedule channels get low importance and the alarm-fire channel
 * gets high importance. NotificationChannel exists only from API 26, so createChannels must only
 * run there.
 */
package app.touch.macro;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

public class NotificationChannels {
    public static String channelId = "TOUCHMACRO_CHANNEL_ID";
    public static String alarmChannelId = "TOUCHMACRO_ALARM_CHANNEL_ID";
    public static String alarmFireChannelId = "TOUCHMACRO_ALARM_FIRE_CHANNEL_ID";
    private String alarmName = "Alarm";
    Context context;
    private String description = "description";
    private String scheduleName = "Schedule";
    private String serviceName = "Macro Service";

    public NotificationChannels(Context context2) {
        this.context = context2;
    }

    public void createChannels() {
        // Calling this again with existing ids does not reset an importance the user has changed;
        // only name and description can be updated.
        NotificationManager notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel mChannel = new NotificationChannel(channelId, serviceName, NotificationManager.IMPORTANCE_LOW);
        notificationManager.createNotificationChannel(mChannel);
        NotificationChannel mChannelAlarm = new NotificationChannel(alarmChannelId, this.scheduleName, NotificationManager.IMPORTANCE_LOW);
        notificationManager.createNotificationChannel(mChannelAlarm);
        NotificationChannel mChannelAlarmFire = new NotificationChannel(alarmFireChannelId, this.alarmName, NotificationManager.IMPORTANCE_HIGH);
        notificationManager.createNotificationChannel(mChannelAlarmFire);
    }
}
