/*
 * Routes records in groups, where a group is a run of adjacent rows with equal values in one
 * group-by field. Rows are buffered in a pool until the value changes, and then the whole group is
 * written to one port. A group with any exception goes to the exception port, except in
 * report-only mode with no revalidation, where it goes to the success port still carrying
 * metadata. Because grouping depends on input order, equal values that are not adjacent form
 * separate groups.
 */
package com.g1.dcg.stage.exceptproc.monitor;

import com.g1.cdq.util.StringUtil;
import com.g1.cdq.util.rowcollector.RowCollection;
import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.DataMapFactory;
import com.g1.dcg.stage.InputPort;
import com.g1.dcg.stage.OutputPort;
import com.g1.dcg.stage.StageException;
import com.g1.dcg.stage.exceptproc.service.ExceptionManagerException;
import com.g1.dcg.stage.exceptproc.service.ExceptionProvider;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MultipleGroupingStrategy extends AbstractGroupingStrategy {
	private String groupFieldName;
	/**
	 * Rows of the group being collected; cleared after each flush.
	 */
	private RowCollection pool;
	
	public MultipleGroupingStrategy(DataMapFactory dmFactory, String groupFieldName) throws StageException {
		this.groupFieldName = groupFieldName;
		pool = new RowCollection(dmFactory);
	}

	@Override
	public ExceptionMonitorResults captureExceptions(InputPort inputPort, OutputPort successPort, OutputPort exceptionPort,
			ExceptionMonitor exceptionMonitor,  ExceptionMonitorSettings exceptionMonitorSettings, boolean sendNotifications, ExceptionProvider exceptionProvider) 
					throws StageException, ExceptionManagerException {
		Map<String, Object> metadata = createMetadata(TYPE_GROUP_NON_EXCEPTION);
		String currentGroupBy = null;
		ExceptionMonitorResults exceptionMonitorResults = new ExceptionMonitorResults();
		String username = null;
		boolean exceptions = false;
		boolean firstRow = true;
		
		DataMap data;
		while ((data = inputPort.read()) != null)
		{
			if (firstRow)
			{
				firstRow = false;
				setMetadataVariables(data);
			}
			// ExceptionMetadata arriving on a row is removed, but only after the first row has fed
			// setMetadataVariables.
			data.remove("ExceptionMetadata");
			Object input;
			if (! data.containsKey(groupFieldName))
				throw new StageException("The incoming record does not contain the specified group by field '" + groupFieldName + "' in the settings."); 
			input = data.get(groupFieldName);
			// A null field value is grouped as an empty string.
			String groupBy = (input == null ? "" : input.toString());
			// On the first row currentGroupBy is null, so the test passes and an empty pool is
			// flushed. While the current value is empty, every row starts a new group, so empty or
			// null values never group together.
			if ("".equals(currentGroupBy) || !groupBy.equals(currentGroupBy))
			{
				flush(exceptions, metadata, exceptionPort, successPort, revalidateOption, exceptionMonitorSettings.isReportOnly());
				pool.clear();
				username = null;
				metadata = createMetadata(TYPE_GROUP_NON_EXCEPTION);
				exceptions = false;
				currentGroupBy = groupBy;
			}
			List<Condition> conditionList = exceptionMonitor.evaluate(data);
			if (conditionList != null && conditionList.size() > 0)
			{
				// The group's username comes from the first exception row's conditions, and the
				// group metadata is rebuilt to carry it.
				if (isStringNullOrEmpty(username))
				{
					username = getUsername(conditionList);
					metadata = createMetadata(TYPE_GROUP_NON_EXCEPTION, username);
				}
				
				// Send auto-notifications
				if (sendNotifications && StringUtil.isBlank(revalidateOption))
					handleNotification(conditionList);
				
				appendMetadata(data, TYPE_GROUP_EXCEPTION, conditionList, username);
				exceptions = true;
			}
			
			// Counts are kept only when revalidateOption is blank, and conditionList may be null
			// here.
			if (StringUtil.isBlank(revalidateOption))
			{
				updateResultCounts(exceptionMonitorResults, conditionList, exceptionMonitor.getMonitorConditions(), exceptionMonitorSettings.isStopAfterHitFirstCondition());
			}
			
			// The cap applies only once the group has an exception, the current row included. With
			// 500 rows already pooled, a 501st row throws. A group with no exceptions so far is
			// not limited.
			if (exceptions && pool.size() >= 500)
				throw new StageException("Groups cannot have more than 500 records - Group by field: " + groupFieldName + ", value: " + groupBy);
			pool.add(data);
		}
		// Writes the last group; with no input the pool is empty and nothing is written.
		flush(exceptions, metadata, exceptionPort, successPort, revalidateOption, exceptionMonitorSettings.isReportOnly());
		return exceptionMonitorResults;
	}

	@Override
	protected Map<String, Object> createMetadata(int type, String username) {
		Map<String, Object> metadata = super.createMetadata(type, username);
		// Records which field formed the group.
		metadata.put("GroupColumn", groupFieldName);
		return metadata;
	}
	
	private void flush(boolean exceptions, Map<String, Object> metadata, OutputPort exceptionPort, OutputPort successPort, String revalidateOption, boolean reportOnly) throws StageException
	{
		// Example: a group with exceptions, reportOnly true and a blank revalidateOption gives
		// false, so it goes to the success port with its metadata; with reportOnly false it goes
		// to the exception port. With the option approve, the group goes to the exception port
		// even without exceptions.
		boolean structuredExceptions = exceptions && 
				(! reportOnly || ! StringUtil.isBlank(revalidateOption)); 
		
		flush(exceptions ? metadata : null,
				!structuredExceptions && !"approve".equals(revalidateOption) ? successPort : exceptionPort);
		
		// Only create if it is newly triggered exceptions
		if (structuredExceptions && StringUtil.isBlank(revalidateOption))
		{
			createdSecurityOverrides();
		}
	}
	
	private void flush(Map<String, Object> metadata, OutputPort writePort) throws StageException
	{
		for (Iterator<?> i = pool.iterator(); i.hasNext(); )
		{
			DataMap d = (DataMap) i.next();
			// A row that already has its own ExceptionMetadata keeps it. The other rows get the
			// group's metadata, and only when the group had exceptions.
			if (metadata != null && ! d.containsKey("ExceptionMetadata"))
				appendMetadata(d, metadata);
			writePort.write(d);
		}
	}
}
