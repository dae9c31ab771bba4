package com.g1.dcg.stage.exceptproc.monitor;

import java.util.Map;

/**
 * Request settings of the exception trend report, as sent in the REST body: "periodDays" (days
 * back from now), "lineDetail" (how lines are split) and any other key as an equality filter on
 * the stored condition results.
 */
public class ExceptionTrendReportSettings {

	private Map<String, String> settings;

	public ExceptionTrendReportSettings() {
	}

	/**
	 * Returns the map itself. It is null until set, so check it before reading keys.
	 */
	public Map<String, String> getSettings() {
		return settings;
	}

	public void setSettings(Map<String, String> settings) {
		this.settings = settings;
	}
}
