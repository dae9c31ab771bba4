/*
 * Persistent daily tally of records processed by one user in one dataflow stage and job, stored
 * under the node entity name given below.
 */
package com.g1.dcg.stage.exceptproc.service.repo;

import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.api.persistence.NodeEntity;
import com.pb.spectrum.api.persistence.Property;

import java.io.Serializable;
import java.util.Date;

@NodeEntity(name="BSM_user_performance_counts")
public class UserPerformanceCounts implements Serializable {
	@Id(autoGenerate = true)
	public String Id;

	@Property
	public String username;

	@Property
	public String dataflowName;

	@Property
	public String stageLabel;

	@Property
	public String jobId;

	@Property
	public Date processedDate;

	/**
	 * Starts at zero, so a row created for a new day holds just the first count added to it.
	 */
	@Property
	public long processed = 0;

	public UserPerformanceCounts() {
	}
	
	public UserPerformanceCounts(String username, String dataflowName, String stageLabel, String jobId, Date processedDate) {
		this.username = username;
		this.dataflowName = dataflowName;
		this.stageLabel = stageLabel;
		this.jobId = jobId;
		this.processedDate = processedDate;
	}
}
