package com.g1.dcg.stage.exceptproc.monitor;

import com.g1.dcg.stage.exceptproc.jaxb.StaleNotificationXML;

import java.util.Objects;

/**
 * One scheduled stale-record reminder: the reminder settings of the XML form plus where it
 * applies (dataflow, stage, job), which records it counts (domain and/or metric; both set means a
 * condition reminder, which carries a link) and the user it was scheduled for. A repeat count of
 * 0 means a single run.
 *
 * It is the scheduler's callback context and the key under which the notification manager keeps
 * the task id, so equality is by value over all properties: a copy handed back by the scheduler
 * finds its task.
 */
public class StaleNotificationContext extends StaleNotificationXML {

	/**
	 * Do not change any property of a context, inherited ones included, once it is used as a map
	 * key. Its hash changes and the stored task id is no longer found.
	 */
	private String userName;
	private String dataflowName;
	private String stageLabel;
	private String jobId;
	private String domain;
	private String metric;

	public StaleNotificationContext() {
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getDataflowName() {
		return dataflowName;
	}

	public void setDataflowName(String dataflowName) {
		this.dataflowName = dataflowName;
	}

	public String getStageLabel() {
		return stageLabel;
	}

	public void setStageLabel(String stageLabel) {
		this.stageLabel = stageLabel;
	}

	public String getJobId() {
		return jobId;
	}

	public void setJobId(String jobId) {
		this.jobId = jobId;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public String getMetric() {
		return metric;
	}

	public void setMetric(String metric) {
		this.metric = metric;
	}

	@Override
	public int hashCode() {
		// Must list the same properties as equals, inherited ones included. A property left out of
		// either method lets equal contexts hash apart, and then the scheduler's copy misses its
		// task.
		return Objects.hash(getStartInterval(), getInterval(), getRepeatCount(), getSubject(), getMessage(),
				getDestinations(), getHostName(), getPort(), userName, dataflowName, stageLabel, jobId, domain, metric);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		StaleNotificationContext other = (StaleNotificationContext) obj;
		// Destinations compare with List.equals, so order matters: the same recipients in another
		// order make a different context.
		return getStartInterval() == other.getStartInterval()
				&& getInterval() == other.getInterval()
				&& getRepeatCount() == other.getRepeatCount()
				&& Objects.equals(getSubject(), other.getSubject())
				&& Objects.equals(getMessage(), other.getMessage())
				&& Objects.equals(getDestinations(), other.getDestinations())
				&& Objects.equals(getHostName(), other.getHostName())
				&& Objects.equals(getPort(), other.getPort())
				&& Objects.equals(userName, other.userName)
				&& Objects.equals(dataflowName, other.dataflowName)
				&& Objects.equals(stageLabel, other.stageLabel)
				&& Objects.equals(jobId, other.jobId)
				&& Objects.equals(domain, other.domain)
				&& Objects.equals(metric, other.metric);
	}
}
