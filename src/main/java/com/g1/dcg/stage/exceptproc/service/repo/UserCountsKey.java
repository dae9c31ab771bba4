/*
 * Hashing, equality and the printed form all use the same four string parts, in the same order, so
 * a key built again from the same values finds the same entry.
 */
package com.g1.dcg.stage.exceptproc.service.repo;

import com.pb.spectrum.api.persistence.CompositeId;
import com.pb.spectrum.api.persistence.Property;

import java.io.Serializable;
import java.util.Objects;

/**
 * Composite id of user counts: records with equal username, dataflowName, stageLabel and jobId
 * share one key.
 */
@CompositeId
public class UserCountsKey implements Serializable {
	@Property
	public String username;
	@Property
	public String dataflowName;
	@Property
	public String stageLabel;
	@Property
	public String jobId;

	/**
	 * Leaves all four parts null; two such keys are equal and hash alike.
	 */
	public UserCountsKey() {
	}

	public UserCountsKey(String username, String dataflowName, String stageLabel, String jobId) {
		this.username = username;
		this.dataflowName = dataflowName;
		this.stageLabel = stageLabel;
		this.jobId = jobId;
	}

	@Override
	public int hashCode() {
		// Objects.hash accepts null parts, so a key with no jobId still hashes without error.
		return Objects.hash(username, dataflowName, stageLabel, jobId);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// Because of the getClass check, a subclass instance is never equal to a plain key, so
		// equals stays symmetric.
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		UserCountsKey other = (UserCountsKey) obj;
		return Objects.equals(username, other.username)
				&& Objects.equals(dataflowName, other.dataflowName)
				&& Objects.equals(stageLabel, other.stageLabel)
				&& Objects.equals(jobId, other.jobId);
	}

	@Override
	public String toString() {
		return "UserCountsKey [username=" + username + ", dataflowName=" + dataflowName
				+ ", stageLabel=" + stageLabel + ", jobId=" + jobId + "]";
	}
}
