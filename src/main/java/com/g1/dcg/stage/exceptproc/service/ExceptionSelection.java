/*
 * Turns selection criteria for exceptions or user performance counts into a parameterised database
 * query. buildSelect gathers inherited username, dataflow, stage and job equality filters,
 * timestamp and approval filters, domain and metric condition matches, and free-form filter
 * options into one AND of clauses. It adds parameter values in the same order as the clauses that
 * use them, then applies ordering, skipping and a record cap to the same Select.
 * isUserJobCountSelection tells callers when only the inherited fields can restrict the query.
 */
package com.g1.dcg.stage.exceptproc.service;

import com.g1.dcg.stage.exceptproc.service.FilterOption.Operator;
import com.g1.dcg.stage.exceptproc.service.repo.ExceptionDataBean;
import com.pb.spectrum.api.persistence.query.Clause;
import com.pb.spectrum.api.persistence.query.Select;
import com.pb.spectrum.api.persistence.query.StatementBuilder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Selection criteria when retrieving user performance counts or exception metadata
 *
 */
public class ExceptionSelection extends UserCountsSelection
{
    public String domain;
    public String metric;
    public List<FilterOption> filterOptions;
    public List<SortField> sortFields;
    /**
     * startWith and size are used only when positive; zero means no skipping and the default cap.
     */
    public long startWith = 0;
    public long size = 0;
    /**
     * Each timestamp is used only when greater than zero, so zero leaves that side unbounded.
     */
    public long fromTimestamp = 0;
    public long toTimestamp = 0;
    /**
     * Null means no filter on approval; true or false adds an equality clause.
     */
    public Boolean isApproved = null;
    
    public ExceptionSelection()
    {
        super();
    }
    
    /**
     * True when none of this class's own filters is set, so only the inherited username, dataflow,
     * stage and job fields can restrict the query; sort fields, startWith and size are not
     * considered.
     */
    public boolean isUserJobCountSelection()
    {
        return (filterOptions == null || filterOptions.size() == 0) && isStringNullOrEmpty( domain ) && isStringNullOrEmpty( metric )
                && fromTimestamp == 0 && toTimestamp == 0 && isApproved == null;
    }

    public boolean hasSortFields()
    {
        return sortFields != null && sortFields.size() > 0;
    }
    
    public void addSortField( SortField sortField )
    {
        if( sortFields == null )
        {
            sortFields = new ArrayList<>();
        }
        
        sortFields.add(sortField);
    }

    private boolean isStringNullOrEmpty( String s )
    {
        return (s == null || s.isEmpty());
    }
    
    public void buildSelect( Select select, boolean includeGroupNonExceptions, boolean noLimit )
    {
        // keys, operators and values are parallel lists: entry i of each describes one clause and
        // its parameter, so all three must grow together or a clause gets the wrong operator or
        // value.
        List<String> keys = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        List<Operator> operators = new ArrayList<>();
        List<Clause> conditionClauses = new ArrayList<>();
        // Holds the keys whose clause is built with the trim flag passed to QueryUtils.getClause.
        List<String> trimKeyValues = new ArrayList<String>();
        
        if( !isStringNullOrEmpty( this.username ) )
        {
            keys.add( "username" );
            values.add( this.username );
            operators.add( Operator.equal );
        }
        
        if( !isStringNullOrEmpty( this.dataflowName ) )
        {
            keys.add( "dataflowName" );
            values.add( this.dataflowName );
            operators.add( Operator.equal );
        }
        
        if( !isStringNullOrEmpty( this.stageLabel ) )
        {
            keys.add( "stageLabel" );
            values.add( this.stageLabel );
            operators.add( Operator.equal );
        }
        
        if( !isStringNullOrEmpty( this.jobId ) )
        {
            keys.add( "jobId" );
            values.add( this.jobId );
            operators.add( Operator.equal);
        }
        
        // Both bounds may be set, giving two "timestamp" clauses; from 1000 and to 2000 select
        // timestamps from 1000 to 2000 inclusive.
        if( fromTimestamp > 0 )
        {
            keys.add( "timestamp" );
            values.add( fromTimestamp );
            operators.add( Operator.greaterEqual );
        }
        
        if( toTimestamp > 0 )
        {
            keys.add( "timestamp" );
            values.add( toTimestamp );
            operators.add( Operator.lessEqual );
        }

        if( isApproved != null )
        {
        	keys.add( "isApproved" );
        	values.add( isApproved );
        	operators.add( Operator.equal );
        }
        
        // Unless the caller asks to include them, records are restricted to isGroupNonException =
        // false.
        if( !includeGroupNonExceptions )
        {
        	keys.add( "isGroupNonException" );
        	values.add( false );
        	operators.add( Operator.equal );
        }
        
        // Condition clauses are kept apart from keys and add nothing to values, so they are
        // appended after all key clauses and parameter positions stay aligned with the key
        // clauses.
        if( !isStringNullOrEmpty( this.domain ) )
        {
            conditionClauses.add( QueryUtils.getContainsClause( "conditions", "domain", this.domain ) );
        }
        
        if( !isStringNullOrEmpty( this.metric ) )
        {
            conditionClauses.add( QueryUtils.getContainsClause( "conditions", "metric", this.metric ) );
        }
        
        if( filterOptions != null )
        {
            for( FilterOption option : filterOptions )
            {
                // The operator is added first and the value only at the end of the loop body, but
                // each iteration adds exactly one operator, key and value, so the lists stay
                // aligned.
                Operator operator = option.getOperator();
                operators.add( operator );
                
                // Filter field names are mapped to schema names under the "data." prefix, the same
                // mapping the sort code below uses for plain field names.
                String key = "data." + ExceptionDataBean.getSchemaFieldNameFromDataFieldName(option.getFieldName());
                
                Object value = option.getValue();
                
                if (value == null && "string".equals( option.getType() ))
                {
                    // value 'null' is a string value
                    value = "";
                }
                
                if (value instanceof String && 
                    ( Operator.endWith.equals( operator ) ||
                      Operator.equal.equals( operator ) ||
                      Operator.notEqual.equals( operator )))
                {
                    // trim string values, except 'startWiths' and comparison
                    trimKeyValues.add(key);
                    value = ((String) value).trim();
                }
                
                keys.add( key );
                
                // getValue has already turned typed strings into Spectrum date, datetime or time
                // objects; each becomes a java.util.Date from milliseconds. A Time carries only
                // its milliseconds of the day, so 01:00:00 gives 3,600,000 ms after the epoch.
                if (value instanceof com.pb.spectrum.api.datetime.Date)
                {
                    value = new java.util.Date( ((com.pb.spectrum.api.datetime.Date) value).getTimeInMilliSeconds());
                }
                else if (value instanceof com.pb.spectrum.api.datetime.DateTime)
                {
                    value = new java.util.Date( ((com.pb.spectrum.api.datetime.DateTime) value).getTimeInMilliSeconds());
                }
                else if (value instanceof com.pb.spectrum.api.datetime.Time)
                {
                    value = new java.util.Date( ((com.pb.spectrum.api.datetime.Time) value).getMillisOfDay());
                }
                else if ("bigdecimal".equals( option.getType()) && value != null)
                {
                    value = new BigDecimal(value.toString());
                }
                
                // Pattern operators wrap the value as a regular expression; for example startWith
                // "ab" becomes "ab.*" and contains "ab" becomes ".*ab.*". The text of startWith,
                // endWith, contains and notContains is quoted, so it matches literally.
                if( Operator.startWith.equals( operator ) )
                {
                    value = Pattern.quote( String.valueOf( value ) ) + ".*";
                }
                else if( Operator.endWith.equals( operator ) )
                {
                    value = ".*" + Pattern.quote( String.valueOf( value ) );
                }
                else if( Operator.contains.equals( operator ) || Operator.notContains.equals( operator )
                        || Operator.like.equals( operator ) )
                {
                    // like text goes into the pattern unquoted, so its regular expression
                    // characters keep their meaning.
                    value = ".*" + ( Operator.like.equals( operator ) ? value : Pattern.quote( String.valueOf( value ) ) ) + ".*";
                }
                
                values.add( value );
            }
        }
        
        if( keys.size() > 0 || conditionClauses.size() > 0 )
        {
            // Key clauses fill positions 0 to keys.size()-1, and i carries on from there so
            // condition clauses fill the remaining slots.
            Clause[] clauses = new Clause[keys.size() + conditionClauses.size()];
            
            int i = 0;
            for ( ; i < keys.size(); i++ )
            {
                clauses[i] = QueryUtils.getClause( keys.get( i ), operators.get( i ), trimKeyValues.contains(keys.get( i )) );
            }
            
            for( Clause c : conditionClauses )
            {
                clauses[i] = c;
                
                i++;
            }
            
            select.where( StatementBuilder.and( clauses ) );
            
            // Parameters are added in key order, the same order as the key clauses at the front of
            // the AND.
            for( Object value : values )
            {
                select.addParameter( value );
            }
            
        }

        if( sortFields != null )
        {
            for( SortField sortField : sortFields )
            {
                String fieldname = sortField.getFieldname();
                // The prefix picks the column: "metadata:timestamp" drops 9 characters to give
                // "timestamp", "Exception.jobId" drops 10 to give "jobId", and any other name is
                // treated as a data field.
                if (fieldname.indexOf("metadata:") == 0)
                {
                    fieldname = fieldname.substring(9);
                }
                else if (fieldname.indexOf("Exception.") == 0)
                {
                    fieldname = fieldname.substring(10);
                }
                else
                {
                    fieldname = "data." + ExceptionDataBean.getSchemaFieldNameFromDataFieldName(fieldname);
                }
                select.orderBy( fieldname, sortField.isAscending() );
            }
        }
        // startWith is cast to int before use as the skip count.
        if( startWith > 0 )
        {
            select.setSkipResults( (int)startWith );
        }
        
        // Example: size 50 caps results at 50 when that is below QueryUtils.MAXIMUM_EXCEPTIONS;
        // size 0, a negative size, or one at or above the maximum all use the maximum. With
        // noLimit set, no cap is applied.
        int maxRecords = (int)size;
        
        if( !noLimit )
        {
            if( maxRecords > 0 & maxRecords < QueryUtils.MAXIMUM_EXCEPTIONS )
            {
                select.setMaxResults( maxRecords );
            }
            else
            {
                // apply maximum limit of records 
                select.setMaxResults( QueryUtils.MAXIMUM_EXCEPTIONS );
            }
        }
        
    }

}
