/*
 * Declares the exception operations published through the remote-manager annotation: adding,
 * listing, overwriting and deleting exception records, per-user counts, reporting settings and
 * per-stage field metadata. ExceptionManager extends it, so a holder of the full manager reaches
 * these members too.
 */
package com.g1.dcg.stage.exceptproc.service;

import com.g1.dcg.stage.exceptproc.jaxb.Field;
import com.g1.dcg.stage.exceptproc.monitor.RevalidateAction;
import com.pb.spectrum.api.remoting.MessageType;
import com.pb.spectrum.api.remoting.NodeFilter;
import com.pb.spectrum.api.remoting.RemoteManager;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

@RemoteManager(beanName = "ExceptionWorkflow_exceptionManager", nodeType = NodeFilter.Configuration, destinationType=MessageType.PointToPoint, async=false)
public interface ExceptionProvider
{
	
    /**
     * This method gets users's exception counts
     * 
     * @param qs
     * @return
     */
    public abstract Map<String, AtomicLong> getUserCounts(QuerySettings qs);
    
	/**
	 * This method adds multiple exceptions
	 * 
	 * @param exceptionRecords
	 * @return the exceptionRecords added
	 */
	public abstract List<ExceptionRecord> addExceptions(
			List<ExceptionRecord> exceptionRecords);
	
	public boolean getDoReporting();
	
	public int getKeepDQPerformanceMonths();
	
	public abstract List<ExceptionRecord> listExceptions(QuerySettings qs, boolean withTemplate )
			throws ExceptionManagerException;
	
	public abstract void overwriteMatchedException(
			ExceptionRecord exceptionRecord) throws ExceptionManagerException ;
	
	public abstract long deleteExceptions(List<ExceptionRecord> exceptionRecords);
	
	/**
	 * Registers a stage's field layout in one call: field names, hidden fields, a string-to-string
	 * column lookup map, field settings, read-only fields and the revalidation action.
	 */
	public abstract void setStageMetadata(String dataflow, String stageLabel, List<String> fieldNames, List<String> hiddenFields, Map<String, String> columnLookups, List<Field> fieldSettings, List<String> readOnlyFields, RevalidateAction revalidate );
}
