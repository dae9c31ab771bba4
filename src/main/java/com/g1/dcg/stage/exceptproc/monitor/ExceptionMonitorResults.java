/*
 * Collects exception and record counts per condition during one run, adding to the earlier counts
 * when a condition name repeats.
 */
package com.g1.dcg.stage.exceptproc.monitor;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class ExceptionMonitorResults {
	private Map<String, ConditionExceptionResults> conditionExceptionResultsMap = new HashMap<String, ConditionExceptionResults>();

	/**
	 * Entries are keyed by condition name only, so a second condition with the same name adds to
	 * the entry created for the first one and keeps the first one's Condition.
	 */
	public void addToResults(Condition aCondition, long exceptionCount, long totalRecords) {
		if (conditionExceptionResultsMap.containsKey(aCondition.getName())) {
			ConditionExceptionResults conditionExceptionResults = conditionExceptionResultsMap.get(aCondition.getName());
			conditionExceptionResults.addToCounts(exceptionCount, totalRecords);
		}
		else {
			ConditionExceptionResults conditionExceptionResults = new ConditionExceptionResults(aCondition,exceptionCount, totalRecords);
			conditionExceptionResultsMap.put(aCondition.getName(), conditionExceptionResults);
		}
	}
	
	/**
	 * Returns the map's live values view, not a copy.
	 */
	public Collection<ConditionExceptionResults> getConditionExceptionResults() {
		return conditionExceptionResultsMap.values();
	}
}
