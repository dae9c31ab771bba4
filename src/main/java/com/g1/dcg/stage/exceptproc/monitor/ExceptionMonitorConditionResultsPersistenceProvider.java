/*
 * Declares the update, purge and query operations that callers reach through a remote manager; the
 * annotation names the serving bean and sets a Configuration node filter, point-to-point messaging
 * and async = false.
 */
package com.g1.dcg.stage.exceptproc.monitor;

import com.g1.dcg.stage.exceptproc.service.QuerySettings;
import com.pb.spectrum.api.remoting.MessageType;
import com.pb.spectrum.api.remoting.NodeFilter;
import com.pb.spectrum.api.remoting.RemoteManager;

import java.util.Date;
import java.util.List;

@RemoteManager(beanName = "ExceptionWorkflow_exceptionMonitorConditionResultsPersistenceManager", nodeType = NodeFilter.Configuration, destinationType = MessageType.PointToPoint, async = false)
public interface ExceptionMonitorConditionResultsPersistenceProvider {
	public void update(String dataflowName, String jobId, String stageLabel, ConditionExceptionResults conditionExceptionResults, Date jobrundate);
	public void purgeExceptionMonitorConditionResults( int months ); 
	public List<PersistentExceptionMonitorConditionResults> getExceptionMonitorResults(QuerySettings querySettings);
}
