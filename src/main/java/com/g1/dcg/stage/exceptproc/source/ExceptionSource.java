package com.g1.dcg.stage.exceptproc.source;

import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.DataMapFactory;
import com.g1.dcg.stage.License;
import com.g1.dcg.stage.OutputPort;
import com.g1.dcg.stage.Stage;
import com.g1.dcg.stage.StageContext;
import com.g1.dcg.stage.StageException;
import com.g1.dcg.stage.exceptproc.service.ExceptionProvider;
import com.g1.dcg.stage.exceptproc.service.ExceptionRecord;
import com.g1.dcg.stage.exceptproc.service.FilterOption;
import com.g1.dcg.stage.exceptproc.service.JobCompletionListener;
import com.g1.dcg.stage.exceptproc.service.QuerySettings;
import com.g1.dcg.stage.exceptproc.service.SortField;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class ExceptionSource implements Stage {
		
	/**
	 * Number of records asked from the provider per query; a batch shorter than this ends the
	 * loop.
	 */
	private static final int BATCH_SIZE = 1000;
	
    private ExceptionProvider exceptionProvider;  
    private JobCompletionListener jobListener;  

    /**
     * Set the exception provider.
     * @param exceptionProvider The exception provider to set.
     */
    public void setExceptionProvider(ExceptionProvider exceptionProvider) {
		this.exceptionProvider = exceptionProvider;
	}
	
	/**
	 * Set the jobCompletionListener.
	 * @param jobListener The jobListener to set.
	 */
	public void setJobCompletionListener(JobCompletionListener jobListener) {
		this.jobListener = jobListener;
	}
	
	/**
	 * Executes the stage.
	 * @param context The stage context.
	 * @throws StageException Thrown if a problem occurs.
	 */
	public void execute(StageContext context) throws StageException {
		// Any failure, including a failed license check, leaves as a StageException wrapping the
		// cause.
		try {
			// check the BSM license 
			License license = (License) context.getInterface(License.class);
			license.check("BSM");
            ExceptionSourceSettings settings = (ExceptionSourceSettings)context.getSettings();

			OutputPort port = context.getOutputPort(0);
			DataMapFactory dataMapFactory = context.getInterface(DataMapFactory.class);
			
    		
    		// Built once, then only its start and size change from batch to batch.
    		QuerySettings querySettings = buildQuery(settings);
    		
    		// Offset of the first record to read; it advances by each batch's size.
    		long startsWith = settings.getStartsWith();
    		long maxRecords = settings.getMaxRecords();
    		
    		// if max records == 0, it is interpreted same to -1 which means "ALL"
    		maxRecords = maxRecords > 0 ? maxRecords : -1;
    		
    		// The loop runs at least once, so one query is made even when the limit is reached at
    		// once.
    		boolean moreRecords = true;
    		long totalRecords = 0;
    		// Collects every record written to the port, so the same set is deleted when the job
    		// completes.
    		List <ExceptionRecord> toBeDeleted = new ArrayList<ExceptionRecord>();

    		// Get Exceptions in batches
    		while (moreRecords) {
        		// Set the query settings (start at the last index and get up to BATCH_SIZE)
    			querySettings.setStartWith(startsWith);
	        	querySettings.setSize(BATCH_SIZE);
	        	// The records are asked for in the order built by buildQuery, which ends with
	        	// exception id, so offsets stay stable across batches.
	        	List<ExceptionRecord> records = exceptionProvider.listExceptions(querySettings, false);

	        	// For each record retuned...
	    		for (ExceptionRecord record : records) {
	    			// break if we executed max records
	    			if (maxRecords > 0 && totalRecords >= maxRecords) {
	    				// Records past the limit are neither written nor queued for deletion.
	    				break;
	    			}
	    			
	    			// Add exception record for delete
	    			toBeDeleted.add(record);
	    			
	        		// Create the DataMap for the exception
		            DataMap dataMap = dataMapFactory.create();	        
		            // Data fields come first; metadata fields with the same name replace them.
		            addDataFields(dataMap, settings.getFieldNames(), record);  
		            addMetadataFields(dataMap, settings.getFieldNames(), record);
                
					// Write the exception with requested field names to the port
		            port.write(dataMap);   
		            totalRecords++;
	    		}   
	    		
	    		// Another batch is read only when the limit is not reached and this batch was
	    		// full. For example, with a limit of 2500 batches of 1000, 1000 and 500 are
	    		// written; with 2300 records and no limit, the third batch of 300 ends the loop.
	    		moreRecords = (maxRecords == -1 || totalRecords < maxRecords) &&
	    						records.size() == BATCH_SIZE;
	    		
	    		// Advances by the number of records returned, not by the number written.
	    		startsWith += records.size();	    		
    		}
        		
        	// Schedule to delete all records at finish of this job (if not in preview mode)
    		if (!context.isPreview() && context.get("JobID") != null) {
      			// Deletion is registered only for a real run that has a job id; a preview deletes
      			// nothing.
      			Object jobId = context.get("JobID");

    			// Set our query to the starting point
    			querySettings.setStartWith(settings.getStartsWith());
        		querySettings.setSize(settings.getMaxRecords());

  				// Register the exceptions' deletion on job completion
    			jobListener.registerTask(jobId, new ExceptionRemover(exceptionProvider, toBeDeleted));
        	}	
		} 	catch(Exception e) {
			throw new StageException(e);
		}
	}
	
	/**
	 * Add the data fields from the exception record to the data map.  If the requested field is
	 * found in the exception's data map, add it to the new data map.
	 * @param toDataMap The newly built data map.
	 * @param fieldNames The field names to search for.
	 * @param exceptionRecord The exception record whose data is read.
	 */
	private void addDataFields(DataMap toDataMap, Collection<String> fieldNames, ExceptionRecord exceptionRecord) {		
		// Requested names with no value in the record, or with a null value, are left out of the
		// output.
		Map<String, Object> data = exceptionRecord.getData();
		for(String columnName : fieldNames){
			Object value = data.get(columnName);
			if(null != value)
				toDataMap.put(columnName, value);
		}
	}
	
	/**
	 * Add all of the metadata fields to the new record that were requested in the metadata
	 * field names list passed to the method.  
	 * @param newRec The new record to which metadata fields will be added
	 * @param metadataFieldNames The list of metadata field names requested that will be added
	 * @param exceptionRecord The Exception record for which metadata will be accessed
	 */
	private void addMetadataFields(DataMap newRec, List<String> metadataFieldNames, ExceptionRecord exceptionRecord) {
		// With no requested names nothing is added, and other names in the list are ignored here.
		if (metadataFieldNames == null || exceptionRecord == null) {
			return;
		}
		
		if (metadataFieldNames.contains("Exception.Comment")) {
			newRec.put("Exception.Comment", 
					exceptionRecord.getMetadata().getComment());			
		}
		
		// The last-modified fields are written only when the date is set; comment and modified-by
		// are written even when null.
		Date lastModified = exceptionRecord.getMetadata().getLastModified();
		if (metadataFieldNames.contains("Exception.LastModifiedString") && 
				lastModified != null) {
			newRec.put("Exception.LastModifiedString", 
						lastModified.toString());
		}
		
		if (metadataFieldNames.contains("Exception.LastModifiedMilliseconds") &&
				lastModified != null) {
			newRec.put("Exception.LastModifiedMilliseconds", 
						lastModified.getTime());
		}
		
		if (metadataFieldNames.contains("Exception.LastModifiedBy")) {
			newRec.put("Exception.LastModifiedBy", 
						exceptionRecord.getMetadata().getLastModifiedBy());
		}
	}

	/**
	 * Builds the query from the filters and sort fields of the settings, always sorting
	 * by exception id last.
	 * @param settings The stage settings.
	 * @return The query settings.
	 */
	private QuerySettings buildQuery(ExceptionSourceSettings settings) {
		// Filters become a flat list of field, operator and value entries.
		QuerySettings querySettings = new QuerySettings();
		
		List<FilterOption> filterOptions = new ArrayList<FilterOption>();
		for (Condition condition : settings.getFilters()) {
			addFilterOptions(condition, filterOptions);
		}
		querySettings.setQueryFields(filterOptions);
		
		List<SortField> sortFields = settings.getSortFields();
		// With no sort fields set, the id sort is the only one.
		if(sortFields == null){
			sortFields = new ArrayList<SortField>();
		}
		
		// Exception id is always the last sort key, after any user sort fields, so that paging by
		// offset gives each record once.
		SortField sortField = new SortField("metadata:exceptionId",true);		
		sortFields.add(sortField);
		querySettings.setSortFields(sortFields);
		return querySettings;
	}

	/**
	 * Any type other than the four ordered comparisons maps to equal.
	 */
	private FilterOption.Operator getOperatorType(ItemConditionType type){
		
		if(type.equals(ItemConditionType.LESS_THAN)){
			return FilterOption.Operator.less;
		} else if(type.equals(ItemConditionType.LESS_THAN_OR_EQUAL)){
			return FilterOption.Operator.lessEqual;
		} else if(type.equals(ItemConditionType.GREATER_THAN)){
			return FilterOption.Operator.greater;
		} else if(type.equals(ItemConditionType.GREATER_THAN_OR_EQUAL)){
			return FilterOption.Operator.greaterEqual;
		} else {			
			return FilterOption.Operator.equal;
		}
	}

	
	/**
	 * Item conditions become one entry each; AND groups are flattened into their items. An OR
	 * group cannot be expressed as entries and is refused, rather than read unfiltered.
	 */
	private void addFilterOptions(Condition condition, List<FilterOption> filterOptions) {
		if (condition instanceof ItemCondition) {
			ItemCondition itemCondition = (ItemCondition)condition;
			
			FilterOption filterOption = new FilterOption();
			// The first nine characters of the key are dropped to form the field name; a key
			// shorter than nine characters throws.
			String fieldName = itemCondition.getKey().substring(9);
			filterOption.setFieldName(fieldName);				
			filterOption.setOperator( getOperatorType(itemCondition.getConditionType()));
			
			// This field takes a boolean: only the exact string "True" gives true, anything else
			// false.
			if(fieldName.equals("isApproved")){								
				filterOption.setValue("True".equals(itemCondition.getValue()));
			} else {
				filterOption.setValue(itemCondition.getValue());
			}

			filterOptions.add(filterOption);
			
		} else if (condition instanceof AndCondition) {
			AndCondition andCondition = (AndCondition)condition;
			for (Condition subCondition : andCondition.getConditions()) {
				addFilterOptions(subCondition, filterOptions);
			}	
		} else if (condition instanceof OrCondition) {
			throw new IllegalArgumentException("OR filter conditions are not supported");
		} 
			
		
	}
}
