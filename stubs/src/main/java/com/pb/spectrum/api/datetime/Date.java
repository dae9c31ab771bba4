// Stand-in for the host platform; the class comment says what it replaces.
package com.pb.spectrum.api.datetime;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.ZoneId;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * Stand-in for the host platform's date value of a record field (a day, in the JVM's zone).
 */
public class Date implements Serializable {
    private static final long serialVersionUID = 1L;

    private final LocalDate date;

    public Date(int year, int month, int day) {
        date = LocalDate.of(year, month, day);
    }

    public int getYear() {
        return date.getYear();
    }

    public int getMonth() {
        return date.getMonthValue();
    }

    public int getDay() {
        return date.getDayOfMonth();
    }

    @JsonIgnore
    public long getTimeInMilliSeconds() {
        return date.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Date && ((Date) o).date.equals(date);
    }

    @Override
    public int hashCode() {
        return date.hashCode();
    }

    @Override
    public String toString() {
        return date.toString();
    }
}
