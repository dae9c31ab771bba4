// Stand-in for the host platform; the class comment says what it replaces.
package com.pb.spectrum.api.datetime;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.time.ZoneId;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * Stand-in for the host platform's date and time value of a record field (in the JVM's zone).
 */
public class DateTime implements Serializable {
    private static final long serialVersionUID = 1L;

    private final LocalDateTime dateTime;
    private final double seconds;

    public DateTime(int year, int month, int day, int hour, int minute, double seconds) {
        this.dateTime = LocalDateTime.of(year, month, day, hour, minute);
        this.seconds = seconds;
    }

    public int getYear() {
        return dateTime.getYear();
    }

    public int getMonth() {
        return dateTime.getMonthValue();
    }

    public int getDay() {
        return dateTime.getDayOfMonth();
    }

    public int getHour() {
        return dateTime.getHour();
    }

    public int getMinute() {
        return dateTime.getMinute();
    }

    public double getSeconds() {
        return seconds;
    }

    @JsonIgnore
    public long getTimeInMilliSeconds() {
        return dateTime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli() + Math.round(seconds * 1000);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DateTime && ((DateTime) o).dateTime.equals(dateTime) && ((DateTime) o).seconds == seconds;
    }

    @Override
    public int hashCode() {
        return dateTime.hashCode() * 31 + Double.hashCode(seconds);
    }

    @Override
    public String toString() {
        return dateTime + ":" + seconds;
    }
}
