/*
 * Represents one bucket of a progress chart: a start date, an end date one day, week or month
 * later depending on the period type, a short numeric label, and a count that callers set later.
 * The constructor computes the end date first, then stores the type and derives the label from it.
 */
package com.g1.dcg.stage.exceptproc.service;

import java.util.Calendar;
import java.util.Date;

public class ProgressLineData {

    public static String
        PERIOD_TYPE_DAY = "DAY",
        PERIOD_TYPE_WEEK = "WEEK",
        PERIOD_TYPE_MONTH = "MONTH";

    private Date fromDate;
    private Date toDate;

    private String periodType;
    private String dateLabel;
    private long count;

    public ProgressLineData(Date periodFromDate, String periodType) {
        this.count = 0L;
        this.dateLabel = "";

        this.fromDate = periodFromDate;
        //now calculate toDate based on periodType
        Calendar c = Calendar.getInstance();
        // Calendar.getInstance uses the default time zone and locale, so the end date comes from
        // calendar arithmetic there rather than from a fixed millisecond span.
        c.setTime(periodFromDate);
        if (PERIOD_TYPE_MONTH.equals(periodType)) {
            c.add(Calendar.MONTH, 1);
        } else if (PERIOD_TYPE_WEEK.equals(periodType)) {
            c.add(Calendar.DAY_OF_MONTH, 7);
        } else {
            //default to day
            c.add(Calendar.DAY_OF_MONTH, 1);
        }
        this.toDate = c.getTime();

        // The type has to be stored before setDateLabel, which reads it back through
        // getPeriodType.
        setPeriodType(periodType);
        setDateLabel();
    }

    public Date getFromDate() {
        return fromDate;
    }

    public Date getToDate() {
        return toDate;
    }


    public String getDateLabel() {
        return this.dateLabel;
    }

    public void setDateLabel() {
        String periodType = this.getPeriodType();

        if (this.getFromDate() != null) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(this.fromDate);

            if (PERIOD_TYPE_DAY.equals(periodType)) {
                // DAY_OF_WEEK runs 1 to 7 with Sunday as 1, so a Monday start is labelled "2".
                this.dateLabel = String.valueOf(cal.get(Calendar.DAY_OF_WEEK));
            } else if (PERIOD_TYPE_WEEK.equals(periodType)) {
                this.dateLabel = String.valueOf(cal.get(Calendar.WEEK_OF_YEAR));
            } else {
                // Calendar months start at 0, so March gives "3".
                this.dateLabel = String.valueOf(cal.get(Calendar.MONTH)+1);
            }
        }
    }

    public String getPeriodType() {
        return periodType;
    }

    private void setPeriodType(String periodType) {
        this.periodType = periodType;
    }

    public long getCount() {
        return count;
    }

    public void setCount(long count) {
        this.count = count;
    }

}
