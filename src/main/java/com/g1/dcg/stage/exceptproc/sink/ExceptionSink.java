/*
 * A pipeline stage that reads exception rows from input port 0 and hands them to the
 * ExceptionDispatcher in batches of BATCH_SIZE. For each row, it registers the stage's field
 * configuration with the ExceptionProvider the first time that stage label appears. It then
 * attaches the configured data types and projects the row to the configured fields. In preview
 * mode rows are drained and counted, but nothing is stored. Both the dispatcher and the provider
 * must be set before execute, and every failure is rethrown as a StageException.
 */
package com.g1.dcg.stage.exceptproc.sink;

import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.InputPort;
import com.g1.dcg.stage.License;
import com.g1.dcg.stage.Stage;
import com.g1.dcg.stage.StageContext;
import com.g1.dcg.stage.StageException;
import com.g1.dcg.stage.exceptproc.jaxb.Field;
import com.g1.dcg.stage.exceptproc.monitor.RevalidateAction;
import com.g1.dcg.stage.exceptproc.service.ExceptionProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ExceptionSink implements Stage {
	/**
	 * Example: 1,234 rows are sent as batches of 500 and 500, then the final 234 after the loop.
	 */
	private final static int BATCH_SIZE = 500;
	private ExceptionDispatcher dispatcher;
	private ExceptionProvider exceptionProvider;
	
    private static final Log log = LogFactory.getLog(ExceptionSink.class);

    public void setDispatcher(ExceptionDispatcher dispatcher) {
    	this.dispatcher = dispatcher;
    }

    public void setExceptionProvider(ExceptionProvider exceptionProvider) {
    	this.exceptionProvider = exceptionProvider;
    }

    public void execute(StageContext context) throws StageException {
    	try {
    		InputPort port = context.getInputPort(0);
    		License license = (License) context.getInterface(License.class);
    		// The license is checked before any row is read. Each stored row then increments the
    		// usage count, but preview rows do not.
    		license.check("BSM");
    		if (context.isPreview()) {
    			bypassRepository(port);
    		} else {
    			ExceptionSinkSettings settings = (ExceptionSinkSettings) context.getSettings();
    			List<Map<String, Object>> records = new ArrayList<>();
    			boolean setMetadata = false;
    			
    			Set<String> stageMetadataSet = new HashSet<>(); // stage label set
    			
    			DataMap data;
    			while ((data = port.read()) != null) {
    				license.increment("BSM");
    				
    				trySetStageMetadata(settings, data, stageMetadataSet);
					// Added before projection so it survives mapFields, because settings list
					// DataTypes among the kept fields.
					data.put("DataTypes", settings.getDataTypes());
					HashMap<String,Object> map = mapFields(settings, data);
		    		records.add(map);
		    		
		    		if (records.size() >= BATCH_SIZE) {
		    			dispatcher.addExceptions(records);
		    			// Clearing is possible because ExceptionAdder copied the list when it was
		    			// created.
		    			records.clear();
		    		}
    			}

    			if (records.size() > 0) {
    				dispatcher.addExceptions(records);
    			}
    		}
    	} catch (Exception e) {
			// This also wraps the StageException thrown for a row without metadata.
			throw new StageException(e);
		}
    }
    
	/**
	 * With writeAllFields the whole row is copied. Otherwise only configured names present in the
	 * row are kept, and missing fields are left out rather than stored as null.
	 */
	protected HashMap<String,Object> mapFields(ExceptionSinkSettings settings, Map data) {
		if (settings.getWriteAllFields()) {
			return new HashMap<String, Object>(data);
		}

		HashMap<String,Object> map = new HashMap<>();

		List<Field> fields = settings.getFields();
		for (Field field : fields) {
			String fieldName  = field.getName();
			if (!data.containsKey(fieldName)) {
				continue;
			}
			map.put(fieldName, data.get(fieldName));
		}
		return map;
	}

    /**
     * Reads every row so the upstream input is still consumed, then logs only the count.
     */
    private void bypassRepository(InputPort port) {
        int count = 0;
        while (port.read() != null)
            count++;
        log.warn("Not writing " + count + " exceptions while running in PREVIEW mode");
    }

    /**
     * Every row must carry an ExceptionMetadata map. Stage metadata is sent once per stage label
     * within one execute call, and a missing label is keyed as "".
     */
    private void trySetStageMetadata(ExceptionSinkSettings settings, DataMap data, Set<String> stageMetadataSet) throws StageException {
    	String key = "ExceptionMetadata";
    	
		@SuppressWarnings("unchecked")
		Map<String, Object> metadataMap = (Map<String, Object>) data.get(key);

		if (metadataMap == null) {
			throw new StageException("No metadata - an Exception Monitor Stage is required to write Exceptions");
		}
		
		String stageLabel = Object2String(metadataMap.get("StageLabel"));
		
		if (stageMetadataSet.contains(stageLabel)) {
			return;
		}		
		
		String dataflowName = Object2String(metadataMap.get("DataflowName"));
		
		// Get-Set revalidateAction
		Object revalidateActions = metadataMap.get("RevalidateActions");
		RevalidateAction revalidateAction = null;
		
		if (revalidateActions != null) {
			revalidateAction = (RevalidateAction) revalidateActions;
        }
		
		exceptionProvider.setStageMetadata(dataflowName, stageLabel, settings.getFieldNames(), 
				settings.getHiddenFieldNames(), settings.getColumnLookups(), 
				settings.getFields(), settings.getReadOnlyFieldNames(), revalidateAction);
		
		// The label is marked only after setStageMetadata returns, so a label whose registration
		// failed is not recorded as done.
		stageMetadataSet.add(stageLabel);
    	
    }
    
    private String Object2String(Object obj) {
		if (obj == null) {
			return "";
		}
		
		return obj.toString();    	
    }
}
