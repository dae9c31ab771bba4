/*
 * Turns raw exception maps into ExceptionRecord objects and passes them to the ExceptionProvider
 * in one addExceptions call per batch. Work runs either on the caller's thread or, by default, on
 * a single background thread, so queued batches are stored one at a time in the order they were
 * submitted. The provider must be set before the first batch runs. Converting a map changes it:
 * the ExceptionMetadata and DataTypes entries are moved out of the row data and into the record's
 * metadata.
 */
package com.g1.dcg.stage.exceptproc.sink;

import com.g1.dcg.stage.exceptproc.ConditionMetadata;
import com.g1.dcg.stage.exceptproc.ExceptionMetadata;
import com.g1.dcg.stage.exceptproc.ExceptionMetadataMap;
import com.g1.dcg.stage.exceptproc.monitor.RevalidateAction;
import com.g1.dcg.stage.exceptproc.service.ExceptionProvider;
import com.g1.dcg.stage.exceptproc.service.ExceptionRecord;
import com.pb.spectrum.api.security.SecuredRunnable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class ExceptionDispatcher {
    /**
     * One worker thread means asynchronous batches never run at the same time. The thread's
     * context class loader is set to this class's loader.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(1, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "ExceptionRepositorySink");
            thread.setContextClassLoader(ExceptionDispatcher.class.getClassLoader());
            return thread;
        }
    });
    private ExceptionProvider exceptionProvider;
    /**
     * Defaults to false, so batches are queued on the executor unless this is set.
     */
    private boolean synchronous;

    public void setExceptionProvider(ExceptionProvider mgr) {
        this.exceptionProvider = mgr;
    }

    public void setSynchronous(boolean flag) {
        this.synchronous = flag;
    }

    /**
     * In synchronous mode, provider failures reach the caller. In asynchronous mode the call
     * returns at once, and the Future is dropped, so background failures are only printed by
     * ExceptionAdder.
     */
    public void addExceptions(List<Map<String, Object>> exceptions) throws Exception {
        if (synchronous) {
        	new ExceptionAdder(exceptions).call();
        } else {
        	executor.submit(new ExceptionAdder(exceptions));
        }
    }
    
    public void addException(Map<String,Object> exceptionData) throws Exception {
    	List<Map<String, Object>> exceptions = new ArrayList<>();
    	exceptions.add(exceptionData);
    	addExceptions(exceptions);
    }

    /**
     * shutdown lets batches that are already queued finish, but any later asynchronous
     * addExceptions call is rejected by the executor.
     */
    public void close() {
        executor.shutdown();
    }
    
    /**
     * The assert only runs with -ea. Without it, a map lacking ExceptionMetadata fails at the put
     * below with a NullPointerException. When DataTypes is absent, the metadata gets a null
     * DataTypes entry.
     */
    private ExceptionRecord getExceptionRecord(Map<String,Object> exceptionData) {
    	String key = "ExceptionMetadata";
    	assert(exceptionData.containsKey(key));
    	
		@SuppressWarnings("unchecked")
		Map<String, Object> metadataMap = (Map<String, Object>) exceptionData.get(key);
		exceptionData.remove(key);
		
		Map<String, String> dataTypes = null;
		if (exceptionData.containsKey("DataTypes")) {
			@SuppressWarnings("unchecked")
			Map<String, String> map = (Map<String, String>) exceptionData.get("DataTypes");
			dataTypes = map;
			exceptionData.remove("DataTypes");
		}
		metadataMap.put("DataTypes", dataTypes);
    	
		ExceptionRecord record = new ExceptionRecord();
		
		record.setMetadata(metadataMapping(metadataMap));
		record.setData(exceptionData);
		
    	return record;
    }
    
    /**
     * Fixed starting values are an empty comment, status "original" and not approved. Absent
     * string keys become "". Timestamp must be a Long or null, or the cast throws
     * ClassCastException.
     */
    private ExceptionMetadata metadataMapping(Map<String, Object> metadataMap) {
        ExceptionMetadata metadata = new ExceptionMetadata();
		metadata.setComment("");
		
		metadata.setGroupColumn(Object2String(metadataMap.get("GroupColumn")));
		metadata.setJobId(Object2String(metadataMap.get("JobId")));
		metadata.setDataflowName(Object2String(metadataMap.get("DataflowName")));
		metadata.setRecordtype(Object2String(metadataMap.get("RecordType")));
		metadata.setStageLabel(Object2String(metadataMap.get("StageLabel")));

		metadata.setStatus("original");
		metadata.setApproved(false);
		metadata.setTimestamp((Long) metadataMap.get("Timestamp"));
		metadata.setUsername(Object2String(metadataMap.get("Username")));
		
		List<Map<String,String>> conditions = ExceptionMetadataMap.getConditions(metadataMap);
		
		for (Map<String, String> condition : conditions) {
			ConditionMetadata conditionMetadata = new ConditionMetadata();
			conditionMetadata.setName(Object2String(condition.get("Name")));
			conditionMetadata.setMetric(Object2String(condition.get("Metric")));
			conditionMetadata.setDomain(Object2String(condition.get("Domain")));
			
			metadata.addMatchedCondition(conditionMetadata);
		}
		
		metadata.setDataTypes((Map<String, String>) metadataMap.get("DataTypes"));
		
		// Get-Set revalidateAction
		Object action = metadataMap.get("RevalidateActions");
		// The revalidate action is only set when present, so ExceptionMetadata otherwise keeps its
		// own default.
		if (action != null) {
			metadata.setRevalidateAction((RevalidateAction) action);
        }
    	
    	return metadata;    	
    }

    /**
     * Maps null to "", so a row without a JobId is stored with an empty job id rather than null.
     */
    private String Object2String(Object obj) {
		if (obj == null) {
			return "";
		}
		
		return obj.toString();    	
    }
    
    @SecuredRunnable
    private class ExceptionAdder implements Callable {
        private List<Map<String, Object>> exceptions;

        ExceptionAdder(List<Map<String, Object>> exceptions) {
            // A shallow copy of the list, so the caller may clear its list after submitting while
            // the queued task keeps the same map objects.
            this.exceptions = new ArrayList<Map<String, Object>>(exceptions);
        }

        @Override
        public Object call() throws Exception {
            try {
            	List<ExceptionRecord> records = new ArrayList<>();
            	
            	for (Map<String, Object> exception : this.exceptions) {
            		records.add(getExceptionRecord(exception));
            	}
            	
            	// The provider's return value becomes the result of call().
            	return exceptionProvider.addExceptions(records);
            } catch (Exception e) {
            	// The stack trace is printed before rethrowing, because in asynchronous mode the
            	// rethrown exception only lands in the discarded Future.
            	e.printStackTrace();
            	throw e;
            }
        }
    }
}
