// Stand-in for the host platform; the class comment says what it replaces.
package com.pb.spectrum.api.scheduling;

import java.util.Date;

/**
 * Stand-in for the host platform's scheduler: when a schedule fires: first at the start date, then
 * every interval seconds, repeatCount more times.
 */
public class ScheduleCondition {
    private Date startDate;
    private int interval;
    private int repeatCount;

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public int getRepeatCount() {
        return repeatCount;
    }

    public void setRepeatCount(int repeatCount) {
        this.repeatCount = repeatCount;
    }
}
