package com.g1.dcg.stage.exceptproc.service;

import com.g1.dcg.stage.exceptproc.jaxb.Field;
import com.g1.dcg.stage.exceptproc.monitor.ExceptionTrendReportData;
import com.g1.dcg.stage.exceptproc.monitor.ExceptionTrendReportOptions;
import com.g1.dcg.stage.exceptproc.monitor.ExceptionTrendReportSettings;
import com.g1.dcg.stage.exceptproc.service.repo.UserPerformanceCounts;
import com.pb.spectrum.api.security.AccountInfo;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Full manager contract: the methods of ExceptionProvider plus UI, admin and reporting operations.
 */
public interface ExceptionManager extends ExceptionProvider {

	/**
	 * This method adds a single AvroRecord to the store and generates the collection ID.
	 * 
	 * @param avroRecord to be added for given Dataflow
	 * @return the avroRecord added
	 */
	public abstract ExceptionRecord addException(ExceptionRecord avroRecord);
	
	/** This method bulk delete of exceptions using the query selection parameters, as a separate thread. Each exception
	 * 	will be deleted along with the corresponding elastic search entity. It will return immediately, with the actually
	 * 	deleting occuring asynchronously.
	 * 
	 * @param qs query selections for records to be deleted
	 * @return number of exceptions matching query parameters (since they will be deleted asynchronously, this may be
	 * 	more than the ones actually deleted)
	 * @throws ExceptionManagerException
	 */
	public abstract long deleteExceptions(QuerySettings qs) throws ExceptionManagerException;

	/** This method deletes all avro exceptions containing the specific job information, and delete from ElasticSearch
	 *	as well given the selection parameters. It is queried against does not consider the job info, since the
	 *	exception record likely contains information from previous job.
	 * 
	 * @param dataflowName dataflow name of exceptions to delete
	 * @param jobId jobId of exceptions to delete
	 * @param allData if true, delete all exceptions, even from multi-stage processes 
	 */
	public abstract void deleteJobExceptions(String dataflowName, String jobId,
			boolean allData);

	/** This method updates a single avro exception, as well as creates a new version
	 * 
	 * @param exceptionRecord the record with new data
	 * @param htmlMessage if true, force the data to html
	 * @throws ExceptionManagerException
	 */
	public abstract void updateException(ExceptionRecord exceptionRecord, boolean htmlMessage)
			throws ExceptionManagerException;

	/** This method updates multiple avro exceptions, as well as creates a new version
	 * 
	 * @param avroRecords the list of records with updated data
	 * @throws ExceptionManagerException
	 */
	public abstract void updateExceptions(List<ExceptionRecord> avroRecords)
			throws ExceptionManagerException;

	/**
	 * Updates the records of a duplicate group together.
	 */
	public abstract void updateDuplicateExceptions(
			List<ExceptionRecord> duplicateRecords) throws ExceptionManagerException;

	/** This method gets a list of versions for a specific UUID
	 * 
	 * @param uuid for which to get all versions
	 * @return list of versions for a given uuid
	 */
	public abstract List<ExceptionVersion> getVersionHistory(String uuid);

	/**
	 * Looks up one exception by its uuid.
	 */
	public abstract ExceptionRecord findException(String uuid);
	
	/** This method gets a count of exceptions from the selection options passed
	 * 
	 * @param selection selection options
	 * @return count of exceptions selected
	 */
	public abstract long getListExceptionsCount(ExceptionSelection selection);
	
	/** This method gets a count of exceptions from a dataflow and jobId
	 * 
	 * @param dataflowName dataflow name for which to count
	 * @param jobId job id (may be null)
	 * @return count of exceptions selected
	 */
	public abstract long getJobCount(String dataflowName, String jobId);

	/** This method is the main method to get lists of exceptions (for UI). It takes startsWith and size to limit the
	 * 	return number of exceptions.
	 * 
	 * @param startsWith record on which to start the retrieval. -1 is latest record
	 * @param size number of records to be returned ( 0 for all)
	 * @return max size list of avroRecords
	 * @throws ExceptionManagerException
	 */
	public abstract List<ExceptionRecord> listExceptions(long startsWith,
			long size) throws ExceptionManagerException;

	/** This method not only returns a list of exceptions, but also filters that list based on roles and security options.
	 * 	(Can require exponential retrieval, with no limit - don't use for UI)
	 * 
	 * @param startsWith record on which to start the retrieval. -1 is latest record
	 * @param size number of records to be returned ( 0 for all)
	 * @param withTemplate if false, get the fields w/out formatting (this saves processing time), otherwise do template expansion too
	 * @return list of avroRecords with appropriate exceptions for a given user
	 * @throws ExceptionManagerException
	 */
	public abstract List<ExceptionRecord> listExceptions(long startsWith,
			long size, boolean withTemplate) throws ExceptionManagerException;

	/** This method not only returns a list of exceptions, but also filters that list based on roles and security options.
	 * 	It also supports the QuerySetting filters (for UI)
	 * 
	 * @param qs filtering and sub-selection selections for records. This is required!
	 * @return max 1000 list of exception records with appropriate exceptions for a given user
	 * @throws ExceptionManagerException
	 */
	public abstract List<ExceptionRecord> listExceptions(QuerySettings qs)
			throws ExceptionManagerException;

	/** 
	 * This method not only returns a list of exceptions, but also filters that list based on roles and security options.
	 * It also supports the QuerySetting filters (for UI). The return type is specially formatted to support the UI and queried from ElasticSearch.
	 * 
	 * @param qs filtering and sub-selection selections for records. This is required!
	 * @return max 1000 list of exception records with appropriate exceptions for a given user
	 * @throws ExceptionManagerException
	 */
	public abstract ExceptionsResponse listJsonExceptions(
			ExceptionSelection qs) throws ExceptionManagerException;

    /**
     * Lists exceptions in duplicate groups for the given selection.
     */
    public abstract ExceptionsResponse listDuplicateExceptions(
                    ExceptionSelection qs) throws ExceptionManagerException;
    
	
    /** 
	 * This method gets all exceptions for a given user. It also supports the QuerySetting filters (for UI).
	 *  The return type is specially formatted to support the UI and queried from ElasticSearch.
	 * 
	 * @param es filtering and pagination and sort selections for records. This is required!
	 * @return max 1000 list of exception records for a given user
	 * @throws ExceptionManagerException
	 */
	public abstract ExceptionsResponse listAllJsonExceptions(ExceptionSelection es) throws ExceptionManagerException;

	/**
	 * Lists the duplicate group that groupValue selects for one user, dataflow, stage and job.
	 */
	public abstract ExceptionsResponse listDuplicateExceptions(String username, String dataflowName,
			String stageLabel, String jobId, FilterOption groupValue) throws ExceptionManagerException;

	/** This method supports the UI. It lists the fields for a specific dataflow and stage name,
	 *  with the field name mapped to its label
	 * 
	 * @param dataflowName of stage
	 * @param stageLabel for which to get fields
	 * @return map of field name to label
	 */
	public abstract Map<String, String> listFields(String dataflowName,
			String stageLabel);

	/** This method gets the indexed fields for a given stage
	 * 
	 * @param dataflowName the name of the dataflow that the stage is configured for
	 * @param stageLabel the stage name (label)
	 * @return List of Field object containing all the indexed fields (as defined in ExceptionsFieldsMap)
	 * @throws ExceptionManagerException
	 */
	public abstract List<Field> listFieldSettings(String dataflowName,
			String stageLabel) throws ExceptionManagerException;

	/** This method is intended for internal use when trying to get all of the
	 *	available fields (required, filterable or visible).
	 * 
	 * @param dataflowName 
	 * @param stageLabel
	 * @return list of all indexed fields (after dereferencing from various drilldowns)
	 * @throws ExceptionManagerException
	 */
	public abstract List<FieldMetadata> getPortalFieldMetadata(
			String dataflowName, String stageLabel)
			throws ExceptionManagerException;

	/**
	 * Counts nested by property and then by value, for each of the given property names.
	 */
	public abstract Map<String, Map<String, AtomicLong>> getAllCounts(
			QuerySettings querySetting, String[] propertyNames);

	/**
	 * Get the next collection sequence number of the format YYYYDDDSSSNNNNNN where:<br>
	 * YYYY is the year<br>
	 * DDD is the day of the year<br>
	 * SSS is the server sequence<br>
	 * NNNNNN is 6 digit sequence
	 * 
	 * @return Configuration Number
	 */
	public abstract long getNextCollectionNumber();

	/*
	 * Set the next collection sequence number.
	 * <br>
	 * 
	 * NOTE: If the database sequence has already been initialized this method has no meaningful
	 * effect.  At initialization time, it can be used to set the starting sequence above the
	 * default of 1.  The format will be the same. EXCEPT that the NNNNNN part will be for this
	 * value instead.  Be careful to use a different server sequence SSS value for each physical
	 * server that shares this DB.
	 * 
	 * @param value the value to set it to (will preserve the YYYYDDDSSS first part)
	 */
	public abstract void resetCollectionNumber(long value);

	/** This method assigns (up to count) exceptions matching the selection parameters to be assigned
	 *  to the username passed.
	 *    
	 * @param selection sub-selection selections for records
	 * @param userToAssignTo user to be assigned to the exception records filtered
	 * @param assignSize maximum number to be assigned (e.g., number selected on UI)
	 * @throws ExceptionManagerException if any issue encountered with accessing security or updating records
	 */
	public abstract void assignExceptionRecords(ExceptionSelection selection,
			String userToAssignTo, int assignSize) throws ExceptionManagerException;

	/** This method  gets all users in the security system.  It is used to support assigning records on the UI.
	 *
	 * @return collection of all AccountInfo in the realm 
	 */
	public abstract Collection<AccountInfo> getAllUsers();

	/** This method  gets all user counts for all users in the security system.  It is used to support assigning records on the UI.
	 *
	 */
	public abstract UsersStatusCounts getAllUserCounts();

	/**This method returns a map of all valid selection category keys and the sorted values within the category. 
	 * These options can be used to build the configuration of the jobs, so that the records can be grouped 
	 * and prioritized based on specific job attributes.
	 * This supports the UI. 
	 * 
	 * @param username filter the options based on user security settings
	 * @return map of different categories with values within each category
	 */
	public abstract Map<String, List<String>> getSelectionOptions(String username);

	/** This method gets all dataflow statuses counts.  It is used to support the exception dashboard.
	 *
	 */
	public abstract DataflowsStatusCounts getAllDataflowCounts();

	/** This method gets counts for all user's dataflow statuses. It also supports the exception dashboard.
	 *
	 */
	public abstract DataflowsStatusCounts getUserDataflowCounts(String username);
	
	/** This method gets a list of dataflow jobs (their last job, by start time)
	 * 	that contain a delete action.
	 * 
	 * @return list of key fields from DataFlowStatus object of jobs having delete action
	 */
	public abstract List<DataflowJob> getJobsWithDeletableExceptions();

	/** This method gets a list of dataflow jobs (their last job, by start time)
	 * 	that contain an update action.
	 * 
	 * @return list of key fields from DataFlowStatus object of jobs having update action
	 */
	public abstract List<DataflowJob> getJobsWithUpdatableExceptions();

	/**
	 * Options used to build a trend report request.
	 */
	public abstract ExceptionTrendReportOptions getExceptionTrendReportOptions();

    /**
     * Builds the trend report data for the given settings.
     */
    public abstract ExceptionTrendReportData getExceptionTrendReportData(ExceptionTrendReportSettings trendReportSettings);

	/**
	 * Deletes trend report data for a dataflow, and for one job when jobId is given.
	 */
	public abstract void deleteExceptionTrendReportData(String dataflow,
			String jobId) throws ExceptionManagerException;
	
	/**
	 * 
	 * @param username (empty string does all)
	 * @param dataflow
	 * @param jobId
	 */
	public abstract void resetUserCounts(String username, String dataflow, String jobId);

	/**
	 * Dataflows visible to the given user.
	 */
	public abstract List<Dataflow> getDataflows(String userName);

	/**
	 * Lists exceptions with their fields formatted through templates.
	 */
	public abstract List<ExceptionRecord> listFormattedExceptions(
			QuerySettings querySettings) throws ExceptionManagerException;

	/** This method gets the filter options for a particular dataflow and stageLabel. It
	 *  contains a map of fields to the acceptable values from existing exceptions.
	 *	It will also filter out irrelevant candidate filters based on the drilldowns. But
	 *  it will not remove the irrelevant values from the included filter fields
	 * 
	 * @param dataflow dataflow for which to get the filter options
	 * @param stageLabel stage for dataflow for which to get the filter options
	 * @return map of fields to filter values
	 */
	public abstract ExceptionFilterOptions getFilterOptions(String username,
			String dataflow, String stageLabel);

	/**
	 * Clears the security override for one dataflow and stage.
	 */
	public abstract void clearSecurityOverride(String dataflow, String stageLabel);

    /**
     * Per-user performance counts.
     */
    public abstract List<UserPerformanceCounts> getUserPerformanceCounts();

    /**
     * The period type and the number of periods set the range of progress data returned.
     */
    public abstract ProgressData getProgressData(String periodType, int periods);

    public abstract List<ProgressData> getUsersProgressData(String periodType, int periods);

    public abstract List<ProgressData> getUsersProgressData(String userName, String periodType, int periods);

    public abstract List<ProgressData> getDataflowsProgressData(String periodType, int periods);

    public abstract List<ProgressData> getUserDataflowsProgressData(String userName, String periodType, int periods);

    /**
     * Deletes user performance data older than the given number of months.
     */
    public abstract void deleteUserPerformanceData(int monthsToKeep);

	/**
	 * Reports whether auditing is switched on.
	 */
	public abstract boolean getDoAuditing();

	public abstract boolean getDoTrackingProgress();

	/**
	 * Reading settings and updating them both return the resulting list.
	 */
	public abstract List<Setting> getSettings();

	public abstract List<Setting> updateSettings(List<Setting> settings);

	/**
	 * Removes exception versions in bulk.
	 */
	public abstract void deleteExceptionVersions();

}
