/*
 * Identifies one duplicate group by job, dataflow, stage, group field name and group field value,
 * so it can serve as a hash map or set key. Two keys are equal only when all five fields match.
 */
package com.g1.dcg.stage.exceptproc.service;

import java.util.Objects;

public class DuplicateGroupKey
{
    public String jobId;
    public String dataflowName;
    public String stageLabel;
    public String groupFieldName;
    public Object groupFieldValue;
    
    public DuplicateGroupKey(
                    String jobId, 
                    String dataflowName,
                    String stageLabel, 
                    String groupFieldName, 
                    Object groupFieldValue)
    {
        this.jobId = jobId;
        this.dataflowName = dataflowName;
        this.stageLabel = stageLabel;
        this.groupFieldName = groupFieldName;
        this.groupFieldValue = groupFieldValue;
    }
    
    @Override 
    public int hashCode()
    {
        // Hashes the field name alone, which stays consistent with equals because equal keys
        // always share groupFieldName; keys that differ only in job, dataflow, stage or value land
        // in the same bucket and are told apart by equals.
        return groupFieldName != null ? groupFieldName.hashCode() : 0;
    }
    
    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        
        DuplicateGroupKey that = (DuplicateGroupKey)o;
        
        // a null field matches only a null field on the other key
        return Objects.equals(jobId, that.jobId)
                && Objects.equals(dataflowName, that.dataflowName)
                && Objects.equals(stageLabel, that.stageLabel)
                && Objects.equals(groupFieldName, that.groupFieldName)
                && Objects.equals(groupFieldValue, that.groupFieldValue);
    }
}
