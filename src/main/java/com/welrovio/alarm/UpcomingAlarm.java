/*
 * Immutable snapshot of one alarm's next trigger, ordered by that time so that rebuildUpcoming can
 * sort the list soonest first.
 */
package com.welrovio.alarm;

class UpcomingAlarm implements Comparable {
    public final long nextTime;
    public final int startTime;
    public final int uptimeMinutes;
    public final String name ;

    public UpcomingAlarm(long nextTime, int time, int duration,String name) {
        this.nextTime = nextTime;
        this.startTime = time;
        this.uptimeMinutes = duration;
        this.name = name ;
    }

    public int compareTime(UpcomingAlarm other) {
        return Long.compare(nextTime, other.nextTime);
    }

    @Override
    public int compareTo(Object o) {
        // Comparing with anything other than an UpcomingAlarm throws ClassCastException.
        return compareTime((UpcomingAlarm) o) ;
    }

    public String toString() {
        return name;
    }
}
