/*
 * Describes one filter condition on an exception field: a field name, an operator, an optional
 * type and a value, plus a logical operator for combining it with others. getValue returns the raw
 * value when no type is set; otherwise it converts string values by type and stores the converted
 * result back in the field, so later calls return the converted object. ExceptionSelection reads
 * these values to build query clauses.
 */
package com.g1.dcg.stage.exceptproc.service;

import java.io.Serializable;
import java.math.BigDecimal;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * A filter option when querying exceptions
 */
public class FilterOption implements Serializable
{
    public static enum Operator
    {
        equal, notEqual, greater, greaterEqual, less, lessEqual, like, isNotNull, isNull, startWith, endWith,
        contains, notContains
     }
    
    public static enum LogicalOperator
    { 
        and, or
    }
    
    /**
     * Joda patterns that date, datetime and time strings must match; a string in another layout
     * makes the parse throw IllegalArgumentException.
     */
    private final static String DATE_PATTERN = "yyyy-MM-dd";
    private final static String DATETIME_PATTERN = "yyyy-MM-dd'T'HH:mm:ss";
    private final static String TIME_PATTERN = "HH:mm:ss";
    
    private LogicalOperator logicalOperator;
    private String fieldName;
    private String type;
    private Operator operator;
    private Object value;

    public LogicalOperator getLogicalOperator()
    {
        return logicalOperator;
    }

    public void setLogicalOperator( LogicalOperator logicalOperator )
    {
        this.logicalOperator = logicalOperator;
    }

    public String getFieldName()
    {
        return fieldName;
    }

    public void setFieldName( String fieldName )
    {
        this.fieldName = fieldName;
    }
    
    public String getType()
    {
        return type;
    }
    
    public void setType( String type )
    {
        this.type = type;
    }

    public Operator getOperator()
    {
        return operator;
    }

    public void setOperator( Operator operator )
    {
        this.operator = operator;
    }

    /**
     * A null type skips conversion, so the value passes through unchanged whatever its class.
     */
    public Object getValue()
    {
        if (type == null) 
        {
            return value;
        }
        return getConvertedValue();
    }

    public void setValue( Object value )
    {
        this.value = value;
    }
    
    
    /**
     * Only String values are converted; other objects, and strings with an unrecognised type, come
     * back as they are. The conversion overwrites the field, so a second call sees a non-string
     * and returns the converted object directly.
     */
    private Object getConvertedValue()
    {
        if (value instanceof String)
        {
            String stringValue = (String) value;
            DateTimeFormatter df;
            
            // Strings are parsed into Joda local values, whose fields are then copied into the
            // matching Spectrum date, datetime or time class.
            switch (type)
            {
                case "date":
                    df = DateTimeFormat.forPattern( DATE_PATTERN );
                    LocalDate date = df.parseLocalDate( stringValue );
                    value = new com.pb.spectrum.api.datetime.Date( 
                            date.getYear(), 
                            date.getMonthOfYear(),
                            date.getDayOfMonth() );
                    break;
                case "datetime":
                    df = DateTimeFormat.forPattern( DATETIME_PATTERN );
                    LocalDateTime dateTime = df.parseLocalDateTime( stringValue );
                    value = new com.pb.spectrum.api.datetime.DateTime( 
                            dateTime.getYear(), 
                            dateTime.getMonthOfYear(),
                            dateTime.getDayOfMonth(),
                            dateTime.getHourOfDay(),
                            dateTime.getMinuteOfHour(),
                            dateTime.getSecondOfMinute() );
                    break;
                case "time":
                    df = DateTimeFormat.forPattern( TIME_PATTERN );
                    LocalTime time = df.parseLocalTime( stringValue );
                    value = new com.pb.spectrum.api.datetime.Time( 
                            time.getHourOfDay(),
                            time.getMinuteOfHour(),
                            time.getSecondOfMinute() );
                    break;
                case "bigdecimal":
                	// Normalises the number to plain notation but keeps it a String, so "1E+3"
                	// becomes "1000"; a non-numeric string throws NumberFormatException.
                	value = new BigDecimal(stringValue).toPlainString();
                	break;
            }
        }
        
        return value;
    }
    
}
