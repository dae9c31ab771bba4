// Stand-in for the host platform; the class comment says what it replaces.
package com.pb.spectrum.api.datetime;

import java.io.Serializable;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * Stand-in for the host platform's time-of-day value of a record field.
 */
public class Time implements Serializable {
    private static final long serialVersionUID = 1L;

    private final int hour;
    private final int minute;
    private final double seconds;

    public Time(int hour, int minute, double seconds) {
        this.hour = hour;
        this.minute = minute;
        this.seconds = seconds;
    }

    public int getHour() {
        return hour;
    }

    public int getMinute() {
        return minute;
    }

    public double getSeconds() {
        return seconds;
    }

    @JsonIgnore
    public long getMillisOfDay() {
        return hour * 3600000L + minute * 60000L + Math.round(seconds * 1000);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Time && ((Time) o).getMillisOfDay() == getMillisOfDay();
    }

    @Override
    public int hashCode() {
        return Long.hashCode(getMillisOfDay());
    }

    @Override
    public String toString() {
        return String.format("%02d:%02d:%s", hour, minute, seconds);
    }
}
