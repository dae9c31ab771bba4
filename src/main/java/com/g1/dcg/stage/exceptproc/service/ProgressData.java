/*
 * Builds the reporting periods for a progress chart and finds the period a timestamp falls in. The
 * constructor fills data with one ProgressLineData per period, oldest first and ending at the
 * current day, week or month, each starting at local midnight. getProgressLineData looks up a
 * timestamp and, for day periods, may replace the oldest day with the timestamp's day so the
 * number of periods stays the same. hasAnyProgress reports whether any period has a non-zero
 * count.
 */
package com.g1.dcg.stage.exceptproc.service;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Progress data for a reporting period
 */
public class ProgressData
{
    private List<ProgressLineData> data = new ArrayList<>();
    private int periods;
    private String periodType;

    public ProgressData( int periods, String periodType )
    {
        this.periods = periods;
        this.periodType = periodType;

        // Day periods skip Saturdays and Sundays, except today itself. Example: periods 3 on a
        // Monday gives Thursday, Friday and Monday, since i counts calendar days back while
        // periods drops only when a weekday is added.
        if( ProgressLineData.PERIOD_TYPE_DAY.equals( periodType ) )
        {
            Calendar today = getToday();
            getData().add( new ProgressLineData( today.getTime(), periodType ) );
            
            // Stops once periods reaches 1; a value of 1 or less leaves only today.
            for (int i = 0; periods > 1; )
            {
                Calendar past = Calendar.getInstance();
                i++;
                past.setTime( today.getTime() );
                past.add( Calendar.DATE, -i );
                int dayOfWeek = past.get(Calendar.DAY_OF_WEEK);
                if ( dayOfWeek != Calendar.SUNDAY && dayOfWeek != Calendar.SATURDAY )
                {
                    getData().add( 0, new ProgressLineData( past.getTime(), periodType ) );
                    periods--;
                }
            }
        }
        else if( ProgressLineData.PERIOD_TYPE_WEEK.equals( periodType ) )
        {
            Calendar today = getToday();
            int year = today.getWeekYear();
            int week = today.get(Calendar.WEEK_OF_YEAR);
            // Moves today back to the first day of its week as the default locale defines it;
            // earlier entries then step back in whole weeks.
            today.setWeekDate( year, week, today.getFirstDayOfWeek() );
            getData().add( new ProgressLineData( today.getTime(), periodType ) );
            
            for (int i = 0; periods > 1; periods--)
            {
                Calendar past = Calendar.getInstance();
                i++;
                past.setTime( today.getTime() );
                past.add( Calendar.DATE, -i * 7 );
                getData().add( 0, new ProgressLineData( past.getTime(), periodType ) );
            }
        }
        else  // month
        {
            Calendar currentMonth = getToday();
            // Moves to day 1 of the month, for example back 16 days from day 17.
            currentMonth.add(Calendar.DAY_OF_MONTH, 1-currentMonth.get(Calendar.DAY_OF_MONTH));
            getData().add( new ProgressLineData( currentMonth.getTime(), periodType ) );
            
            for (int i = 0; periods > 1; periods--)
            {
                i++;
                Calendar prevMonth = Calendar.getInstance();
                prevMonth.setTime(currentMonth.getTime());
                prevMonth.add(Calendar.MONTH, -i);
                getData().add( 0, new ProgressLineData( prevMonth.getTime(), periodType ) );
            }
        }
    }
    
    /**
     * Midnight of today in the default time zone, with minutes, seconds and milliseconds cleared.
     */
    private Calendar getToday()
    {
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.clear(Calendar.MINUTE);
        today.clear(Calendar.SECOND);
        today.clear(Calendar.MILLISECOND);
        return today;
    }

    /**
     * Returns the first period whose from date is at or before the timestamp and whose to date is
     * after it. For day periods, when none contains it but some period ends at or before it, the
     * oldest period is dropped and one for the timestamp's day is inserted; otherwise null is
     * returned. Example: [Thursday, Friday, Monday] with a Saturday timestamp becomes [Friday,
     * Saturday, Monday].
     */
    public ProgressLineData getProgressLineData( Date timestamp )
    {
        ProgressLineData lineData = null;
        int i = 0;
        boolean addDay = false;
        int index = 0;
        
        for( ProgressLineData ld : getData() )
        {
            if( timestamp.compareTo( ld.getFromDate() ) >= 0 )
            {
                if( timestamp.compareTo( ld.getToDate() ) < 0 )
                {
                    lineData = ld;
                    addDay = false;
                    break;
                }
                
                if( ProgressLineData.PERIOD_TYPE_DAY.equals( periodType ) )
                {
                    addDay = true;
                    index = i;
                }
            }
            
            i++;
        }
        
        if( addDay )
        {
            Calendar nextDay = Calendar.getInstance();
            nextDay.setTime( timestamp );
            nextDay.set(Calendar.HOUR_OF_DAY, 0);
            nextDay.clear(Calendar.MINUTE);
            nextDay.clear(Calendar.SECOND);
            nextDay.clear(Calendar.MILLISECOND);
            // Removing index 0 shifts later entries down by one, so inserting at index places the
            // new day just after the last period that ended before the timestamp, or in its place
            // when that period was the oldest.
            getData().remove( 0 );
            
            lineData = new ProgressLineData( nextDay.getTime(), periodType );
            
            getData().add( index, lineData );
        }
        
        return lineData;
    }
    
    public List<ProgressLineData> getData()
    {
        return data;
    }
    
    /**
     * Returns true at the first period with a non-zero count, false for all zero counts or an
     * empty list.
     */
    public boolean hasAnyProgress() {
        for (ProgressLineData progressLineData : getData()) {
            if (progressLineData.getCount() != 0) {
                return true;
            }
        }
        return false;
    }
}
