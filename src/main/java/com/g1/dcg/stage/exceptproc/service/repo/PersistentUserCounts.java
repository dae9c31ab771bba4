/*
 * Persisted approved and not-approved counts for one combination of user, dataflow, stage and job.
 * The key is a UserCountsKey whose four parts are also stored as separate properties.
 */
package com.g1.dcg.stage.exceptproc.service.repo;

import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.api.persistence.NodeEntity;
import com.pb.spectrum.api.persistence.Property;

import java.io.Serializable;

@NodeEntity(name = "BSM_user_counts")
public class PersistentUserCounts implements Serializable {
	@Id
	public UserCountsKey key;
	@Property
	public String username;
	@Property
	public String dataflowName;
	@Property
	public String stageLabel;
	@Property
	public String jobId;
	@Property
	public long approved;
	@Property
	public long notApproved;

	public PersistentUserCounts() {
	}
	
	/**
	 * userCountsKey must be non-null, since its four parts are copied into the plain fields.
	 */
	public PersistentUserCounts(UserCountsKey userCountsKey, long approved, long notApproved) {
		this.key = userCountsKey;
		this.username = userCountsKey.username;
		this.dataflowName = userCountsKey.dataflowName;
		this.stageLabel = userCountsKey.stageLabel;
		this.jobId = userCountsKey.jobId;
		this.approved = approved;
		this.notApproved = notApproved;
	}

	/**
	 * Builds the key from the four strings, so ("u1", "df", "s1", "j1", 3, 2) yields key parts
	 * u1/df/s1/j1, the same four values in the plain fields, approved 3 and notApproved 2.
	 */
	public PersistentUserCounts(String username, String dataflowName, String stageLabel, String jobId, long approved, long notApproved) {
		this(new UserCountsKey(username, dataflowName, stageLabel, jobId), approved, notApproved);
	}
}
