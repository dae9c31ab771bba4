package com.g1.dcg.stage.exceptproc.monitor;

import java.io.Serializable;

/**
 * Stores the results of a single condition
 */
public class ConditionExceptionResults implements Serializable{
    private Condition condition;
    private long exceptionCount;
    private long recordCount;
    
    public ConditionExceptionResults(){
    
    }  

    /**
     * Starts the tally for one condition; later batches are added with addToCounts.
     */
    public ConditionExceptionResults(Condition condition, long exceptionCount, long recordCount){
        this.condition = condition;
        this.exceptionCount = exceptionCount;
        this.recordCount = recordCount;
    }
    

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

        // Two results are also equal when either side has no condition or no name, so a null-named
        // entry matches anything. This does not agree with hashCode.
        if (condition == null || condition.getName() == null || that.condition == null || condition.getName().equals(that.condition.getName()))
            return true;

        return false;
    }

    @Override
    public int hashCode() {
        // Throws NullPointerException when the condition or its name is null.
        return condition.getName().hashCode();
    }
    
}
