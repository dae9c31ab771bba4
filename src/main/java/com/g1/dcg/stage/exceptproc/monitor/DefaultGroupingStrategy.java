/*
 * Reads records until the input port returns null. For each record it evaluates the monitor's
 * conditions, writes the record to the success or exception port, reconciles it with stored
 * exception records, and tallies per-condition counts. Behaviour turns on the inherited
 * revalidateOption, where blank means a normal run, and doMatching. When matching finds stored
 * exceptions for a record that hits a condition, the first is updated with the record, the rest
 * are deleted, and no new exception is written; in other cases the found records go to
 * deleteExistingException.
 */
package com.g1.dcg.stage.exceptproc.monitor;

import com.g1.cdq.util.StringUtil;
import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.InputPort;
import com.g1.dcg.stage.OutputPort;
import com.g1.dcg.stage.StageException;
import com.g1.dcg.stage.exceptproc.service.ExceptionManagerException;
import com.g1.dcg.stage.exceptproc.service.ExceptionProvider;
import com.g1.dcg.stage.exceptproc.service.ExceptionRecord;

import java.util.List;

public class DefaultGroupingStrategy extends AbstractGroupingStrategy {
  public DefaultGroupingStrategy() throws StageException {
  }

  @Override
  public ExceptionMonitorResults captureExceptions(InputPort inputPort, OutputPort successPort, OutputPort exceptionPort, ExceptionMonitor monitor, ExceptionMonitorSettings settings, boolean sendNotifications,
      ExceptionProvider exceptionProvider) throws StageException, ExceptionManagerException {
    ExceptionMonitorResults exceptionMonitorResults = new ExceptionMonitorResults();
    DataMap data;
    while ((data = inputPort.read()) != null) {
      setMetadataVariables(data);
      // The ExceptionMetadata entry is removed only after setMetadataVariables has seen the record
      // with it present.
      data.remove("ExceptionMetadata");

      // when not revalidating, pull the matching records from the filter query
      if (StringUtil.isBlank(this.revalidateOption))
        populateMatchingRecords(exceptionProvider, settings);

      // Stays null when doMatching is false. The doMatching test on the next lines runs first, so
      // size() is never called on null, and null is what reaches deleteExistingException.
      List<ExceptionRecord> existingExceptionRecords = null;
      if(doMatching)
        existingExceptionRecords = getExistingExceptionRecords(exceptionProvider, data, settings);
      List<Condition> conditions = monitor.evaluate(data);
      // Example: doMatching true, one hit condition and two stored records make this true. The
      // first record is then updated and the second deleted, and the record is not written to the
      // exception port.
      boolean updateExisting = (this.doMatching && conditions != null && conditions.size() > 0 && existingExceptionRecords.size() > 0);
      if (conditions != null && conditions.size() > 0) {
        if (sendNotifications && StringUtil.isBlank(this.revalidateOption))
          handleNotification(conditions);
        appendMetadata(data, TYPE_EXCEPTION, conditions, getUsername(conditions));
        // Report-only sends hit records, with metadata appended, to the success port, but only in
        // a normal run; during revalidation this setting is ignored.
        if (settings.isReportOnly() && StringUtil.isBlank(this.revalidateOption)) {
          successPort.write(data);
        } else if (!updateExisting) {
          exceptionPort.write(data);
          if (StringUtil.isBlank(this.revalidateOption))
            createdSecurityOverrides();
        }
      } else if ("approve".equals(this.revalidateOption)) {
        exceptionPort.write(data);
      } else {
        successPort.write(data);
      }

      if(updateExisting) {
        // update the first existing record with the new data
        ExceptionRecord exceptionRecord = existingExceptionRecords.get(0);
        updateExistingException(exceptionProvider, exceptionRecord, data);

        // Dropping the updated record leaves only the ones to delete.
        existingExceptionRecords.remove(0);
        // any more existing exceptions?  if so delete them
        if(existingExceptionRecords.size() > 0)
          deleteExistingException(exceptionProvider, existingExceptionRecords);
      }else{
        deleteExistingException(exceptionProvider, existingExceptionRecords);
      }

      if(StringUtil.isBlank(this.revalidateOption)){
        // Counts are tallied only in normal runs, never while revalidating.
        updateResultCounts(exceptionMonitorResults, conditions, monitor.getMonitorConditions(), settings.isStopAfterHitFirstCondition());
      }
    }
    return exceptionMonitorResults;
  }
}
