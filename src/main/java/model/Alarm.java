/*
 * Plain data with public fields that travels between components as a Parcelable; nextTriggerTime
 * turns the HHMM startTime into the next wall-clock moment in the default time zone.
 */
package model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;

/**
 * A schedule: play macroFile every day at startTime (HHMM) for uptime minutes. Ordered by
 * startTime.
 */
public class Alarm implements Parcelable, Comparable<Alarm> {
    public String name;
    public String macroFile;
    public int startTime;
    public int uptime;
    public boolean enabled;
    public boolean error;

    public Alarm() {
    }

    /**
     * Reads in exactly the order writeToParcel writes, booleans as ints where nonzero is true;
     * changing one side without the other shifts every later field.
     */
    protected Alarm(Parcel in) {
        name = in.readString();
        macroFile = in.readString();
        startTime = in.readInt();
        uptime = in.readInt();
        enabled = in.readInt() != 0;
        error = in.readInt() != 0;
    }

    /**
     * Epoch ms of the next startTime after now, today or tomorrow. A disabled alarm never comes:
     * Long.MAX_VALUE sorts it last and AlarmScheduler.scheduleAlarm refuses it.
     */
    public long nextTriggerTime() {
        if (!enabled) return Long.MAX_VALUE;
        Calendar now = Calendar.getInstance();
        Calendar next = (Calendar) now.clone();
        // HHMM split: 930 gives 9:30 and 2359 gives 23:59.
        next.set(Calendar.HOUR_OF_DAY, startTime / 100);
        next.set(Calendar.MINUTE, startTime % 100);
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        // A time equal to now or already past moves to tomorrow: at 10:00, startTime 930 gives
        // 9:30 the next day and 1015 gives 10:15 today.
        if (!next.after(now)) next.add(Calendar.DAY_OF_MONTH, 1);
        return next.getTimeInMillis();
    }

    @Override
    public int compareTo(Alarm other) {
        // Only startTime is compared, so two alarms at the same time compare equal whatever their
        // names.
        return Integer.compare(startTime, other.startTime);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(macroFile);
        dest.writeInt(startTime);
        dest.writeInt(uptime);
        dest.writeInt(enabled ? 1 : 0);
        dest.writeInt(error ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Alarm> CREATOR = new Parcelable.Creator<Alarm>() {
        @Override
        public Alarm createFromParcel(Parcel in) {
            return new Alarm(in);
        }

        @Override
        public Alarm[] newArray(int size) {
            return new Alarm[size];
        }
    };
}
