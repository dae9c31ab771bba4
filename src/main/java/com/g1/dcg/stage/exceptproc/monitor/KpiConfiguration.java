package com.g1.dcg.stage.exceptproc.monitor;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

/**
 * A KPI definition: the metric it watches, optionally scoped to a domain, dataflow, stage and
 * condition, the period it is evaluated over, the trigger (a fixed exception-rate threshold, or
 * when thresholdPercent is 0 the variance against the previous period) and the notification it
 * sends. KPIs are identified by id (their name), so equality is on id alone.
 */
public class KpiConfiguration implements Serializable {

	public String id;
	public String metric;
	public String domain;
	public String dataflowName;
	public String stageLabel;
	public String conditionName;

	/**
	 * "Week", "Month" or anything else for a day; saving defaults an empty unit to "Month" and a
	 * zero count to 1.
	 */
	public String periodUnit;
	public int periodCount;

	/**
	 * Percentages: exceptions per record above thresholdPercent notify; with thresholdPercent 0,
	 * a rate more than variancePercent above the previous period's rate notifies.
	 */
	public int thresholdPercent;
	public int variancePercent;

	public String subject;
	public String message;
	public List<String> destinations;

	@Override
	public int hashCode() {
		// Only id, matching equals. Other fields may change freely, but changing id while the KPI
		// is in a hash set or map key loses it.
		return Objects.hashCode(id);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// getClass test, so a subclass instance never equals a KpiConfiguration with the same id.
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		return Objects.equals(id, ((KpiConfiguration) obj).id);
	}
}
