/*
 * Stored BSM_exception_processing_results entity holding a condition's results for one job run:
 * dataflow, job, stage, metric and domain, exception and record counts, and a run date that is
 * indexed. Ids are generated when the entity is persisted.
 */
package com.g1.dcg.stage.exceptproc.monitor;

import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.api.persistence.Index;
import com.pb.spectrum.api.persistence.Indexes;
import com.pb.spectrum.api.persistence.NodeEntity;
import com.pb.spectrum.api.persistence.Property;

import java.io.Serializable;
import java.util.Date;

@NodeEntity(name = "BSM_exception_processing_results")
@Indexes(@Index(fields="jobRunDate"))
public class PersistentExceptionMonitorConditionResults implements Serializable {
	@Id(autoGenerate=true)
    public String id;
	
    @Property
	public String dataflowName;
    
    @Property
	public String jobId;
    
    @Property
	public String stageLabel;
    
    @Property
	public String conditionName;

    @Property
	public String metric;

    @Property
	public String domain;

    @Property
	public Date jobRunDate;
    
    @Property
	public long exceptionCount;
    
    @Property
	public long recordCount;
}
