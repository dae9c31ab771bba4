/*
 * Accumulates, for one condition, an exception count and a record count, starting from the
 * constructor values and growing through addToCounts. Equality and hash code depend only on the
 * condition's name, so results for conditions with the same name are treated as one entry in sets
 * and maps, whatever their counts.
 */
package com.g1.dcg.stage.exceptproc.monitor;

import java.io.Serializable;
import java.util.Objects;

/**
 * Stores the results of a single condition
 */
public class ConditionExceptionResults implements Serializable{
    private Condition condition;
    private long exceptionCount;
    private long recordCount;
    
    public ConditionExceptionResults(){
    
    }  

    public ConditionExceptionResults(Condition condition, long exceptionCount, long recordCount){
        this.condition = condition;
        this.exceptionCount = exceptionCount;
        this.recordCount = recordCount;
    }
    

    /**
     * Adds onto the current totals. For example, starting from (3, 10), addToCounts(2, 5) leaves
     * exceptionCount 5 and recordCount 15.
     */
    public void addToCounts(long exceptionCount, long recordCount){
        this.exceptionCount += exceptionCount;
        this.recordCount += recordCount;
    }
    
    public Condition getCondition(){
        return condition;
    }

    public long getExceptionCount(){
        return exceptionCount;
    }

    public long getRecordCount(){
        return recordCount;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ConditionExceptionResults that = (ConditionExceptionResults) o;

        // Results are equal when their conditions have the same name; no condition counts as no name.
        return Objects.equals(condition == null ? null : condition.getName(),
                that.condition == null ? null : that.condition.getName());
    }

    @Override
    public int hashCode() {
        // Matches equals: a null condition and a condition with a null name both hash to 0 and
        // compare equal to each other.
        return condition == null ? 0 : Objects.hashCode(condition.getName());
    }
    
}
