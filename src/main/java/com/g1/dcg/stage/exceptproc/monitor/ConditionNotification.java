package com.g1.dcg.stage.exceptproc.monitor;

import com.g1.dcg.stage.exceptproc.jaxb.ConditionNotificationXML;

import java.util.List;

/**
 * Notification settings of a condition, data domain or quality metric. It adds to the XML form
 * the recipients of the stale-record reminder; when those are null or empty, the reminder goes
 * to the notification's destinations.
 */
public class ConditionNotification extends ConditionNotificationXML {

	/**
	 * Not among the XML elements. Reading settings leaves it null, as the settings test checks, so
	 * the reminder falls back to the notification's destinations.
	 */
	private List<String> staleDestinations;

	public ConditionNotification() {
	}

	public List<String> getStaleDestinations() {
		return staleDestinations;
	}

	public void setStaleDestinations(List<String> staleDestinations) {
		this.staleDestinations = staleDestinations;
	}
}
