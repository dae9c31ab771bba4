/*
 * Stores, lists, updates, reassigns, revalidates and deletes exception records, and keeps per-user
 * counts, performance data, stage metadata and trend reports in step with those changes. Record
 * writes go through persistenceManager and versionPersistenceManager, so every saved change also
 * gets a version entry. Each write gathers per-owner count changes into a map, which is handed to
 * userCountsManager once the records are saved. Reads build selects from QuerySettings or
 * ExceptionSelection and filter by the permissions of exceptionSecurity, which exists only after
 * setProductSecurityManager has run. Records with a group column are widened to whole groups, and
 * best-of-breed rules can unapprove a group during an update.
 */
package com.g1.dcg.stage.exceptproc.service.impl;

import com.g1.cdq.util.StringUtil;
import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.exceptproc.ConditionMetadata;
import com.g1.dcg.stage.exceptproc.ExceptionMetadata;
import com.g1.dcg.stage.exceptproc.ExceptionMetadataMap;
import com.g1.dcg.stage.exceptproc.jaxb.Field;
import com.g1.dcg.stage.exceptproc.jaxb.FieldType;
import com.g1.dcg.stage.exceptproc.jaxb.SimpleFieldType;
import com.g1.dcg.stage.exceptproc.monitor.DataflowStages;
import com.g1.dcg.stage.exceptproc.monitor.ExceptionMonitorConditionResultsPersistenceManager;
import com.g1.dcg.stage.exceptproc.monitor.ExceptionTrendReportData;
import com.g1.dcg.stage.exceptproc.monitor.ExceptionTrendReportLineData;
import com.g1.dcg.stage.exceptproc.monitor.ExceptionTrendReportLineDataItem;
import com.g1.dcg.stage.exceptproc.monitor.ExceptionTrendReportMetricData;
import com.g1.dcg.stage.exceptproc.monitor.ExceptionTrendReportOptions;
import com.g1.dcg.stage.exceptproc.monitor.ExceptionTrendReportSettings;
import com.g1.dcg.stage.exceptproc.monitor.PersistentExceptionMonitorConditionResults;
import com.g1.dcg.stage.exceptproc.monitor.RevalidateAction;
import com.g1.dcg.stage.exceptproc.service.Dataflow;
import com.g1.dcg.stage.exceptproc.service.DataflowCounts;
import com.g1.dcg.stage.exceptproc.service.DataflowJob;
import com.g1.dcg.stage.exceptproc.service.DataflowsStatusCounts;
import com.g1.dcg.stage.exceptproc.service.DuplicateGroupKey;
import com.g1.dcg.stage.exceptproc.service.ExceptionFilterOptions;
import com.g1.dcg.stage.exceptproc.service.ExceptionManager;
import com.g1.dcg.stage.exceptproc.service.ExceptionManagerException;
import com.g1.dcg.stage.exceptproc.service.ExceptionRecord;
import com.g1.dcg.stage.exceptproc.service.ExceptionSecurity;
import com.g1.dcg.stage.exceptproc.service.ExceptionSecurityManager;
import com.g1.dcg.stage.exceptproc.service.ExceptionSelection;
import com.g1.dcg.stage.exceptproc.service.ExceptionVersion;
import com.g1.dcg.stage.exceptproc.service.ExceptionsResponse;
import com.g1.dcg.stage.exceptproc.service.FieldMetadata;
import com.g1.dcg.stage.exceptproc.service.FilterOption;
import com.g1.dcg.stage.exceptproc.service.PerformanceCountsManager;
import com.g1.dcg.stage.exceptproc.service.ProgressData;
import com.g1.dcg.stage.exceptproc.service.QuerySettings;
import com.g1.dcg.stage.exceptproc.service.ServiceInvokerException;
import com.g1.dcg.stage.exceptproc.service.ServiceInvokerManager;
import com.g1.dcg.stage.exceptproc.service.Setting;
import com.g1.dcg.stage.exceptproc.service.SettingsManager;
import com.g1.dcg.stage.exceptproc.service.SortField;
import com.g1.dcg.stage.exceptproc.service.StatusCounts;
import com.g1.dcg.stage.exceptproc.service.UserCountsManager;
import com.g1.dcg.stage.exceptproc.service.UserCountsValuesMap;
import com.g1.dcg.stage.exceptproc.service.UsersStatusCounts;
import com.g1.dcg.stage.exceptproc.service.repo.ExceptionNoDataView;
import com.g1.dcg.stage.exceptproc.service.repo.ExceptionPersistenceManager;
import com.g1.dcg.stage.exceptproc.service.repo.ExceptionVersionPersistenceManager;
import com.g1.dcg.stage.exceptproc.service.repo.PersistentCollectionNumberRecord;
import com.g1.dcg.stage.exceptproc.service.repo.PersistentExceptionRecord;
import com.g1.dcg.stage.exceptproc.service.repo.PersistentStageMetadata;
import com.g1.dcg.stage.exceptproc.service.repo.PersistentUserCounts;
import com.g1.dcg.stage.exceptproc.service.repo.StageMetadataKey;
import com.g1.dcg.stage.exceptproc.service.repo.StageMetadataPersistenceManager;
import com.g1.dcg.stage.exceptproc.service.repo.UserCountsKey;
import com.g1.dcg.stage.exceptproc.service.repo.UserCountsPersistenceManager;
import com.g1.dcg.stage.exceptproc.service.repo.UserPerformanceCounts;
import com.pb.spectrum.api.audit.log.LogEvent;
import com.pb.spectrum.api.persistence.AggregateResult;
import com.pb.spectrum.api.persistence.Query;
import com.pb.spectrum.api.persistence.ResultSet;
import com.pb.spectrum.api.persistence.query.AggregateSelect;
import com.pb.spectrum.api.persistence.query.Select;
import com.pb.spectrum.api.security.AccountInfo;
import com.pb.spectrum.api.security.ProductSecurityAccessDeniedException;
import com.pb.spectrum.api.security.ProductSecurityManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang.mutable.MutableInt;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

public class ExceptionManagerImpl implements ExceptionManager {

	private static final Log log = LogFactory.getLog(ExceptionManagerImpl.class);
	/**
	 * Page size for batched work. A delete batch of at least this many records, or an assignment
	 * batch of exactly this many, is taken to mean that more records may remain, and assignment
	 * batches are capped at this size.
	 */
	private static int MAXIMUM_EXCEPTIONS = 5000;
	/**
	 * Alias given to the count column in every aggregate select, and the key used to read that
	 * count back from each AggregateResult.
	 */
	private static final String COUNT = "count";
	private static final String AUDIT_TYPE = "Exception";
	/**
	 * Audit key under which the target user of a reassignment is recorded.
	 */
	private static final String AUDIT_ASSIGN_TO = "Assign To";
	
	private ExceptionPersistenceManager persistenceManager;
	private ExceptionVersionPersistenceManager versionPersistenceManager;
	private UserCountsPersistenceManager userCountsPersistenceManager;
	private ExceptionMonitorConditionResultsPersistenceManager exceptionMonitorConditionResultsPersistenceManager;
	private StageMetadataPersistenceManager stageMetadataPersistenceManager;
	private UserCountsManager userCountsManager;
	private PerformanceCountsManager performanceCountsManager;
	/**
	 * Supplies the current user's name, which is stamped on modified records and versions and
	 * compared with record owners in permission checks.
	 */
	private ExceptionSecurityManager securityManager;
	ProductSecurityManager productSecurityManager;
	/**
	 * Created in setProductSecurityManager. Every read, write and delete permission check in this
	 * class goes through it, so it must be set before any query that checks security.
	 */
	ExceptionSecurity exceptionSecurity;
	SettingsManager settingsManager;

	public void setSettingsManager(SettingsManager settingsManager) {
		this.settingsManager = settingsManager;
	}

	public void setPersistenceManager(ExceptionPersistenceManager persistenceManager) {
		this.persistenceManager = persistenceManager;
	}

	public void setVersionPersistenceManager(ExceptionVersionPersistenceManager versionPersistenceManager) {
		this.versionPersistenceManager = versionPersistenceManager;
	}

	public void setUserCountsManager(UserCountsManager userCountsManager) {
		this.userCountsManager = userCountsManager;
	}

	public void setUserCountsPersistenceManager(
			UserCountsPersistenceManager userCountsPersistenceManager) {
		this.userCountsPersistenceManager = userCountsPersistenceManager;
	}

	public void setExceptionMonitorConditionResultsPersistenceManager(
			ExceptionMonitorConditionResultsPersistenceManager exceptionMonitorConditionResultsPersistenceManager) {
		this.exceptionMonitorConditionResultsPersistenceManager = exceptionMonitorConditionResultsPersistenceManager;
	}

	public void setStageMetadataPersistenceManager(
			StageMetadataPersistenceManager stageMetadataPersistenceManager) {
		this.stageMetadataPersistenceManager = stageMetadataPersistenceManager;
	}

	public void setPerformanceCountsManager(
			PerformanceCountsManager performanceCountsManager) {
		this.performanceCountsManager = performanceCountsManager;
	}

	public void setSecurityManager(ExceptionSecurityManager securityManager) {
		this.securityManager = securityManager;
	}
	
    /**
     * Builds exceptionSecurity from the given manager and registers its security type. If this
     * setter has not run, every method that checks permissions fails on a null exceptionSecurity.
     */
    public void setProductSecurityManager(final ProductSecurityManager productSecurityManager) {
        this.productSecurityManager = productSecurityManager;
        this.exceptionSecurity = new ExceptionSecurity(productSecurityManager);
        this.exceptionSecurity.registerSecurityType();
    }

    public void initialize() {
	}
    
    /**
     * Wraps the record in a one-element list and returns the first element of the stored list,
     * which is the persisted copy with its newly generated id.
     */
    @Override
    public ExceptionRecord addException(ExceptionRecord exception) {
		return addExceptions(Collections.singletonList(exception)).get(0);
    }

	/**
	 * Audits the batch once, using the first record's dataflow and stage and the total count, then
	 * persists every record. The per-user approved and notApproved tallies collected during
	 * persistence are passed to userCountsManager. An empty list writes no audit event and adds an
	 * empty count map.
	 */
	@Override
	public List<ExceptionRecord> addExceptions(List<ExceptionRecord> exceptions) {
		Map<UserCountsKey, Map<String,Long>> userCounts = new HashMap<>();
		
		long count = exceptions.size();
		List<ExceptionRecord> exceptionRecords = null;
		if (count > 0) {
			LogEvent logEvent = new LogEvent(null, AUDIT_TYPE, "Create");
			ExceptionRecord exceptionRecord = exceptions.get(0);
			ExceptionMetadata exceptionMetadata = exceptionRecord.getMetadata();
			logEvent.additionalData(normaliseCamelCaseString("dataflowName"), exceptionMetadata.getDataflowName());
			logEvent.additionalData(normaliseCamelCaseString("stageLabel"), exceptionMetadata.getStageLabel());
			logEvent.additionalData("Record Count", String.valueOf(count));
			audit(logEvent);
		}
		// The count map is filled only while persisting, so it must be applied after this call and
		// not before.
		exceptionRecords = performAddExceptions(exceptions, userCounts);
		userCountsManager.addUserCounts(userCounts);
		log.info(count + " Exceptions added. ");
		return exceptionRecords;
	}

	/**
	 * Delete the exceptions selected by the query settings, in batches
	 * 
	 * @param querySettings
	 * @return the number of deleted exceptions
	 */
	@Override
	public long deleteExceptions(QuerySettings querySettings) throws ExceptionManagerException {
		LogEvent logEvent = newQueryLogEvent(null, AUDIT_TYPE, "Delete", querySettings.getQueryFields()); 
		audit(logEvent);
		
		// One count map is shared by every recursive delete batch and applied once after the last
		// batch, so user counts change a single time for the whole delete.
		UserCountsValuesMap users = new UserCountsValuesMap();
		long numDeleted = deleteExceptions(querySettings, 0, users);		
		userCountsManager.resetUserCounts(users);

		return numDeleted;
	}

	/**
	 * Removes each record and its version history by id, and records a count change for the owner
	 * of every record that is not a group non-exception. Returns the size of the list; callers add
	 * it to their own totals.
	 */
	@Transactional
	private long performDeleteExceptions(List<ExceptionRecord> exceptionRecords, long numDeleted, UserCountsValuesMap users, boolean assumeNotApproved) {
		int count = exceptionRecords.size();
		for (ExceptionRecord exceptionRecord : exceptionRecords) {
			persistenceManager.remove(exceptionRecord.getId());
			versionPersistenceManager.remove(exceptionRecord.getId());
			numDeleted++;
			ExceptionMetadata exceptionMetadata = exceptionRecord.getMetadata();
			// With assumeNotApproved set, each record is counted as not approved whatever its
			// stored flag, so the change lands on the notApproved counter.
			boolean approved = (assumeNotApproved ? false : exceptionMetadata.getApproved());
			// Group non-exceptions are never tallied in user counts, so deleting one leaves the
			// counts untouched.
			if (!exceptionMetadata.isGroupNonException()) {
				// Passes the approval state in the last two flags, the same layout the
				// reassignment code uses for a record's previous owner.
				users.addGroupValuesKey(new UserCountsKey(exceptionMetadata.getUsername(), exceptionMetadata.getDataflowName(), exceptionMetadata.getStageLabel(), exceptionMetadata.getJobId()), false, false,
						approved, !approved);
			}
		}
		log.debug("performDeleteExceptions count:      " + count);
		return count;
	}
	
	/**
	 * Deletes the given records with their stored approval state, then applies the resulting user
	 * count changes. No audit event is written on this path.
	 */
	@Override
	public long deleteExceptions(List<ExceptionRecord> exceptionRecords) {
		return deleteExceptions(exceptionRecords, false);
	}

	/**
	 * Shared by the public list delete and by revalidation. Revalidation passes true, because
	 * records it deletes are charged to the notApproved counter.
	 */
	private long deleteExceptions(List<ExceptionRecord> exceptionRecords, boolean assumeNotApproved) {
		UserCountsValuesMap users = new UserCountsValuesMap();
		long numDeleted = performDeleteExceptions(exceptionRecords, 0, users, assumeNotApproved);		
		
		userCountsManager.resetUserCounts(users);

		return numDeleted;
	}

	/**
	 * Deletes one page of matching records, then repeats the query while each page was full, since
	 * deleted records no longer match. For example, pages of 5000 and then 1200 give 5000 on the
	 * first call, then 6200 from the recursive call.
	 */
	private long deleteExceptions(QuerySettings querySettings, long numDeleted, UserCountsValuesMap users) throws ExceptionManagerException {
		// includeData false selects the no-data view, so only ids and metadata are loaded for
		// deletion. Security checks apply to the query.
		long count = performDeleteExceptions(listExceptions(querySettings, false, true), numDeleted, users, false);
		numDeleted += count;
		if (count >= MAXIMUM_EXCEPTIONS) {
			numDeleted = deleteExceptions(querySettings, numDeleted, users);
		}
		log.debug("performDeleteExceptions numDeleted: " + numDeleted);
		return numDeleted;
	}
	
	/**
	 * Audits only the dataflow and job values that are not blank, then deletes through
	 * doDeleteJobExceptions.
	 */
	@Override
	public void deleteJobExceptions(String dataflowName, String jobId, boolean excludeReportData) {
		LogEvent logEvent = new LogEvent(null, AUDIT_TYPE, "Delete");
		if (!StringUtil.isBlank(dataflowName)) {
			logEvent.additionalData(normaliseCamelCaseString("dataflowName"), dataflowName);
		}
		if (!StringUtil.isBlank(jobId)) {
			logEvent.additionalData(normaliseCamelCaseString("jobId"), jobId);
		}
		audit(logEvent);
		doDeleteJobExceptions(dataflowName, jobId, excludeReportData);
	}

	/**
	 * Loads the user count rows for the dataflow and job to find which stages are involved, and
	 * checks delete permission per stage before anything is removed.
	 */
	private void doDeleteJobExceptions(String dataflowName, String jobId, boolean excludeReportData) {
		List<PersistentUserCounts> userCountsList = persistenceManager.getDataflowUserCounts(dataflowName, jobId, userCountsPersistenceManager);
		
		// With a job id, every stage row must pass checkDelete. The first denial propagates out
		// before removeJobExceptions runs, so nothing in the job is deleted.
		if (!StringUtil.isBlank(jobId)) {
			for (PersistentUserCounts userCounts : userCountsList) {
				exceptionSecurity.checkDelete(userCounts.dataflowName, userCounts.stageLabel);
			}
			persistenceManager.removeJobExceptions(dataflowName, jobId, userCountsPersistenceManager, excludeReportData);
		} else {
			// Without a job id, a job is deleted only if every one of its stage rows passes. For
			// example, if job 1 has stage A allowed and stage B denied, job 1 is excluded, while
			// job 2 with only stage A allowed is deleted.
			Set<String> jobIds = new HashSet<>();
			Set<String> excludedJobs = new HashSet<>();
			ProductSecurityAccessDeniedException caughtException = null;
			for (PersistentUserCounts userCounts : userCountsList) {
				if (!excludedJobs.contains(userCounts.jobId)) {
					try {
						exceptionSecurity.checkDelete(userCounts.dataflowName, userCounts.stageLabel);
						jobIds.add(userCounts.jobId);
					} catch (ProductSecurityAccessDeniedException e) {
						// Once a job is excluded, later rows for it are skipped and any earlier
						// approval is withdrawn by the remove on the next line.
						excludedJobs.add(userCounts.jobId);
						caughtException = e;
						jobIds.remove(userCounts.jobId);
					}
				}
			}
			// The denial is rethrown only when no job at all can be deleted. If any job passes,
			// the denied jobs are skipped silently.
			if (jobIds.size() == 0 && caughtException != null) {
				throw caughtException;
			}
			for (String job : jobIds) {
				persistenceManager.removeJobExceptions(dataflowName, job, userCountsPersistenceManager,
						excludeReportData);
			}
		}
	}
	
	/**
	 * Saves one record with the hidden-field merge and read-only check, but without JSON parsing,
	 * group expansion or revalidation.
	 */
	@Override
	public void updateException(ExceptionRecord exception, boolean majorVersion) throws ExceptionManagerException {
		doUpdateExceptions(Collections.singletonList(exception), majorVersion);
	}

	/**
	 * Update as a major version without merging hidden fields or checking read only fields
	 * 
	 * @param exception
	 */
	@Override
	public void overwriteMatchedException(ExceptionRecord exception) throws ExceptionManagerException {
		// The false flag skips both mergeHiddenAndCheckReadOnly and, for records without an id,
		// the copy path in performUpdateExceptions.
		doUpdateExceptions(Collections.singletonList(exception), true, false);
	}

	/**
	 * Parse any JSON model changes before updating a group of duplicates
	 * 
	 * @param exceptions
	 * @throws ExceptionManagerException
	 */
	@Override
	public void updateDuplicateExceptions(List<ExceptionRecord> exceptions) throws ExceptionManagerException {
		updateJsonExceptions(exceptions, true);
	}

	/**
	 * Parse any JSON model changes before updating
	 * 
	 * @param exceptions
	 * @throws ExceptionManagerException
	 */
	@Override
	public void updateExceptions(List<ExceptionRecord> exceptions) throws ExceptionManagerException {
		updateJsonExceptions(exceptions, false);
	}
	
	/**
	 * Parses each record's JSON changes into its data, then either sends the batch through the
	 * stage's revalidation service, when the stage has a RevalidateAction, or saves it directly as
	 * a minor version.
	 */
	private void updateJsonExceptions(List<ExceptionRecord> exceptions, boolean savingDuplicates) throws ExceptionManagerException {
		List<ExceptionRecord> exceptionRecords = new ArrayList<>();
		for (ExceptionRecord exceptionRecord : exceptions) {
			JsonExceptionUtils.parseAndUpdateJsonData(exceptionRecord);
			exceptionRecords.add(exceptionRecord);
		}
		// The list must not be empty. Dataflow and stage are taken from the first record and
		// applied to the whole batch.
		ExceptionMetadata exceptionMetadata = exceptionRecords.get(0).getMetadata();
		String dataflowName = exceptionMetadata.getDataflowName();
		String stageLabel = exceptionMetadata.getStageLabel();

		RevalidateAction revalidateAction = getRevalidationAction(dataflowName, stageLabel);
		
		if (revalidateAction != null) {
			reValidateExceptionsService(exceptionRecords, savingDuplicates, revalidateAction);
		} else {
			updateExceptions(exceptionRecords, false, savingDuplicates);
		}
	}
	
	/**
	 * The group is invalid when collection '0' has any best of breed record or any other
	 * collection does not have exactly one best of breed record
	 * 
	 * @param exceptions
	 * @return true if the group is invalid
	 */
	private boolean isInvalidGroupForBestOfBreed(List<ExceptionRecord> exceptions) throws ExceptionManagerException {
		Map<String, Integer> bestOfBreedCounts = new HashMap<>();
		if (exceptions.size() > 0) {
			
			ExceptionMetadata exceptionMetadata = exceptions.get(0).getMetadata();
			getStageMetadata(exceptionMetadata.getDataflowName(),  exceptionMetadata.getStageLabel());

			// Defaults to CollectionNumber. If the field settings contain CollectionNumber or
			// CandidateGroup, the last one of those in the list becomes the field used to split
			// the group into collections.
			String collectionFieldName = "CollectionNumber";
			for (Field field : listFieldSettings(exceptionMetadata.getDataflowName(),  exceptionMetadata.getStageLabel())) {
				switch (field.getName()) {
				case "CollectionNumber":
				case "CandidateGroup":
					collectionFieldName = field.getName();
					break;
				default:
					break;
				}
			}
			for (ExceptionRecord record : exceptions) {
				String collection = (String) record.getData().get(collectionFieldName);
				// The count is stored even when it stays zero, so every collection seen appears in
				// the map and is checked below.
				Integer count = bestOfBreedCounts.get(collection);
				if (count == null) {
					count = 0;
				}
				if ("bestOfBreed".equals(record.getMetadata().getRecordtype())) {
					count++;
				}
				bestOfBreedCounts.put(collection, count);
			}
		}
		
		// For example, collection "0" with no bestOfBreed record and collection "1" with one is
		// valid. Collection "2" with two bestOfBreed records, or collection "0" with one, makes
		// the group invalid.
		for (String collection : bestOfBreedCounts.keySet()) {
			if ("0".equals(collection)) {
				if (bestOfBreedCounts.get(collection) > 0) {
					return true;
				}
			} else {
				if (bestOfBreedCounts.get(collection) != 1) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns null when the stage has no stored metadata or no action, which makes
	 * updateJsonExceptions save directly instead of revalidating.
	 */
	private RevalidateAction getRevalidationAction(String dataflowName, String stageLabel) throws ExceptionManagerException {
		RevalidateAction revalidateAction = null;
		
		StageMetadataKey stageMetadataKey = new StageMetadataKey(dataflowName, stageLabel);
		PersistentStageMetadata stageMetadata = stageMetadataPersistenceManager.get(stageMetadataKey);
		if (stageMetadata != null) {
			revalidateAction = stageMetadata.revalidateAction;
		}
		return revalidateAction;
	}
	
	/**
	 * Audits the batch, and when the first record has a group column, applies best-of-breed and
	 * group rules before saving. The group column, the audit details and the approval state used
	 * for the best-of-breed check all come from the first record.
	 */
	private void updateExceptions(List<ExceptionRecord> exceptions, boolean majorVersion, boolean savingDuplicates) throws ExceptionManagerException {
		long count = exceptions.size();
		String groupColumn = null;
		boolean isGroup = false;
		ExceptionMetadata exceptionMetadata = null;
		if (count > 0) {
			LogEvent logEvent = new LogEvent(null, AUDIT_TYPE, "Update");
			ExceptionRecord exceptionRecord = exceptions.get(0);
			exceptionMetadata = exceptionRecord.getMetadata();
			logEvent.additionalData(normaliseCamelCaseString("dataflowName"), exceptionMetadata.getDataflowName());
			logEvent.additionalData(normaliseCamelCaseString("stageLabel"), exceptionMetadata.getStageLabel());
			logEvent.additionalData("Record Count", String.valueOf(count));
			groupColumn = exceptionMetadata.getGroupColumn();
			if (!StringUtil.isBlank(groupColumn)) {
				isGroup = true;
				logEvent.additionalData(groupColumn, String.valueOf(exceptionRecord.getData().get(groupColumn)));
			}
			audit(logEvent);
		}
		
		List<ExceptionRecord> bestOfBreedToBeDeleted = new ArrayList<>();
		if (isGroup) {
			// On this path the best-of-breed check runs only when the first record is approved and
			// the stage has a CollectionRecordType field. Records marked toBeRemoved are collected
			// in either case.
			boolean needToCheckIsValidBoBGroup = doPreUpdateBestOfBreedChecks(exceptions, exceptionMetadata, bestOfBreedToBeDeleted, false);
			// When saving duplicates without a best-of-breed check, only the records passed in are
			// saved. Otherwise the stored members of each group are pulled in and the list is
			// sorted by group value.
			if (!savingDuplicates || needToCheckIsValidBoBGroup) {
				addGroupedExceptions(exceptions, groupColumn);
			}
			doBestOfBreedPreUpdates(exceptions, bestOfBreedToBeDeleted, needToCheckIsValidBoBGroup);
		}
		doUpdateExceptions(exceptions, majorVersion);
	}
	
	/**
	 * Returns true when the check is forced or the given metadata is approved, and the stage's
	 * field settings include CollectionRecordType. Fills bestOfBreedToBeDeleted with every record
	 * whose record type is toBeRemoved.
	 */
	private boolean doPreUpdateBestOfBreedChecks(List<ExceptionRecord> exceptions, ExceptionMetadata exceptionMetadata, List<ExceptionRecord> bestOfBreedToBeDeleted,
			boolean alsoCheckNotApproved) throws ExceptionManagerException {
		boolean needToCheckIsValidBoBGroup = false;
		if (alsoCheckNotApproved || exceptionMetadata.getApproved()) {
			for (Field field : listFieldSettings(exceptionMetadata.getDataflowName(),  exceptionMetadata.getStageLabel())) {
				if ("CollectionRecordType".equals(field.getName())) {
					needToCheckIsValidBoBGroup = true;
					break;
				}
			}
		}
		for (ExceptionRecord exceptionRecord : exceptions) {
			if ("toBeRemoved".equals(exceptionRecord.getMetadata().getRecordtype())) {
				bestOfBreedToBeDeleted.add(exceptionRecord);
			}
		}
		return needToCheckIsValidBoBGroup;
	}

	/**
	 * Deletes the toBeRemoved records and drops them from the list before the validity check, so
	 * they neither count towards a collection nor get saved again.
	 */
	private void doBestOfBreedPreUpdates(List<ExceptionRecord> exceptions, List<ExceptionRecord> bestOfBreedToBeDeleted, boolean needToCheckIsValidBoBGroup)
			throws ExceptionManagerException {
		if (bestOfBreedToBeDeleted.size() > 0) {
			deleteExceptions(bestOfBreedToBeDeleted);
			exceptions.removeAll(bestOfBreedToBeDeleted);
		}

		// An invalid group is still saved, but with every record unapproved, so none of them
		// resolve.
		if (needToCheckIsValidBoBGroup && isInvalidGroupForBestOfBreed(exceptions)) {
			for (ExceptionRecord exceptionRecord : exceptions) {
				exceptionRecord.getMetadata().setApproved(false);
			}
		}
	}
	
	private void doUpdateExceptions(List<ExceptionRecord> exceptions, boolean majorVersion) throws ExceptionManagerException {
		doUpdateExceptions(exceptions, majorVersion, true);
	}
	
	/**
	 * Loads stage metadata once from the first record's dataflow and stage and uses it for the
	 * whole list, so a list must not mix stages. An empty list passes null metadata and saves
	 * nothing.
	 */
	private void doUpdateExceptions(List<ExceptionRecord> exceptions, boolean majorVersion, boolean checkHiddenAndReadOnly) throws ExceptionManagerException {
		PersistentStageMetadata stageMetadata = null;
		if (exceptions.size() > 0) {
			ExceptionMetadata exceptionMetadata = exceptions.get(0).getMetadata();
			stageMetadata = getStageMetadata(exceptionMetadata);
		}
		doUpdateExceptions(exceptions, majorVersion, stageMetadata, checkHiddenAndReadOnly);
	}
	
	private void doUpdateExceptions(List<ExceptionRecord> exceptions, boolean majorVersion, PersistentStageMetadata stageMetadata) throws ExceptionManagerException {
		doUpdateExceptions(exceptions, majorVersion, stageMetadata, true);
	}
	
	/**
	 * Collects owner count changes while saving, then applies them in one resetUserCounts call
	 * after the whole batch is stored.
	 */
	private void doUpdateExceptions(List<ExceptionRecord> exceptions, boolean majorVersion, PersistentStageMetadata stageMetadata, 
			boolean checkHiddenAndReadOnly) throws ExceptionManagerException {
		UserCountsValuesMap users = new UserCountsValuesMap();
		performUpdateExceptions(exceptions, users, majorVersion, stageMetadata, checkHiddenAndReadOnly);
		userCountsManager.resetUserCounts(users);
	}
	
	/**
	 * Throws when a read-only field's new value differs from its stored one, including when it is
	 * cleared. The only allowed change is CollectionRecordType set to BestOfBreed. A null stored
	 * record or a null field list skips the check.
	 */
	private void checkUpdateForReadOnly(ExceptionRecord oldExceptionRecord, ExceptionRecord newExceptionRecord, List<String> readOnlyFields)
			throws ExceptionManagerException {
		if (oldExceptionRecord != null && readOnlyFields != null) {
			for (String readOnlyField : readOnlyFields) {
				Object oldValue = oldExceptionRecord.getData().get(readOnlyField);
				Object newValue = newExceptionRecord.getData().get(readOnlyField);
				// For example, a stored "A" changed to "BestOfBreed" in CollectionRecordType
				// passes, while a stored "A" changed to null in any read-only field throws.
				if (((newValue != null) && !newValue.equals(oldValue)) || (newValue == null && oldValue != null)) {
					if (!"CollectionRecordType".equals(readOnlyField) || !"BestOfBreed".equals(newValue)) {
						throw new ExceptionManagerException("Read only field: " + readOnlyField + " has been updated");
					}
				}
			}
		}
	}

	/**
	 * Loads the stored copy by id, restores hidden fields from it and checks read-only fields,
	 * returning the stored copy.
	 */
	private ExceptionRecord getOldVersionAndMergeHiddenAndCheckReadOnly(ExceptionRecord exception, PersistentStageMetadata stageMetadata) throws ExceptionManagerException {
		ExceptionRecord oldExceptionRecord = persistenceManager.getExceptionRecord(exception.getId());
		mergeHiddenAndCheckReadOnly(oldExceptionRecord, exception, stageMetadata);
		return oldExceptionRecord;
	}
	
	/**
	 * Hidden fields are merged before the read-only check. A hidden field that is also read-only
	 * therefore gets the stored value back before the comparison and cannot trip it.
	 */
	private void mergeHiddenAndCheckReadOnly(ExceptionRecord oldExceptionRecord, ExceptionRecord exception, PersistentStageMetadata stageMetadata) throws ExceptionManagerException {
		mergeHiddenFields(exception, oldExceptionRecord, getNonNullHiddenColumns(stageMetadata));
		checkUpdateForReadOnly(oldExceptionRecord, exception, getNonNullReadOnlyFields(stageMetadata));
	}
	
	/**
	 * Saves each record and tracks two kinds of change for records that are not group
	 * non-exceptions: approval flips for performance data and owner or approval moves for user
	 * counts. A stored record that has vanished aborts the batch.
	 */
	@Transactional
	private void performUpdateExceptions(List<ExceptionRecord> exceptions, UserCountsValuesMap users, boolean majorVersion, 
			PersistentStageMetadata stageMetadata, boolean checkHiddenAndReadOnly) throws ExceptionManagerException {
		if (exceptions.size() > 0) {
			Map<UserCountsKey, Long> incrementalCounts = new HashMap<>(); 
			ExceptionRecord oldExceptionRecord;
			
			for (ExceptionRecord exception : exceptions) {
				String id = exception.getId();
				// A record without an id is a copy. Its source is loaded by copiedFromId for the
				// merge, and it is saved under a fresh UUID. With the checks off, such a record is
				// not saved, and copies never change user counts.
				if (StringUtils.isEmpty(id)) {
					oldExceptionRecord = persistenceManager.getExceptionRecord(exception.getMetadata().getCopiedFromId());
					if (checkHiddenAndReadOnly) {
						exception.setId(UUID.randomUUID().toString());
						mergeHiddenAndCheckReadOnly(oldExceptionRecord, exception, stageMetadata);
						performUpdateException(exception, majorVersion, false);
					}
				} else {
					oldExceptionRecord = persistenceManager.getExceptionRecord(exception.getId());
					// The record must still be stored. The message tells the caller it has been
					// removed since it was read.
					if (oldExceptionRecord == null) {
						throw new ExceptionManagerException("Exception is no longer in the Repository");
					}
					if (checkHiddenAndReadOnly) {
						mergeHiddenAndCheckReadOnly(oldExceptionRecord, exception, stageMetadata);
					}
					ExceptionMetadata oldMetadata = oldExceptionRecord.getMetadata();
					ExceptionMetadata exceptionMetadata = exception.getMetadata();
					String oldUsername = oldMetadata.getUsername();
					String newUsername = exceptionMetadata.getUsername();
					// Approval and owner are captured from both versions before saving, so the
					// count changes below compare the stored state with the new state.
					boolean wasApproved = oldMetadata.getApproved();
					boolean isApproved = exceptionMetadata.getApproved();
					performUpdateException(exception, majorVersion, false);
		
					if (!exceptionMetadata.isGroupNonException()) {
						// A flip to approved adds 1 and a flip back subtracts 1, always charged to
						// the previous owner.
						if (wasApproved != isApproved) {
							updateUserPerformanceIncrements(incrementalCounts, oldUsername, exceptionMetadata.getDataflowName(), exceptionMetadata.getStageLabel(), exceptionMetadata.getJobId(), isApproved ? 1L : -1L);
						}
						// On an owner change, the old owner loses the record in its old approval
						// state and the new owner gains it in its new state.
						if (!oldUsername.equals(newUsername)) {
							users.addGroupValuesKey(new UserCountsKey(oldUsername, exceptionMetadata.getDataflowName(), exceptionMetadata.getStageLabel(), exceptionMetadata.getJobId()), false, false,  
									wasApproved, !wasApproved);
							users.addGroupValuesKey(new UserCountsKey(newUsername, exceptionMetadata.getDataflowName(), exceptionMetadata.getStageLabel(), exceptionMetadata.getJobId()), isApproved, !isApproved,
									false, false);
						} else if (wasApproved != isApproved) {
							users.addGroupValuesKey(new UserCountsKey(oldUsername, exceptionMetadata.getDataflowName(), exceptionMetadata.getStageLabel(), exceptionMetadata.getJobId()), isApproved, !isApproved, 
									!isApproved, isApproved);
						}
					}
					
				}
			}

			// Performance data is written once per user, dataflow, stage and job key, with the net
			// change, after all records are saved.
			for (UserCountsKey userCountsKey : incrementalCounts.keySet()) {
				savePerformanceData(userCountsKey.username, userCountsKey.dataflowName, userCountsKey.stageLabel, userCountsKey.jobId, incrementalCounts.get(userCountsKey), true);
			}
		}
	}
	
	/**
	 * Sums changes per key. For example, one record approved (+1) and another unapproved (-1) for
	 * the same key leave a net 0.
	 */
	private void updateUserPerformanceIncrements(Map<UserCountsKey, Long> incrementalCounts, String username, String dataflowName, String stageLabel, String jobId, long count) {
		UserCountsKey userCountsKey = new UserCountsKey(username, dataflowName, stageLabel, jobId);
		if (incrementalCounts.keySet().contains(userCountsKey)) {
			count += incrementalCounts.get(userCountsKey);
		}
		incrementalCounts.put(userCountsKey, count);
	}
	
	/**
	 * Copies each hidden field's stored value and data type back into the incoming record, so a
	 * client that never received hidden fields cannot blank them. Hidden fields the stored record
	 * has no type for are left as they are.
	 */
	private void mergeHiddenFields(ExceptionRecord exceptionRecord, ExceptionRecord originalException, List<String> hiddenFields) {
		if (hiddenFields.size() > 0) {
			Map<String, Object> exceptionData = exceptionRecord.getData();
			Map<String, String> exceptionDataTypes = exceptionRecord.getMetadata().getDataTypes();
			
			Map<String, Object> originalData = originalException.getData();
			Map<String, String> originalDataTypes = originalException.getMetadata().getDataTypes();
			for (String field : hiddenFields) {
				if (originalDataTypes.containsKey(field)) {
					exceptionData.put(field, originalData.get(field));
					exceptionDataTypes.put(field, originalDataTypes.get(field));
				}
			}
		}
	}

	/**
	 * Stamps the modification time and user, derives the status from approval ("resolved" when
	 * approved, else "edited"), then saves the record and a new version. With onlyMetadataChange,
	 * the version carries no data.
	 */
	private void performUpdateException(ExceptionRecord exception, boolean majorVersion, boolean onlyMetadataChange) {
		ExceptionMetadata metadata = exception.getMetadata();
		metadata.setLastModified(new Date());
		metadata.setLastModifiedBy(getUserName());
		metadata.setStatus(metadata.getApproved() ? "resolved" : "edited");
		persistenceManager.persist(exception).getExceptionRecord();
		versionPersistenceManager.persist(exception.getId(), getNewExceptionVersion(exception, majorVersion, onlyMetadataChange), metadata);
	}

	@Override
	public ExceptionRecord findException(String id) {
		return persistenceManager.getExceptionRecord(id);
	}

	/**
	 * Pages through all records without filters, excluding hidden fields and writing a Read audit
	 * event.
	 */
	@Override
	public List<ExceptionRecord> listExceptions(long startsWith, long size) throws ExceptionManagerException {
		return listExceptions(buildAllQuerySettings(startsWith, size), true);
	}

	@Override
	public List<ExceptionRecord> listExceptions(long startsWith, long size, boolean excludeHidden) throws ExceptionManagerException {
		return listExceptions(buildAllQuerySettings(startsWith, size), excludeHidden);
	}

	@Override
	public List<ExceptionRecord> listExceptions(QuerySettings querySettings) {
		return listExceptions(querySettings, true);
	}

	/**
	 * Writes a Read audit event carrying each query field, then lists with security checks and
	 * full data.
	 */
	@Override
	public List<ExceptionRecord> listExceptions(QuerySettings querySettings, boolean excludeHidden) {
		LogEvent logEvent = newQueryLogEvent(null, AUDIT_TYPE, "Read", querySettings.getQueryFields()); 
		audit(logEvent);
		return doListExceptions(querySettings, excludeHidden);
	}
	
	/**
	 * Lists without writing an audit event. Used internally by group expansion and by the
	 * latest-record lookup.
	 */
	private List<ExceptionRecord> doListExceptions(QuerySettings querySettings, boolean excludeHidden) {
		return listExceptions(querySettings, true, excludeHidden);
	}

	/**
	 * Formatted with string representation for unsupported datatypes
	 * 
	 * @param querySettings
	 * @return the formatted exceptions
	 * @throws ExceptionManagerException
	 */
	@Override
	public List<ExceptionRecord> listFormattedExceptions(QuerySettings querySettings) throws ExceptionManagerException {
		// Loads full data, keeps hidden fields and formats unsupported data types as strings.
		return listExceptions(querySettings, true, true, false, true);
	}

	private List<ExceptionRecord> listExceptions(QuerySettings querySettings, boolean includeData, boolean excludeHidden) {
		return listExceptions(querySettings, true, includeData, excludeHidden, false);
	}
	
	/**
	 * includeData false reads the no-data view, which skips hidden-field removal, group expansion
	 * and formatting. checkSecurity is passed into the query builder.
	 */
	private List<ExceptionRecord> listExceptions(QuerySettings querySettings, boolean checkSecurity,
			boolean includeData, boolean excludeHidden, boolean formatUnsupported) {
		
		if (includeData) {
			return filterExceptions(persistenceManager.iteratePersistentExceptionRecords(buildSelect(querySettings, checkSecurity)), querySettings, excludeHidden, formatUnsupported);
		} else {
			return convertFromExceptionNoDataView(persistenceManager.iteratePersistentExceptionRecords(buildSelectNoData(querySettings, checkSecurity)));
		}
	}

	/**
	 * List the duplicates in the group selected by the group value filter
	 * 
	 * @param groupValue
	 * @return the duplicate exceptions
	 * @throws ExceptionManagerException
	 */
	@Override
	public ExceptionsResponse listDuplicateExceptions(String username, String dataflow, String stageLabel, String jobId, FilterOption groupValue) throws ExceptionManagerException {
		
		// Stage metadata supplies the hidden columns, which are left out of the returned
		// duplicates.
		PersistentStageMetadata stageMetadata = getStageMetadata(dataflow, stageLabel);
		List<ExceptionRecord> exceptionRecords = getListDuplicateExceptions(username, dataflow, stageLabel, jobId, groupValue, stageMetadata);
		
		return convertToExceptionsResponse(exceptionRecords);
	}

	private List<ExceptionRecord> getListDuplicateExceptions(String username, String dataflow, String stageLabel,
			String jobId, FilterOption groupValue, PersistentStageMetadata stageMetadata) throws ExceptionManagerException {
		return persistenceManager.getDuplicateExceptions(username, dataflow, stageLabel, jobId, groupValue, getNonNullHiddenColumns(stageMetadata));
	}

	/**
	 * Unwraps each no-data view row into an ExceptionRecord. The query is closed in the finally
	 * block even when iteration fails.
	 */
	private List<ExceptionRecord> convertFromExceptionNoDataView(Query query) {
		List<ExceptionRecord> exceptionRecords = new ArrayList<>();
		try {
    		for (Object object : query.execute()) {
    			ExceptionNoDataView noDataView = (ExceptionNoDataView) object;
    			ExceptionRecord exceptionRecord = noDataView.getExceptionRecord();
    			exceptionRecords.add(exceptionRecord);
    		}
		} finally {
			query.close();
		}
		return exceptionRecords;
	}
	
	/**
	 * Sends edited records to the stage's revalidation service and applies each reply. Ungrouped
	 * records go one per call; grouped records go one call per group value. An empty reply deletes
	 * the records sent.
	 */
	private List<ExceptionRecord> reValidateExceptionsService(List<ExceptionRecord> exceptions, boolean savingDuplicates, RevalidateAction revalidateAction) throws ExceptionManagerException {
		List<ExceptionRecord> updatedExceptions = new ArrayList<>();
		
		if (exceptions.size() == 0) {
			return updatedExceptions;
		}

		LogEvent logEvent = new LogEvent(null, AUDIT_TYPE, "Update");
		ExceptionRecord firstException = exceptions.get(0);
		ExceptionMetadata exceptionMetadata = firstException.getMetadata();
		String dataflowName = exceptionMetadata.getDataflowName();
		String stageLabel = exceptionMetadata.getStageLabel();
		String username = exceptionMetadata.getUsername();
		String jobId = exceptionMetadata.getJobId();

		PersistentStageMetadata stageMetadata = getStageMetadata(dataflowName, stageLabel);
		
		long count = exceptions.size();
		logEvent.additionalData(normaliseCamelCaseString("dataflowName"), dataflowName);
		logEvent.additionalData(normaliseCamelCaseString("stageLabel"), stageLabel);
		logEvent.additionalData("Record Count", String.valueOf(count));
		String groupColumn = exceptionMetadata.getGroupColumn();
		boolean isGroup = !StringUtil.isBlank(groupColumn);
		if (isGroup) {
	        logEvent.additionalData(groupColumn, String.valueOf(firstException.getData().get(groupColumn)));
		}
		audit(logEvent);

		Map<String, List<ExceptionRecord>> exceptionsMap = null;
		Map<String, List<DataMap>> dataMapsMap = null;
		String serviceName = revalidateAction.serviceName;

		if (isGroup) {
			exceptionsMap = new HashMap<>();
			dataMapsMap = new HashMap<>();
			List<ExceptionRecord> bestOfBreedToBeDeleted = new ArrayList<>();
			// Revalidation forces the best-of-breed check whatever the first record's approval
			// state, and always pulls in the rest of each group.
			boolean needToCheckIsValidBoBGroup = doPreUpdateBestOfBreedChecks(exceptions, exceptionMetadata, bestOfBreedToBeDeleted, true);
			addGroupedExceptions(exceptions, groupColumn);
			doBestOfBreedPreUpdates(exceptions, bestOfBreedToBeDeleted, needToCheckIsValidBoBGroup);
			// An invalid best-of-breed group is saved unapproved and not sent to the service at
			// all.
			if (needToCheckIsValidBoBGroup && isInvalidGroupForBestOfBreed(exceptions)) {
				doUpdateExceptions(exceptions, false);
				return null;
			}
		}
		String currentGroupValue = null;
		for (ExceptionRecord exception : exceptions) {
			// Hidden fields are restored and read-only fields checked against the stored copy
			// before any data is sent to the service.
			getOldVersionAndMergeHiddenAndCheckReadOnly(exception, stageMetadata);
			if (isGroup) {
				try {
					String groupValue = String.valueOf(exception.getData().get(groupColumn));
					// addGroupedExceptions sorted the list by group value, so each group forms one
					// run. A new value starts fresh lists, and the same value keeps adding to the
					// current lists.
					if (!groupValue.equals(currentGroupValue)) {
						exceptionsMap.put(groupValue, new ArrayList<>());
						dataMapsMap.put(groupValue, new ArrayList<>());
						currentGroupValue = groupValue;
					}
					DataMap dataMap = ServiceInvokerManager.createDataMap();
					mapFields(dataMap, exception);
					ExceptionMetadata revalidationMetadata = new ExceptionMetadata();
					revalidationMetadata.setRevalidateAction(revalidateAction);
					revalidationMetadata.setUsername(username);
					// The service sees the revalidate action and, for grouped records, the first
					// record's owner through this metadata entry.
					dataMap.put("ExceptionMetadata", revalidationMetadata);
					List<DataMap> dataMaps = dataMapsMap.get(groupValue);
					dataMaps.add(dataMap);
					List<ExceptionRecord> exceptionRecords = exceptionsMap.get(groupValue);
					exceptionRecords.add(exception);
				} catch (ServiceInvokerException e) {
					String exceptionMessage = e.getMessage();
					String message = StringUtil.isBlank(exceptionMessage) ? "Exception invoking service: " + serviceName : exceptionMessage;
					throw new ExceptionManagerException(message, e);
				}
			} else {
				List<DataMap> currentDataMapList = new ArrayList<>();
				try {
					DataMap dataMap = ServiceInvokerManager.createDataMap();
					mapFields(dataMap, exception);
					ExceptionMetadata revalidationMetadata = new ExceptionMetadata();
					revalidationMetadata.setRevalidateAction(revalidateAction);
					dataMap.put("ExceptionMetadata", revalidationMetadata);
					currentDataMapList.add(dataMap);
					// Each ungrouped record is sent alone. The first returned map is applied to it
					// as data and approval.
					List<DataMap> returnData = ServiceInvokerManager.invokeService(serviceName, currentDataMapList);
					if (returnData.size() > 0) {
						DataMap returnedDataMap = returnData.get(0);
						updateRevalidation(exception, returnedDataMap);
					} else {
						// An empty reply deletes the record as not approved and saves a
						// performance count of 1.
						List<ExceptionRecord> exceptionRecords = new ArrayList<>();
						exceptionRecords.add(exception);
						deleteReprocessedExceptions(exceptionRecords, username, dataflowName, stageLabel, jobId, 1);
					}
		        } catch (ServiceInvokerException e) {
					String exceptionMessage = e.getMessage();
					String message = StringUtil.isBlank(exceptionMessage) ? "Exception invoking service: " + serviceName : exceptionMessage;
					throw new ExceptionManagerException(message, e);
		        }
			}
		}
		if (isGroup) {
			try {
				// One service call per group. The reply must contain one map per record sent,
				// matched by position.
				for (String groupValue : dataMapsMap.keySet()) {
					List<DataMap> currentDataMapList = dataMapsMap.get(groupValue);
					List<ExceptionRecord> exceptionRecords = exceptionsMap.get(groupValue);
					// Counts only the group's exceptions for performance data. For example, a
					// group of 5 with 2 non-exception members records 3 if the service returns
					// nothing.
					count = 0;
					for (ExceptionRecord exceptionRecord : exceptionRecords) {
						if (exceptionRecord.getMetadata().isGroupException()) {
							count++;
						}
					}
					List<DataMap> returnData = ServiceInvokerManager.invokeService(serviceName, currentDataMapList);
					if (returnData.size() > 0) {
						updateRevalidation(exceptionRecords, returnData, stageMetadata);
					} else {
						deleteReprocessedExceptions(exceptionRecords, username, dataflowName, stageLabel, jobId, count);
					}
				}
	        } catch (ServiceInvokerException e) {
				String exceptionMessage = e.getMessage();
				String message = StringUtil.isBlank(exceptionMessage) ? "Exception invoking service: " + serviceName : exceptionMessage;
				throw new ExceptionManagerException(message, e);
	        }
		}

		return updatedExceptions;
	}

	/**
	 * Widens the list to whole groups. For each new group key, the stored members of that group
	 * are fetched, added if not already present, and approved when every record originally passed
	 * in was approved. The list is then sorted by the group field's text.
	 */
	private int addGroupedExceptions(List<ExceptionRecord> exceptions, String groupField) {
		Set<String> ids = new HashSet<>();
		Set<DuplicateGroupKey> groupValuesKeys = new HashSet<>();
		boolean isApproveAll = true;
		for (ExceptionRecord exceptionRecord : exceptions) {
			if (isApproveAll) {
				if (!exceptionRecord.getMetadata().getApproved()) {
					isApproveAll = false;
				}
			}
			ids.add(exceptionRecord.getId());
		}
		List<ExceptionRecord> groupExceptions = new ArrayList<>();
		int groupValuesKeyCounts = 0;
		for (ExceptionRecord exceptionRecord : exceptions) {
			if (tryAddGroupedExceptionKeyValue(groupValuesKeys, exceptionRecord)) {
				// The set grows only for a key not seen before. For example, keys G1, G1, G2 query
				// G1 once and G2 once.
				if (groupValuesKeys.size() > groupValuesKeyCounts) {
					ExceptionMetadata metadata = exceptionRecord.getMetadata();
					FilterOption filterOption = new FilterOption();
					filterOption.setFieldName(metadata.getGroupColumn());
					filterOption.setValue(exceptionRecord.getData().get(metadata.getGroupColumn()));
					filterOption.setType(metadata.getDataTypes().get(metadata.getGroupColumn()));
					groupExceptions.addAll(persistenceManager.getDuplicateExceptions(metadata.getUsername(), metadata.getDataflowName(),
							metadata.getStageLabel(), metadata.getJobId(), filterOption, new ArrayList<String>()));
				}
				groupValuesKeyCounts = groupValuesKeys.size();
			}
		}
		// Stored group members already in the list are skipped by id, so edited copies are not
		// replaced by their stored versions.
		for (ExceptionRecord exceptionRecord : groupExceptions) {
			if (!ids.contains(exceptionRecord.getId())) {
				if (isApproveAll) {
					exceptionRecord.getMetadata().setApproved(true);
				}
				exceptions.add(exceptionRecord);
			}
		}
		// String comparison keeps equal values together. A null group value sorts as an empty
		// string, ahead of other values.
		Collections.sort(exceptions, (ExceptionRecord o1, ExceptionRecord o2) -> {
			Object value1 = o1.getData().get(groupField);
			Object value2 = o2.getData().get(groupField);
			String valueString1 = (value1 != null ? value1.toString() : "");
			String valueString2 = (value2 != null ? value2.toString() : "");
			return valueString1.compareTo(valueString2);
		});
		return groupValuesKeyCounts;
	}

	/**
	 * Deletes the records as not approved, then saves a performance count of count for the given
	 * owner and stage.
	 */
	private void deleteReprocessedExceptions(List<ExceptionRecord> exceptionRecords, String username,
			String dataflowName, String stageLabel, String jobId, long count) {
		deleteExceptions(exceptionRecords, true);
		savePerformanceData(username, dataflowName, stageLabel, jobId, count, false);
	}

	/**
	 * Performance data is written only when progress tracking is enabled in settings.
	 */
	private void savePerformanceData(String username, String dataflowName, String stageLabel, String jobId, long count, boolean insideTransaction) {
		if (getDoTrackingProgress()) {
			performanceCountsManager.savePerformanceData(username, dataflowName, stageLabel, jobId, count, insideTransaction);
		}
	}

	/**
	 * Applies each reply map to the record at the same index, then saves the batch. A size
	 * mismatch throws before anything is changed.
	 */
	private void updateRevalidation(List<ExceptionRecord> exceptions, List<DataMap> returnData, 
			PersistentStageMetadata stageMetadata) throws ExceptionManagerException {
		if (exceptions.size() != returnData.size()) {
			throw new ExceptionManagerException("Group revalidate must update all records in group");
		}
		boolean isApproved = false;

		for (int index = 0; index < exceptions.size(); index++) {
			isApproved = updateRevalidationException(exceptions.get(index), returnData.get(index));
		}
		
		// Only the last record's result sets the version kind for the whole batch. If the last
		// record is left unapproved, the batch is saved as a major version.
		doUpdateExceptions(exceptions, !isApproved, stageMetadata);
	}

	/**
	 * An approved reply is saved as a minor version and an unapproved one as a major version,
	 * through updateException with the hidden-field merge.
	 */
	private void updateRevalidation(ExceptionRecord exception, DataMap dataMap) throws ExceptionManagerException {
		boolean isApproved = updateRevalidationException(exception, dataMap);
		updateException(exception, !isApproved);
	}

	/**
	 * Copies the reply into the record's data. A reply with no ExceptionMetadata entry approves
	 * the record. Otherwise the record stays unapproved, takes the owner named in the reply and
	 * gets its matched conditions rebuilt from the reply. Returns whether it was approved.
	 */
	private boolean updateRevalidationException(ExceptionRecord exception, DataMap dataMap) throws ExceptionManagerException {
		exception.updateData(dataMap);
		Map<String, Object> metadata = (Map<String, Object>) dataMap.get("ExceptionMetadata");
		if (metadata == null) {
			exception.getMetadata().setApproved(true);
		} else {
			ExceptionMetadata exceptionMetadata = exception.getMetadata();
			exceptionMetadata.setApproved(false);
			// Missing values become empty strings, so a reply without a Username leaves the owner
			// as "".
			exceptionMetadata.setUsername(Object2String(metadata.get("Username")));
			exceptionMetadata.getMatchedConditions().clear();
			for (Map<String, String> condition : ExceptionMetadataMap.getConditions(metadata)) {
				final ConditionMetadata conditionMetadata = new ConditionMetadata();
				conditionMetadata.setName(Object2String(condition.get("Name")));
				conditionMetadata.setMetric(Object2String(condition.get("Metric")));
				conditionMetadata.setDomain(Object2String(condition.get("Domain")));
				exceptionMetadata.addMatchedCondition(conditionMetadata);
			}
		}
		
		return metadata == null;
	}
	
	/**
	 * Converts null to an empty string and anything else to its toString value.
	 */
	private String Object2String(Object obj) {
		if (obj == null) {
			return "";
		}
		return obj.toString();
	}
	
	/**
	 * Copies every data entry into the map. Callers add the ExceptionMetadata entry afterwards.
	 */
	private void mapFields(DataMap dataMap, ExceptionRecord exceptionRecord) {
		dataMap.putAll(exceptionRecord.getData());
	}

	/**
	 * Returns field name to data type for the stage, from typed field settings when present,
	 * otherwise from the stage's latest record.
	 */
	@Override
	public Map<String, String> listFields(String dataflowName, String stageLabel) {
		
		StageMetadataKey stageMetadataKey = new StageMetadataKey(dataflowName, stageLabel);
		PersistentStageMetadata stageMetadata = stageMetadataPersistenceManager.get(stageMetadataKey);
		
		return getPortalDataTypes(stageMetadata, dataflowName, stageLabel);
	}

	/**
	 * With a stage label, returns the stored field settings when they carry field types, otherwise
	 * fields derived from the latest record's data types. Without one, merges the fields of every
	 * stage of the dataflow, skipping fields already in the list.
	 */
	@Override
	public List<Field> listFieldSettings(String dataflowName, String stageLabel) throws ExceptionManagerException {
		if (!StringUtils.isEmpty(stageLabel)) {
			StageMetadataKey key = new StageMetadataKey(dataflowName, stageLabel);
			PersistentStageMetadata stageMetadata = stageMetadataPersistenceManager.get(key);
			return stageMetadata != null && isV11Fields(stageMetadata.fields) ? stageMetadata.fields : getSimpleFieldsFromDataTypes(dataflowName, stageLabel);
		}
		
		List<Field> fields = new ArrayList<>();
		List<PersistentStageMetadata> stageMetadatas = stageMetadataPersistenceManager.getDataflowPersistentStageMetadata(dataflowName);
		if (stageMetadatas.size() > 0) {
			for (PersistentStageMetadata stageMetadata : stageMetadatas) {
				List<Field> stageFields = isV11Fields(stageMetadata.fields) ? stageMetadata.fields : getSimpleFieldsFromDataTypes(dataflowName, stageMetadata.stageLabel);
				for (Field field : stageFields) {
					if (!fields.contains(field)) {
						fields.add(field);
					}
				}
			}
		} else {
			// With no stored stage metadata for the dataflow, the stages are found from user count
			// rows, through getDataflows.
			fields.addAll(getSimpleFieldsFromDataTypes(dataflowName));
		}
		return fields;
	}
	
	/**
	 * Only the first field is checked: a non-empty list whose first field has a field type counts
	 * as typed.
	 */
	private boolean isV11Fields(List<Field> fields) {
		return fields != null && fields.size() > 0 && fields.get(0).getFieldType() != null;
	}

	/**
	 * Builds a simple-typed Field from each name and data type on the stage's latest record,
	 * sorted by name. No record gives an empty list.
	 */
	private List<Field> getSimpleFieldsFromDataTypes(String dataflowName, String stageLabel) throws ExceptionManagerException {
		List<Field> fields = new ArrayList<>();
		List<FieldMetadata> fieldMetadataList = getAllFieldMetadata(dataflowName, stageLabel);
		for (FieldMetadata fieldMetadata : fieldMetadataList) {
			FieldType fieldType = new SimpleFieldType(fieldMetadata.dataType);
			Field field = new Field(fieldMetadata.name);
			field.setFieldType(fieldType);
			fields.add(field);
		}
		return fields;
	}

	/**
	 * Finds the dataflow among those the current user may see and merges the derived fields of
	 * each of its stages, then sorts them. An unknown or hidden dataflow gives an empty list.
	 */
	private List<Field> getSimpleFieldsFromDataTypes(String dataflowName) throws ExceptionManagerException {
		List<Field> fields = new ArrayList<>();
		List<Dataflow> dataflows = getDataflows(null);
		for (Dataflow dataflow : dataflows) {
			if (dataflowName.equals(dataflow.getName())) {
				for (String stage : dataflow.getStages()) {
					List<Field> stageFieldList = getSimpleFieldsFromDataTypes(dataflowName, stage);
					for (Field field : stageFieldList) {
						if (!fields.contains(field)) {
							fields.add(field);
						}
					}
				}
				break;
			}
		}
		Collections.sort(fields);
		return fields;
	}

	/**
	 * Reads the latest record with hidden fields kept and returns its field metadata sorted by
	 * name.
	 */
	private List<FieldMetadata> getAllFieldMetadata(String dataflowName, String stageLabel) throws ExceptionManagerException {
		ExceptionRecord exception = getLatestException(dataflowName, stageLabel, false);
		List<FieldMetadata> fields = getFieldMetadata(exception, dataflowName, stageLabel);
		Collections.sort(fields, (FieldMetadata o1, FieldMetadata o2) -> o1.name.compareTo(o2.name));
		return fields;
	}
		
	/**
	 * Builds one FieldMetadata per visible field type, then applies the stage's read-only flags,
	 * column positions and lookup names to fields that exist, and sorts by name. Entries for
	 * unknown fields are ignored.
	 */
	@Override
	public List<FieldMetadata> getPortalFieldMetadata(String dataflowName, String stageLabel) throws ExceptionManagerException {
		Map<String, FieldMetadata> fieldMetadataMap = new HashMap<>();

		StageMetadataKey stageMetadataKey = new StageMetadataKey(dataflowName, stageLabel);
		PersistentStageMetadata stageMetadata = stageMetadataPersistenceManager.get(stageMetadataKey);
		Map<String, String> dataTypes = getPortalDataTypes(stageMetadata, dataflowName, stageLabel);

		for (String field : dataTypes.keySet()) {
			if (!fieldMetadataMap.keySet().contains(field)) {
				fieldMetadataMap.put(field, new FieldMetadata(field, dataTypes.get(field)));
			}
		}
		if (stageMetadata != null) {
			List<String> readOnlyFields = stageMetadata.readOnlyFields;
			if (stageMetadata.readOnlyFields != null) {
				for (String readOnlyField : readOnlyFields) {
					if (fieldMetadataMap.keySet().contains(readOnlyField)) {
						FieldMetadata fieldMetadata = fieldMetadataMap.get(readOnlyField);
						fieldMetadata.readOnly = true;
					}
				}
			}
			Map<String,Integer> columnOrder = stageMetadata.columnOrder;
			if (columnOrder != null) {
				for (String name : columnOrder.keySet()) {
					if (fieldMetadataMap.containsKey(name)) {
						FieldMetadata fieldMetadata = fieldMetadataMap.get(name);
						// Positions come from setStageMetadata, which numbers the given field
						// names from 0.
						fieldMetadata.columnIndex = columnOrder.get(name);
					}
				}
			}
			Map<String,String> lookups = stageMetadata.columnLookups;
			if (lookups != null) {
				for (String name : lookups.keySet()) {
					if (fieldMetadataMap.containsKey(name)) {
						FieldMetadata fieldMetadata = fieldMetadataMap.get(name);
						fieldMetadata.lookupName = lookups.get(name);
					}
				}
			}
		}
		List<FieldMetadata> fields = new ArrayList<>(fieldMetadataMap.values());
		Collections.sort(fields, (FieldMetadata o1, FieldMetadata o2) -> o1.name.compareTo(o2.name));
		return fields;
	}

	/**
	 * Queries one record of the dataflow and stage, sorted on metadata:timestamp with the flag
	 * false and a size of 1. Goes through doListExceptions, so no audit event is written.
	 */
	private List<ExceptionRecord> getLatestExceptions(String dataflowName, String stageLabel, boolean excludeHidden) {
		QuerySettings querySettings = new QuerySettings();

		List<FilterOption> queryFields = new ArrayList<>();
		querySettings.setQueryFields(queryFields);

		FilterOption dataflow = new FilterOption();
		dataflow.setFieldName("dataflowName");
		dataflow.setOperator(FilterOption.Operator.equal);
		dataflow.setValue(dataflowName);
		queryFields.add(dataflow);

		FilterOption stage = new FilterOption();
		stage.setFieldName("stageLabel");
		stage.setOperator(FilterOption.Operator.equal);
		stage.setValue(stageLabel);
		queryFields.add(stage);

		List<SortField> sortFields = new ArrayList<>();
		sortFields.add(new SortField("metadata:timestamp", false));
		querySettings.setSortFields(sortFields);
		querySettings.setSize(1);

		return doListExceptions(querySettings, excludeHidden);
	}

	/**
	 * Returns null when the stage has no records.
	 */
	private ExceptionRecord getLatestException(String dataflowName, String stageLabel, boolean excludeHidden) {
		List<ExceptionRecord> exceptionRecords = getLatestExceptions(dataflowName, stageLabel, excludeHidden);
		return exceptionRecords.size() > 0 ? exceptionRecords.get(0): null;
	}

	/**
	 * Maps each data type on the record to FieldMetadata and marks the stage's read-only fields. A
	 * null record gives an empty list.
	 */
	private List<FieldMetadata> getFieldMetadata(ExceptionRecord exceptionRecord, String dataflowName, String stageLabel) throws ExceptionManagerException {
		Map<String, FieldMetadata> fieldMetadataMap = new HashMap<>();

		if (exceptionRecord != null) {
			Map<String, String> dataTypes = exceptionRecord.getMetadata().getDataTypes();
			for (String field : dataTypes.keySet()) {
				if (!fieldMetadataMap.keySet().contains(field)) {
					fieldMetadataMap.put(field, new FieldMetadata(field, dataTypes.get(field)));
				}
			}
			StageMetadataKey stageMetadataKey = new StageMetadataKey(dataflowName, stageLabel);
			PersistentStageMetadata stageMetadata = stageMetadataPersistenceManager.get(stageMetadataKey);
			if (stageMetadata != null) {
				List<String> readOnlyFields = stageMetadata.readOnlyFields;
				if (stageMetadata.readOnlyFields != null) {
					for (String readOnlyField : readOnlyFields) {
						if (fieldMetadataMap.keySet().contains(readOnlyField)) {
							FieldMetadata fieldMetadata = fieldMetadataMap.get(readOnlyField);
							fieldMetadata.readOnly = true;
						}
					}
				}
			}
		}
		return new ArrayList<>(fieldMetadataMap.values());
	}

	/**
	 * Typed field settings win. The ExceptionMetadata and DataTypes fields and any hidden column
	 * are left out. Without typed settings, the data-type map of the latest record, with hidden
	 * fields excluded, is returned.
	 */
	private Map<String, String> getPortalDataTypes(PersistentStageMetadata stageMetadata, String dataflowName, String stageLabel) {
		Map<String, String> dataTypes = new HashMap<>();
		
		if (stageMetadata != null && isV11Fields(stageMetadata.fields)) {
			List<Field> fields = stageMetadata.fields;
			for (Field field : fields) {
				if (!"ExceptionMetadata".equals(field.getName()) &&
						!"DataTypes".equals(field.getName()) &&
						(stageMetadata.hiddenColumns == null || !stageMetadata.hiddenColumns.contains(field.getName()))) {
					dataTypes.put(field.getName(), field.getFieldType().getName()); 
				}
			}
		} else {
			ExceptionRecord exception = getLatestException(dataflowName, stageLabel, true);
			if (exception != null) {
				dataTypes = exception.getMetadata().getDataTypes();
			}			
		}
		return dataTypes;
	}

	/**
	 * Reads every row of the query into records, then, when group expansion applies, adds the
	 * members of each group seen that the query itself did not return.
	 */
	private List<ExceptionRecord> filterExceptions(Query query, QuerySettings querySettings, boolean excludeHidden, boolean formatUnsupported) {
		// Expansion needs both the include flag and a filter that could split a group, as decided
		// by checkForGroupedExceptions.
		boolean checkForGroupedExceptions = querySettings.getIncludeExceptionsInSameGroup() && checkForGroupedExceptions(querySettings);
		Set<DuplicateGroupKey> groupValuesKeys = new HashSet<>();
		Set<String> groupExceptionIds = new HashSet<>();
		List<ExceptionRecord> exceptionRecords = new ArrayList<>();
		// Hidden columns are found from the dataflowName and stageLabel query fields, if present.
		List<String> hiddenFields = excludeHidden ? getHiddenFields(querySettings) : Collections.EMPTY_LIST;

		try {
    		for (Object object : query.execute()) {
    			PersistentExceptionRecord persistentExceptionRecord = (PersistentExceptionRecord) object;
    			// excludeHidden takes precedence, so formatted records are produced only when
    			// hidden fields are kept.
    			ExceptionRecord exceptionRecord = excludeHidden ? persistentExceptionRecord.getExceptionRecord(hiddenFields) :
    				formatUnsupported ? persistentExceptionRecord.getFormattedExceptionRecord() : persistentExceptionRecord.getExceptionRecord();
    			exceptionRecords.add(exceptionRecord);
    			if (checkForGroupedExceptions) {
    				if (tryAddGroupedExceptionKeyValue(groupValuesKeys, exceptionRecord)) {
    					groupExceptionIds.add(exceptionRecord.getId());
    				}
    			}
    		}
    	} catch (Exception e) {
    		// Errors are logged and not rethrown, so the caller gets whatever records were read
    		// before the failure.
    		log.error("Error getting Exception Records: " + e.getMessage(), e);
    	} finally {
    		query.close();
    	}
    	
    	// Group members are fetched by job, stage and group value, with the same hidden-field
    	// setting as the main query.
    	if (checkForGroupedExceptions) {
    		QuerySettings groupSettings = getGroupExceptionsQuerySettings();
    		
    		// Unless group non-exceptions are requested, an extra isGroupNonException = false
    		// filter limits expansion to exceptions.
    		if (!querySettings.getIncludeGroupedNonExceptionsInSameGroup()) {
        		FilterOption exceptionsOnlyFilter = new FilterOption();
        		exceptionsOnlyFilter.setFieldName("isGroupNonException");
        		exceptionsOnlyFilter.setOperator(FilterOption.Operator.equal);
        		exceptionsOnlyFilter.setValue(false);
        		groupSettings.getQueryFields().add(exceptionsOnlyFilter);
    		}
    		
    		// The same settings object is reused and re-pointed at each group key in turn. Ids are
    		// tracked, so a record is added at most once.
    		for (DuplicateGroupKey groupValuesKey : groupValuesKeys) {
    			updateGroupExceptionsQuerySettings(groupSettings, groupValuesKey);
    			List<ExceptionRecord> groupExceptionRecords = doListExceptions(groupSettings, excludeHidden);
    			for (ExceptionRecord exceptionRecord : groupExceptionRecords) {
    				if (!groupExceptionIds.contains(exceptionRecord.getId())) {
    					groupExceptionIds.add(exceptionRecord.getId());
    					exceptionRecords.add(exceptionRecord);
    				}
    			}
    		}
		}
		return exceptionRecords;
	}

	/**
	 * Count the exceptions the user may delete, filtered by dataflow and job
	 * 
	 * @return the number of exceptions
	 */
	@Override
	public long getJobCount(String dataflowName, String jobId) {
		
		Map<String, Long> jobCounts = new HashMap<>();

		// A job counts only if every one of its rows passes hasDelete. For example, job 3 with
		// stage A allowed (10 records) and stage B denied contributes 0, and its later rows are
		// skipped.
		Set<String> excludedJobs = new HashSet<>();
		List<PersistentUserCounts> userCountsList = userCountsManager.getAllPersistentUserCounts();
		for (PersistentUserCounts persistentUserCounts : userCountsList) {
			// A null dataflow or job matches every row.
			if ((dataflowName == null || dataflowName.equals(persistentUserCounts.dataflowName)) && (jobId == null || jobId.equals(persistentUserCounts.jobId)) && 
					!excludedJobs.contains(persistentUserCounts.jobId)) { 
				boolean hasPermission = exceptionSecurity.hasDelete(persistentUserCounts.dataflowName, persistentUserCounts.stageLabel);
				if (hasPermission) {
					Long jobCount = jobCounts.keySet().contains(persistentUserCounts.jobId) ? jobCounts.get(persistentUserCounts.jobId) : 0L;
					jobCount += persistentUserCounts.approved;
					jobCount += persistentUserCounts.notApproved;
					jobCounts.put(persistentUserCounts.jobId, jobCount);
				} else {
					excludedJobs.add(persistentUserCounts.jobId);
					if (jobCounts.keySet().contains(persistentUserCounts.jobId)) {
						jobCounts.remove(persistentUserCounts.jobId);
					}
				}
			}
		}
		long count = 0;
		for (String key : jobCounts.keySet()) {
			count += jobCounts.get(key);
		}
		return count;
	}

	/**
	 * For user-job selections, sums stored counters instead of querying records. Otherwise runs an
	 * aggregate count over the records with group non-exceptions left out and no paging limit.
	 */
	@Override
	public long getListExceptionsCount(ExceptionSelection selection) {
		long count = 0;
		List<PersistentUserCounts> userCountsList = userCountsManager.getAllPersistentUserCounts();
		if (selection.isUserJobCountSelection()) {
			for (PersistentUserCounts persistentUserCounts : userCountsList) {
				if ((selection.dataflowName == null || selection.dataflowName.equals(persistentUserCounts.dataflowName)) && 
					(selection.stageLabel == null || selection.stageLabel.equals(persistentUserCounts.stageLabel)) &&
					(selection.jobId == null || selection.jobId.equals(persistentUserCounts.jobId)) &&
					(selection.username == null || selection.username.equals(persistentUserCounts.username)) &&
					(persistentUserCounts.username.equals(getUserName()) || 
							exceptionSecurity.hasWrite(persistentUserCounts.dataflowName, persistentUserCounts.stageLabel))) { 
					// A null isApproved adds both counters. true adds only approved, and false
					// only notApproved.
					if (selection.isApproved == null || selection.isApproved) {
						count += persistentUserCounts.approved;
					}
					if (selection.isApproved == null || !selection.isApproved) {
						count += persistentUserCounts.notApproved;
					}
				}
			}
		} else {
			final AggregateSelect select = buildSelectAggregate(selection);
			try (Query<AggregateResult> aggregateQuery = persistenceManager.getAggregateQuery(select)) {
				ResultSet<AggregateResult> results = aggregateQuery.execute();
				List<AggregateResult> aggregates = results.asList();
			    // A query returning no aggregate row leaves the count at 0.
			    if (aggregates.size() > 0) {
			        count = (Long) aggregates.get(0).get(COUNT);
				}
			}
		}
		return count;
	}

	/**
	 * Builds the aggregate from the selection with group non-exceptions left out and no paging
	 * limit, then adds the count column.
	 */
	private AggregateSelect buildSelectAggregate(ExceptionSelection selection) {
		AggregateSelect select = persistenceManager.getEntityManager().createStatementBuilder().selectAggregate(PersistentExceptionRecord.class);
		buildSelect(select, selection, false, true);
		select.count(COUNT);
		return select;
	}

	/**
	 * Returns a count per owner from one grouped aggregate query, with security checks applied.
	 */
	@Override
	public Map<String, AtomicLong> getUserCounts(QuerySettings querySettings) {		
		AggregateSelect select = buildSelectAggregate(querySettings, true, "username");
		Map<String, AtomicLong> counts = new HashMap<>();
		try (Query<AggregateResult> aggregateQuery = persistenceManager.getAggregateQuery(select)) {
			ResultSet<AggregateResult> results = aggregateQuery.execute();
			List<AggregateResult> aggregates = results.asList();
			for (AggregateResult result : aggregates) {
		        String username = (String) result.get("username");
		        long count = (Long) result.get(COUNT);
				counts.put(username, new AtomicLong(count));
			}
		}
		
		return counts;
	}	

	@Override
	public List<ExceptionVersion> getVersionHistory(String id) {
		return versionPersistenceManager.getExceptionVersions(id);
	}

	@Override
	public Map<String, Map<String, AtomicLong>> getAllCounts(QuerySettings querySettings, String[] properties) {
		return performGetCounts(querySettings, properties);
	}

	/**
	 * Reads the stored number (1 if none is stored), returns it and stores the next value. For
	 * example, stored 7 returns 7 and stores 8. With nothing stored, it returns 1 and stores 2.
	 */
	@Override
	public synchronized long getNextCollectionNumber() {
		AtomicLong collectionNumber = new AtomicLong(performGetCollectionNumber());
		long num = collectionNumber.getAndIncrement();
		resetCollectionNumber(collectionNumber.get());
		return num;
	}

	/**
	 * Shares the instance lock with getNextCollectionNumber, so a reset cannot interleave with a
	 * read and increment.
	 */
	@Override
	public synchronized void resetCollectionNumber(long toValue) {
		performSetCollectionNumber(toValue);
	}

	/**
	 * Answers username, dataflowName, stageLabel and jobId from stored user counts, and any other
	 * property by loading matching records. Records are loaded once, only when some requested
	 * property needs them.
	 */
	private Map<String, Map<String, AtomicLong>> performGetCounts(QuerySettings querySettings, String[] propertyNames) {
		Map<String, Map<String, AtomicLong>> counts = new HashMap<>();
		boolean needExceptions = false;
		List<String> userCountsProperties = new ArrayList<>();
		userCountsProperties.add("username");
		userCountsProperties.add("dataflowName");
		userCountsProperties.add("stageLabel");
		userCountsProperties.add("jobId");
		for (String propertyName : propertyNames) {
			if (!userCountsProperties.contains(propertyName)) {
				needExceptions = true;
				break;
			}
		}
		// Records are read through the no-data view, which still carries the metadata that status,
		// metric and domain counts use.
		List<ExceptionRecord> exceptionRecords = needExceptions ? listExceptions(querySettings, false, true) : Collections.EMPTY_LIST;
		List<PersistentUserCounts> userCountsList = userCountsManager.getUserCounts(querySettings);
		for (String propertyName : propertyNames) {
			if (userCountsProperties.contains(propertyName)) {
				counts.put(propertyName, performGetCountsFromUserCounts(userCountsList, propertyName));
			} else {
				counts.put(propertyName, performGetCounts(exceptionRecords, propertyName));
			}
			// Dataflows and stages known from stage metadata but with no counts still appear, with
			// 0.
			if (propertyName.equals("dataflowName") || propertyName.equals("stageLabel")) {
				addZeroCountFromStageMetadata(propertyName, counts.get(propertyName));
			}
		}
		return counts;
	}
	
	/**
	 * Adds a 0 entry for each dataflow or stage name from stage metadata that has no count yet.
	 * Other property names are left unchanged.
	 */
	private void addZeroCountFromStageMetadata(String propertyName, Map<String, AtomicLong> counts) {
		if (propertyName.equals("dataflowName")) {
			List<String> dataflows = stageMetadataPersistenceManager.getAllDataflows();
			for (String dataflow : dataflows) {
				if (!counts.containsKey(dataflow)) {
					counts.put(dataflow, new AtomicLong(0));
				}
			}
		} else if (propertyName.equals("stageLabel")) {
			List<String> stages = stageMetadataPersistenceManager.getAllStages();
			for (String stage : stages) {
				if (!counts.containsKey(stage)) {
					counts.put(stage, new AtomicLong(0));
				}
			}
		}
	}

	/**
	 * Sums approved and notApproved per value of the chosen property, over rows the current user
	 * owns or may write to. Any other property name puts every counted row under a null key.
	 */
	private HashMap<String, AtomicLong> performGetCountsFromUserCounts(List<PersistentUserCounts> persistentUserCountsList, String propertyName) {
		HashMap<String, AtomicLong> counts = new HashMap<>();
		HashMap<String, Long> tempCounts = new HashMap<>();
		
		for (PersistentUserCounts persistentUserCounts : persistentUserCountsList) {
			Boolean hasPermission = persistentUserCounts.username.equals(getUserName()) ||
					exceptionSecurity.hasWrite(persistentUserCounts.dataflowName, persistentUserCounts.stageLabel);

			if (hasPermission) {
				String key = null;
				switch (propertyName) {
				case "username":
					key = persistentUserCounts.username;
					break;
				case "dataflowName":
					key = persistentUserCounts.dataflowName;
					break;
				case "stageLabel":
					key = persistentUserCounts.stageLabel;
					break;
				case "jobId":
					key = persistentUserCounts.jobId;
					break;
				default:
					break;
				}
				if (tempCounts.containsKey(key)) {
					tempCounts.put(key, tempCounts.get(key) + persistentUserCounts.approved + persistentUserCounts.notApproved);
				} else {
					tempCounts.put(key, persistentUserCounts.approved + persistentUserCounts.notApproved);
				}
			}
		}
		for (String tempKey : tempCounts.keySet()) {
			counts.put(tempKey, new AtomicLong(tempCounts.get(tempKey)));			
		}
		return counts;
	}

	/**
	 * Counts permitted records per value. metric and domain count each matched condition, so a
	 * record with two conditions adds 2. status counts each record once, and other names count
	 * nothing.
	 */
	private HashMap<String, AtomicLong> performGetCounts(List<ExceptionRecord> exceptionRecords, String propertyName) {
		HashMap<String, AtomicLong> counts = new HashMap<>();
		
		for (ExceptionRecord exceptionRecord : exceptionRecords) {
			ExceptionMetadata exceptionMetadata = exceptionRecord.getMetadata();
			Boolean hasPermission = exceptionMetadata.getUsername().equals(getUserName()) ||
					exceptionSecurity.hasWrite(exceptionMetadata.getDataflowName(), exceptionMetadata.getStageLabel());
			if (hasPermission) {
				switch (propertyName) {
				case "metric":
					for (ConditionMetadata conditionMetadata : exceptionRecord.getMetadata().getMatchedConditions()) {
						count(counts, conditionMetadata.getMetric());
					}
					break;
				case "domain":
					for (ConditionMetadata conditionMetadata : exceptionRecord.getMetadata().getMatchedConditions()) {
						count(counts, conditionMetadata.getDomain());
					}
					break;
				case "status":
					count(counts, exceptionRecord.getMetadata().getStatus());
					break;
				default:
					break;
				}
			}
		}
		return counts;
	}

	/**
	 * Creates the counter on first use, then increments it.
	 */
	private void count(Map<String, AtomicLong> counts, String propertyValue) {
		AtomicLong valueCount = counts.get(propertyValue);
		if (valueCount == null) {
			valueCount = new AtomicLong();
			counts.put(propertyValue, valueCount);
		}
		valueCount.incrementAndGet();
	}

	/**
	 * Creates the singleton record named CollectionNumber the first time a value is stored.
	 */
	private void performSetCollectionNumber(long value) {
		PersistentCollectionNumberRecord persistentCollectionNumberRecord = persistenceManager.getCollectionNumberRecord();
		if (persistentCollectionNumberRecord == null) {
			persistentCollectionNumberRecord = new PersistentCollectionNumberRecord("CollectionNumber");
		}
		persistentCollectionNumberRecord.setCollectionNumber(value);
		persistenceManager.persistCollectionNumber(persistentCollectionNumberRecord);
	}

	private long performGetCollectionNumber() {
		long collectionNumber = 1;
		PersistentCollectionNumberRecord persistentCollectionNumberRecord = persistenceManager.getCollectionNumberRecord();
		if (persistentCollectionNumberRecord != null) {
			collectionNumber = persistentCollectionNumberRecord.getCollectionNumber();
		}
		return collectionNumber;
	}

	/**
	 * Persists each record under a new UUID with a first minor version, and tallies approved and
	 * notApproved for each run of consecutive records that share job, stage and owner. Group
	 * non-exceptions are saved but not tallied.
	 */
	@Transactional
	private List<ExceptionRecord> performAddExceptions(List<ExceptionRecord> exceptions, Map<UserCountsKey, Map<String,Long>> userCounts) {
		List<ExceptionRecord> updatedExceptions = new ArrayList<>();
		Map<String, Long> currentCounts = null;
		long approved = 0;
		long notApproved = 0;
		String currentJobId = "";
		String currentUsername = "";
		String currentStage = "";
		
		for (ExceptionRecord exception : exceptions) {
			exception.setId(UUID.randomUUID().toString());
			exception.getMetadata().setLastModified(new Date());
			exception.getMetadata().setLastModifiedBy(getUserName());
			PersistentExceptionRecord persistentExceptionRecord = persistenceManager.persist(exception);
			ExceptionRecord exceptionRecord = persistentExceptionRecord.getExceptionRecord();
			versionPersistenceManager.persist(exception.getId(), getNewExceptionVersion(exception, false, false), exception.getMetadata());
			updatedExceptions.add(exceptionRecord);
			if (!persistentExceptionRecord.isGroupNonException) {
				// When the job, stage or owner changes, the running tallies are written to the
				// previous key's map and the tallies of the new key are loaded, or started at 0.
				// For example, owners A, A, B, A give A a notApproved count of 3 when none are
				// approved.
				if (!currentJobId.equals(exception.getMetadata().getJobId()) || 
						!currentStage.equals(exception.getMetadata().getStageLabel()) || 
						!currentUsername.equals(exception.getMetadata().getUsername())) {
					ExceptionMetadata exceptionMetadata = exception.getMetadata();
					currentJobId = exceptionMetadata.getJobId();
					currentUsername = exceptionMetadata.getUsername();
					String currentDataflow = exceptionMetadata.getDataflowName();
					currentStage = exceptionMetadata.getStageLabel();
					// Null only before the first tallied record, when there is no previous key to
					// write.
					if (currentCounts != null) {
						currentCounts.put("approved", approved);
						currentCounts.put("notApproved", notApproved);
					}
					UserCountsKey userCountsKey = new UserCountsKey(currentUsername, currentDataflow, currentStage, currentJobId);
					if (userCounts.containsKey(userCountsKey)) {
						currentCounts = userCounts.get(userCountsKey);
						approved = currentCounts.get("approved");
						notApproved = currentCounts.get("notApproved");
					} else {
						approved = 0L;
						notApproved = 0L;
						Map<String, Long> counts = new HashMap<>();
						userCounts.put(userCountsKey, counts);
						currentCounts = counts;
				    }
				}
				if (exception.getMetadata().getApproved()) {
					approved++;
				} else {
					notApproved++;
				}
			}
		}
		// Writes the tallies of the last run, which no key change flushed.
		if (currentCounts != null) {
			currentCounts.put("approved", approved);
			currentCounts.put("notApproved", notApproved);
		}
		return updatedExceptions;
	}

	private String getUserName() {
		return securityManager.getUserName();
	}

	/**
	 * Builds a version stamped with the current user and time, the record's comment and owner.
	 * Data is left out for metadata-only changes, such as reassignments.
	 */
	private ExceptionVersion getNewExceptionVersion(ExceptionRecord exception, boolean majorVersion, boolean onlyMetadataChange) {
		ExceptionVersion version = new ExceptionVersion();
		version.setLastModifiedBy(getUserName());
		version.setLastModified(new Date());
		version.setComment(exception.getMetadata().getComment());
		if (!onlyMetadataChange) {
			version.setData(exception.getData());
		}
		version.setUsername(exception.getMetadata().getUsername());
		version.setMajorVersion(majorVersion);
		return version;
	}
	
	/**
	 * Builds settings with no filters and the given start and page size.
	 */
	private QuerySettings buildAllQuerySettings(long startsWith, long size) {
		QuerySettings querySettings = new QuerySettings();
		querySettings.setQueryFields(new ArrayList<FilterOption>());		
		querySettings.setStartWith(startsWith);
		querySettings.setSize(size);
		return querySettings;
	}
	
	/**
	 * Builds an aggregate select from the query settings, adds the count column and, when groupBy
	 * is given, groups by that property.
	 */
	private AggregateSelect buildSelectAggregate(QuerySettings querySettings, boolean checkSecurity, String groupBy) {
		AggregateSelect select = (AggregateSelect)buildSelect(querySettings, checkSecurity, persistenceManager.getEntityManager().createStatementBuilder().selectAggregate(PersistentExceptionRecord.class));
		select.count(COUNT);
		if (groupBy != null) {
			select.groupBy(groupBy);
		}
		return select;
	}
	
	private Select buildSelect(QuerySettings querySettings, boolean checkSecurity) {
		return buildSelect(querySettings, checkSecurity, persistenceManager.getEntityManager().createStatementBuilder().select(PersistentExceptionRecord.class));
	}
	
	private Select buildSelectNoData(QuerySettings querySettings, boolean checkSecurity) {
		return buildSelect(querySettings, checkSecurity, persistenceManager.getEntityManager().createStatementBuilder().select(ExceptionNoDataView.class));
	}

	/**
	 * Lists records for the selection. Full data has the stage's hidden columns removed when
	 * hideHiddenFields is set. Without data, the no-data view is read.
	 */
	private List<ExceptionRecord> getExceptions(ExceptionSelection selection, boolean includeGroupNonExceptions, boolean hideHiddenFields, boolean includeData) {
		List<ExceptionRecord> exceptionRecords = new ArrayList<>();
    	List<String> hiddenFields = hideHiddenFields ? getHiddenFields(selection.dataflowName, selection.stageLabel) : new ArrayList<>();

		Query query = persistenceManager.iteratePersistentExceptionRecords(buildSelect(selection, includeGroupNonExceptions, false, includeData));
		if (includeData) {
	    	try {
	    		for (Object object : query.execute()) {
	    			PersistentExceptionRecord persistentExceptionRecord = (PersistentExceptionRecord) object;
	    			ExceptionRecord exceptionRecord = persistentExceptionRecord.getExceptionRecord(hiddenFields);
	    			exceptionRecords.add(exceptionRecord);
	    		}
	    	} finally {
	    		query.close();
	    	}
		} else {
			exceptionRecords = convertFromExceptionNoDataView(query);
		}
		return exceptionRecords;
	}

	/**
	 * The no-data view always leaves out group non-exceptions and keeps the paging limit, whatever
	 * flags are passed.
	 */
	private Select buildSelect(ExceptionSelection selection, boolean includeGroupNonExceptions, boolean noLimit, boolean includeData) {
		Select select;
		if (includeData) {
			select = persistenceManager.getEntityManager().createStatementBuilder().select(PersistentExceptionRecord.class);
	    	buildSelect(select, selection, includeGroupNonExceptions, noLimit);
		} else {
			select = persistenceManager.getEntityManager().createStatementBuilder().select(ExceptionNoDataView.class);
	    	buildSelect(select, selection, false, false);
		}
		return select;
	}

	private void buildSelect(Select select, ExceptionSelection selection, boolean includeGroupNonExceptions, boolean noLimit) {
		selection.buildSelect(select, includeGroupNonExceptions, noLimit);
	}
	
	/**
	 * Security filtering, when checkSecurity is set, is applied by QuerySettings through
	 * exceptionSecurity and securityManager.
	 */
	private Select buildSelect(QuerySettings querySettings, boolean checkSecurity, Select select) {
		return querySettings.buildExceptionSelect(checkSecurity, select, exceptionSecurity, securityManager);
	}
	
	/**
	 * Audits the selection and target user, reassigns matching records and then applies the owner
	 * count changes, logging the time taken for each phase.
	 */
	@Override
	public void assignExceptionRecords(final ExceptionSelection selection, final String userName, int maximum) throws ExceptionManagerException {
		LogEvent logEvent = newQueryLogEvent(null, AUDIT_TYPE, "Update", selection); 
		logEvent.additionalData(AUDIT_ASSIGN_TO, userName);
		audit(logEvent);
		
		long start = new Date().getTime();
		UserCountsValuesMap users = new UserCountsValuesMap();		
		final int count = performAssignExceptionRecords(selection, userName, maximum, users);
		long end = new Date().getTime();
		log.info("Reassign of " + count + " exceptions took " + (end - start) + "ms");
		userCountsManager.resetUserCounts(users);
		end = new Date().getTime();
		log.info("Reassign + reset counts took " + (end - start) + "ms");
	}

	/**
	 * Builds reusable settings: jobId and stageLabel equality query fields, and one equality
	 * filter option whose field name and value updateGroupExceptionsQuerySettings fill in later.
	 */
	private QuerySettings getGroupExceptionsQuerySettings() {
		FilterOption jobFilterOption = new FilterOption();
		jobFilterOption.setFieldName("jobId");
		jobFilterOption.setOperator(FilterOption.Operator.equal);
		FilterOption stageFilterOption = new FilterOption();
		stageFilterOption.setFieldName("stageLabel");
		stageFilterOption.setOperator(FilterOption.Operator.equal);
		FilterOption groupColumnFilterOption = new FilterOption();
		groupColumnFilterOption.setOperator(FilterOption.Operator.equal);
		QuerySettings querySettings = new QuerySettings();
		querySettings.setQueryFields(new ArrayList<FilterOption>());
		querySettings.setFilterOptions(new ArrayList<FilterOption>());
		querySettings.getQueryFields().add(jobFilterOption);
		querySettings.getQueryFields().add(stageFilterOption);
		querySettings.getFilterOptions().add(groupColumnFilterOption);
		return querySettings;
	}

	/**
	 * Re-points the shared settings at one group key: the job and stage values, and the group
	 * field name and value in the first filter option.
	 */
	private void updateGroupExceptionsQuerySettings(QuerySettings querySettings, DuplicateGroupKey groupValuesKey) {
		List<FilterOption> filterOptions = querySettings.getQueryFields();
		for (FilterOption filterOption : filterOptions) {
			switch (filterOption.getFieldName()) {
			case "jobId":
				filterOption.setValue(groupValuesKey.jobId);
				break;
			case "stageLabel":
				filterOption.setValue(groupValuesKey.stageLabel);
				break;
			default:
				break;
			}
		}
		FilterOption filterOption = querySettings.getFilterOptions().get(0);
		filterOption.setFieldName(groupValuesKey.groupFieldName);
		filterOption.setValue(groupValuesKey.groupFieldValue);		
	}

	/**
	 * True when any filter options are set, or when a query field filters on domain, metric,
	 * isApproved or timestamp. Such filters can return part of a group, so the rest of the group
	 * needs fetching.
	 */
	private boolean checkForGroupedExceptions(QuerySettings querySettings) {
		boolean check = false;
		if (querySettings.getFilterOptions() != null && querySettings.getFilterOptions().size() > 0) {
			check = true;
		} else {
			List<FilterOption> queryOptions = querySettings.getQueryFields();
			if (queryOptions != null) {
				for (FilterOption filterOption : queryOptions) {
					if ("domain".equals(filterOption.getFieldName()) ||
							"metric".equals(filterOption.getFieldName()) ||
							"isApproved".equals(filterOption.getFieldName()) ||
							"timestamp".equals(filterOption.getFieldName())) {
						check = true;
						break;
					}
				}
			}
		}
		return check;
	}

	/**
	 * Adds a key of job, dataflow, stage, group field and value. Returns true for any record with
	 * a non-blank group column, even when the key was already in the set.
	 */
	private boolean tryAddGroupedExceptionKeyValue(Set<DuplicateGroupKey> groupFieldValues, ExceptionRecord exceptionRecord) {
		boolean hasGroup = false;
		if (groupFieldValues != null) {
			String groupFieldName = exceptionRecord.getMetadata().getGroupColumn();
			hasGroup = groupFieldName != null && !groupFieldName.trim().isEmpty();
			if (hasGroup) {				
				Object groupFieldValue = exceptionRecord.getData().get(groupFieldName);
				groupFieldValues.add(new DuplicateGroupKey(exceptionRecord.getMetadata().getJobId(), exceptionRecord.getMetadata().getDataflowName(), exceptionRecord.getMetadata().getStageLabel(),
						groupFieldName, groupFieldValue));
			}
		}
		return hasGroup;
	}

	/**
	 * Walks user count rows in job order and reassigns each writable stage's records, overwriting
	 * the selection's username, dataflow, stage and job for each row. The caller's selection is
	 * left holding the last row's values.
	 */
	private int performAssignExceptionRecords(ExceptionSelection selection, final String userName, final int maximum, UserCountsValuesMap users) {
		
		int count = 0;
		List<PersistentUserCounts> userCountsList = userCountsManager.getUserCounts(selection);
		// Empty job ids sort first. The others are compared as integers, so they must be numeric
		// strings or Integer.valueOf throws NumberFormatException.
		userCountsList.sort((PersistentUserCounts o1, PersistentUserCounts o2) -> {
			if (StringUtils.isEmpty(o1.jobId)) {
				return StringUtils.isEmpty(o2.jobId) ? 0 : -1;
			}
			if (StringUtils.isEmpty(o2.jobId)) {
				return 1;
			}
			return Integer.valueOf(o1.jobId).compareTo(Integer.valueOf(o2.jobId));
		});
		// With a maximum, each row reduces the remaining balance by what it assigned, and the walk
		// stops once the balance reaches zero. Rows without write permission are skipped.
		if (maximum > 0) {
			int balance = maximum;
			for (PersistentUserCounts userCounts : userCountsList) {
				selection.username = userCounts.username;
				selection.dataflowName = userCounts.dataflowName;
				selection.stageLabel = userCounts.stageLabel;
				selection.jobId = userCounts.jobId;
				if (exceptionSecurity.hasWrite(selection.dataflowName, selection.stageLabel)) {
					int stageCount = performAssignSomeExceptionRecords(selection, userName, balance, users);
					balance -= stageCount;
					count += stageCount;
				}
				if (balance <= 0) {
					break;
				}
			}
		} else { // no maximum: assign all
			for (PersistentUserCounts userCounts : userCountsList) {
				selection.username = userCounts.username;
				selection.dataflowName = userCounts.dataflowName;
				selection.stageLabel = userCounts.stageLabel;
				selection.jobId = userCounts.jobId;
				if (exceptionSecurity.hasWrite(selection.dataflowName, selection.stageLabel)) {
					count += performAssignAllExceptionRecords(selection, userName, users);
				}
			}
		}
		return count;
	}

	/**
	 * Grouping is checked only when filter options are set. Grouped stages go through the filtered
	 * group path with no limit. Everything else is reassigned in repeated batches.
	 */
	private int performAssignAllExceptionRecords(ExceptionSelection selection, final String userName, UserCountsValuesMap users) {
		MutableInt count = new MutableInt(0);

		String groupColumn = "";
		boolean isGrouped = false;
		if (selection.filterOptions != null && selection.filterOptions.size() > 0) {
			groupColumn = getGroupColumn(selection);
			isGrouped = !isStringNullOrEmpty(groupColumn);
		}
		if (isGrouped) {
			int groupCount = performAssignAllFilteredGroupedExceptionRecords(selection, groupColumn, userName, users); 
			count.setValue(groupCount);
		} else {
			boolean proceed = true;
			// Batches repeat while a full page comes back and some of it is assigned. Reassigned
			// records drop out of the selection, so each page is new.
			while (proceed) {
				proceed = performBatchAssignExceptionRecords(selection, userName, users, count);
			}
		}

		return count.intValue();
	}

	/**
	 * Reads one record through the no-data view, with the size set to 1 and then restored, and
	 * returns its group column, or "" when nothing matches.
	 */
	private String getGroupColumn(ExceptionSelection selection) {
		long size = selection.size;
		selection.size = 1;
		List<ExceptionRecord> exceptionRecords = getExceptions(selection, true, false, false);
		selection.size = size;
		return exceptionRecords.size() == 0 ? "" : exceptionRecords.get(0).getMetadata().getGroupColumn();
	}

	/**
	 * Grouped stages take the filtered path when filter options are set and the timestamp scan
	 * otherwise. Ungrouped stages are assigned in batches capped at MAXIMUM_EXCEPTIONS.
	 */
	private int performAssignSomeExceptionRecords(ExceptionSelection selection, final String userName, int balance, UserCountsValuesMap users) {

		String groupColumn = getGroupColumn(selection);
		boolean isGrouped = !isStringNullOrEmpty(groupColumn);

		if (isGrouped) {
			return selection.filterOptions != null && selection.filterOptions.size() > 0 ? 
					performAssignSomeFilteredGroupedExceptionRecords(selection, groupColumn, userName, balance, users) : 
						performAssignSomeGroupedExceptionRecords(selection, groupColumn, userName, balance, users);
		} 

		MutableInt count = new MutableInt(0);
		boolean proceed = true;
		// For example, a balance of 12000 gives batches of 5000, 5000 and 2000. A batch smaller
		// than 5000 returns false, which ends the loop.
		selection.size = balance <= MAXIMUM_EXCEPTIONS ? balance : MAXIMUM_EXCEPTIONS;
		while (proceed) {
			proceed = performBatchAssignExceptionRecords(selection, userName, users, count);
			if (proceed && selection.size > 0) {
				balance -= MAXIMUM_EXCEPTIONS;
				if (balance <= 0) {
					break;
				}
				selection.size = balance <= MAXIMUM_EXCEPTIONS ? balance : MAXIMUM_EXCEPTIONS;
			}
		}
		 
		return count.intValue();
	}

	/**
	 * A balance of 0 is treated as no limit by the filtered group method.
	 */
	private int performAssignAllFilteredGroupedExceptionRecords(ExceptionSelection selection, 
			String groupColumn, final String userName, UserCountsValuesMap users) {
    	return performAssignSomeFilteredGroupedExceptionRecords(selection, groupColumn, userName, 0, users);
	}

	/**
	 * Reassigns whole groups one group value at a time, counting moved exceptions. With a positive
	 * balance it stops after the first group that reaches it, so whole groups can overshoot. For
	 * example, a balance of 10 with groups of 4 assigns 12.
	 */
	@Transactional
	private int performAssignSomeFilteredGroupedExceptionRecords(ExceptionSelection selection, 
			String groupColumn, final String userName, int balance, UserCountsValuesMap users) {

		int count = 0;
		// The distinct-value query is built while the caller's filters are still in place. Only
		// the per-group record queries use the replacement filter.
		AggregateSelect aggregateSelect = persistenceManager.getDistinctGroupValuesSelect(groupColumn);
		buildSelect(aggregateSelect, selection, true, true);
		List<FilterOption> callerFilterOptions = new ArrayList<>(selection.filterOptions);
		try (Query<AggregateResult> aggregateQuery = persistenceManager.getAggregateQuery(aggregateSelect)) {
			FilterOption filterOption = new FilterOption();
			filterOption.setFieldName(groupColumn);
			filterOption.setOperator(FilterOption.Operator.equal);
			// The caller's filter options are replaced by a single filter on the group value, and
			// put back once the groups are done, for the next stage.
			selection.filterOptions.clear();
			selection.filterOptions.add(filterOption);
    		for (Object objectResult : aggregateQuery.execute()) {
    			AggregateResult result = (AggregateResult) objectResult;
        		Object groupValue = result.get(groupColumn);
        		filterOption.setValue(groupValue);
        		
        		Query recordQuery = persistenceManager.iteratePersistentExceptionRecords(buildSelect(selection, true, true, true));
        		try {
        			for (Object object : recordQuery.execute()) {
        				PersistentExceptionRecord persistentExceptionRecord = (PersistentExceptionRecord) object;

    					ExceptionRecord exceptionRecord = persistentExceptionRecord.getExceptionRecord();
    					ExceptionMetadata exceptionMetadata = exceptionRecord.getMetadata();
    					
    					// Records already owned by the target user are left alone. Group
    					// non-exceptions still move, but are not counted.
    					if (!userName.equals(exceptionMetadata.getUsername())) {
    						boolean approved = exceptionMetadata.getApproved();
    						if (!exceptionMetadata.isGroupNonException()) {
        						users.addGroupValuesKey(new UserCountsKey(userName, exceptionMetadata.getDataflowName(), exceptionMetadata.getStageLabel(), exceptionMetadata.getJobId()), approved, !approved, false, false);
        						users.addGroupValuesKey(new UserCountsKey(exceptionMetadata.getUsername(), exceptionMetadata.getDataflowName(), exceptionMetadata.getStageLabel(), exceptionMetadata.getJobId()), false, false,
        								approved, !approved);
        						count++;
    						}
    						exceptionRecord.getMetadata().setUsername(userName);
    						performUpdateException(exceptionRecord, false, true);
    					}
        			}
    			} finally {
    				recordQuery.close();
    			}

    			if (balance > 0 && count >= balance) {
    				break;
    			}
    		}
		}
		selection.filterOptions.clear();
		selection.filterOptions.addAll(callerFilterOptions);
		
		return count;
	}

	/**
	 * Scans records sorted on metadata:timestamp and reassigns groups until the balance is met.
	 * After that, only further members of groups already started are reassigned. The selection's
	 * sort fields are replaced by this sort.
	 */
	@Transactional
	private int performAssignSomeGroupedExceptionRecords(ExceptionSelection selection, 
			String groupColumn, final String userName, int balance, UserCountsValuesMap users) {

		int count = 0;
		selection.sortFields = new ArrayList<>();
		selection.sortFields.add(new SortField("metadata:timestamp", true));
		Set<String> currentGroups = new HashSet<>();
		long lastTimestamp = 0L;
		boolean checkingLastGroup = false;
		Query query = persistenceManager.iteratePersistentExceptionRecords(buildSelect(selection, true, true, true));

		try {
			for (Object object : query.execute()) {
				PersistentExceptionRecord persistentExceptionRecord = (PersistentExceptionRecord) object;

				ExceptionRecord exceptionRecord = persistentExceptionRecord.getExceptionRecord();
				Object groupObject = exceptionRecord.getData().get(groupColumn);
				String groupId = groupObject == null ? "" : groupObject.toString();
				long timestamp = persistentExceptionRecord.timestamp;
				// A record is taken if its group was already started, or the balance still has
				// room. So once started, a group is finished even past the balance.
				if (currentGroups.contains(groupId) || count < balance) {
					if (timestamp != lastTimestamp) {
						lastTimestamp = timestamp;
					}
					currentGroups.add(groupId);

					ExceptionMetadata exceptionMetadata = exceptionRecord.getMetadata();
					
					if (!userName.equals(exceptionMetadata.getUsername())) {
						boolean approved = exceptionMetadata.getApproved();
						if (!exceptionMetadata.isGroupNonException()) {
							users.addGroupValuesKey(new UserCountsKey(userName, exceptionMetadata.getDataflowName(), exceptionMetadata.getStageLabel(), exceptionMetadata.getJobId()), approved, !approved, false, false);
							users.addGroupValuesKey(new UserCountsKey(exceptionMetadata.getUsername(), exceptionMetadata.getDataflowName(), exceptionMetadata.getStageLabel(), exceptionMetadata.getJobId()), false, false,
									approved, !approved);
							count++;
						}
						exceptionRecord.getMetadata().setUsername(userName);
						performUpdateException(exceptionRecord, false, true);
					}
				} else {
					// The first record from an unstarted group after the balance is full marks its
					// timestamp. The scan then ends at the next such record whose timestamp
					// differs from the latest one seen.
					if (!checkingLastGroup) {
						checkingLastGroup = true;
						lastTimestamp = timestamp;
					} else if (timestamp != lastTimestamp) {
						return count; // finished with group
					}
				}
			}
		} finally {
			query.close();
		}
		return count;
	}
	
	@Transactional
	private boolean performBatchAssignExceptionRecords(ExceptionSelection selection, 
			final String userName, UserCountsValuesMap users, MutableInt count) {
		// Loads the current page with full data and group non-exceptions, reassigns records not
		// already owned by userName and counts every record moved.
		List<ExceptionRecord> exceptionRecords = getExceptions(selection, true, false, true);
		int exceptionCount = exceptionRecords.size();
		int assignedBefore = count.intValue();
		for (ExceptionRecord exceptionRecord : exceptionRecords) {
			ExceptionMetadata exceptionMetadata = exceptionRecord.getMetadata();
			
			if (!userName.equals(exceptionMetadata.getUsername())) {
				boolean approved = exceptionMetadata.getApproved();
				if (!exceptionMetadata.isGroupNonException()) {
					users.addGroupValuesKey(new UserCountsKey(userName, exceptionMetadata.getDataflowName(), exceptionMetadata.getStageLabel(), exceptionMetadata.getJobId()), approved, !approved, false, false);
					users.addGroupValuesKey(new UserCountsKey(exceptionMetadata.getUsername(), exceptionMetadata.getDataflowName(), exceptionMetadata.getStageLabel(), exceptionMetadata.getJobId()), false, false,
							approved, !approved);
				}
				exceptionRecord.getMetadata().setUsername(userName);
				performUpdateException(exceptionRecord, false, true);
				count.add(1);
			}
		}
		// A full page means more may remain. Records already owned by userName stay in the
		// selection, so a page that assigned nothing would come back again and ends the batches.
		return exceptionCount == MAXIMUM_EXCEPTIONS && count.intValue() > assignedBefore;
	}

	/**
	 * Get all users counts
	 * 
	 * @return the users status counts
	 */
	@Override
	public UsersStatusCounts getAllUserCounts() {
		return userCountsManager.getAllUserCounts();
	}

	/**
	 * Returns sorted dataflow, stage and job options from the user's count rows the caller may
	 * see, plus domains and metrics from every dataflow and stage of that user.
	 */
	@Override
	public Map<String, List<String>> getSelectionOptions(String username) {
		ExceptionFilterOptions exceptionFilterOptions = new ExceptionFilterOptions();
		Set<String> dataflows = new HashSet<>();
		Set<String> stages = new HashSet<>();
		Set<String> jobIds = new HashSet<>();
		
		getUsersDataflowsStagesAndJobIds(username, dataflows, stages, jobIds);
		List<String> dataflowList = new ArrayList<>(dataflows);
		List<String> stageList = new ArrayList<>(stages);
		List<String> jobIdList = new ArrayList<>(jobIds);
		Collections.sort(dataflowList);
		Collections.sort(stageList);
		Collections.sort(jobIdList);
		
		List<String> domains = new ArrayList<>();
		List<String> metrics = new ArrayList<>();
		// Empty dataflow and stage strings are passed so that domains and metrics are not narrowed
		// to one stage.
		populateUsersDataflowStageDomainMetrics(username, "", "", domains, metrics);
		Collections.sort(domains);
		exceptionFilterOptions.setDomains(domains);
		Collections.sort(metrics);
		Map<String, List<String>> options = new HashMap<>();
		options.put("dataflowName", dataflowList);
		options.put("stageLabel", stageList);
		options.put("jobId", jobIdList);
		options.put("domain", domains);
		options.put("metric", metrics);
		return options;
	}
	
	/**
	 * Lists the dataflows with their stages, and the domains and metrics, from monitor results of
	 * the last 30 days that the user may read.
	 */
	@Override
	public ExceptionTrendReportOptions getExceptionTrendReportOptions() {
		Map<String,DataflowStages> dataflowStagesMap = new HashMap<>();
		Set<String> domains = new HashSet<>();
		Set<String> metrics = new HashSet<>();
		QuerySettings querySettings = new QuerySettings();
		List<SortField> sortFields = new ArrayList<>();
		SortField dataflowNameSortField = new SortField("dataflowName", true);
		SortField stageLabelSortField = new SortField("stageLabel", true);
		sortFields.add(dataflowNameSortField);
		sortFields.add(stageLabelSortField);
		List<FilterOption> filterOptions = new ArrayList<>();
		FilterOption dateFilterOption = new FilterOption();
		dateFilterOption.setFieldName("jobRunDate");
		dateFilterOption.setOperator(FilterOption.Operator.greaterEqual);
		// Long arithmetic keeps the product at 2,592,000,000 ms; computed in int it would pass
		// 2,147,483,647 and wrap around.
		final long period = 30L * 24L * 60L * 60L * 1000L;
		Date fromDate = new Date(new Date().getTime() - period);
		dateFilterOption.setValue(fromDate);
		filterOptions.add(dateFilterOption);
		querySettings.setQueryFields(filterOptions);
		querySettings.setSortFields(sortFields);

		try (Query<PersistentExceptionMonitorConditionResults> query = exceptionMonitorConditionResultsPersistenceManager.getExceptionMonitorQuery(querySettings)) {
			String currentDataflow = "";
			List<String> stages = new ArrayList<>();
			for (PersistentExceptionMonitorConditionResults results : query.execute()) {
				if (exceptionSecurity.hasRead(results.dataflowName, results.stageLabel)) {
					// Results are sorted by dataflow then stage, so each dataflow appears in one
					// run and its stage list is built in a single pass.
					if (!currentDataflow.equals(results.dataflowName)) {
						currentDataflow = results.dataflowName;
						DataflowStages dataflowStages = new DataflowStages();
						stages = new ArrayList<>();
						dataflowStages.stages = stages;
						dataflowStagesMap.put(currentDataflow, dataflowStages);
					}
					if (!stages.contains(results.stageLabel)) {
						stages.add(results.stageLabel);
					}
					domains.add(results.domain);
					metrics.add(results.metric);
				}
			}
		}
		List<String> domainList = new ArrayList<>(domains);
		List<String> metricList = new ArrayList<>(metrics);
		domainList.sort((String o1, String o2) -> o1.compareTo(o2));
		metricList.sort((String o1, String o2) -> o1.compareTo(o2));
		
		ExceptionTrendReportOptions options = new ExceptionTrendReportOptions();
		options.dataflowStages = dataflowStagesMap;
		options.domains = domainList;
		options.metrics = metricList;

		return options;
	}
	
	/**
	 * Sums readable monitor results into report series with totals and per-date history. Results
	 * default to the last 30 days, periodDays overrides the window and any other non-null setting
	 * other than lineDetail becomes an equality filter.
	 */
	@Override
	public ExceptionTrendReportData getExceptionTrendReportData(ExceptionTrendReportSettings settings) {
		String lineDetail = "domainMetric";
		ExceptionTrendReportData reportData = new ExceptionTrendReportData();		
		QuerySettings querySettings = new QuerySettings();
		Map<String, String> params = settings.getSettings();
		List<FilterOption> filterOptions = new ArrayList<>();
		FilterOption dateFilterOption = new FilterOption();
		dateFilterOption.setFieldName("jobRunDate");
		dateFilterOption.setOperator(FilterOption.Operator.greaterEqual);
		long period = 30L * 24L * 60L * 60L * 1000L;
		Date fromDate = new Date(new Date().getTime() - period);
		dateFilterOption.setValue(fromDate);
		filterOptions.add(dateFilterOption);
		for (String key : params.keySet()) {
			if (params.get(key) != null) {
				if ("periodDays".equals(key)) {
					// For example, periodDays "7" gives 604,800,000 ms. A non-numeric value throws
					// NumberFormatException.
					period = Long.valueOf(params.get(key)) * 24L * 60L * 60L * 1000L;
					fromDate = new Date(new Date().getTime() - period);
					dateFilterOption.setValue(fromDate);
				} else if ("lineDetail".equals(key)) {
		    		lineDetail = settings.getSettings().get("lineDetail");
				} else {
					FilterOption filterOption = new FilterOption();
					filterOption.setFieldName(key);
					filterOption.setOperator(FilterOption.Operator.equal);
					filterOption.setValue(params.get(key));
					filterOptions.add(filterOption);
				}
			}
		}
		querySettings.setQueryFields(filterOptions);
		try (Query<PersistentExceptionMonitorConditionResults> query = exceptionMonitorConditionResultsPersistenceManager.getExceptionMonitorQuery(querySettings)) {
			for (PersistentExceptionMonitorConditionResults results : query.execute()) {
				if (exceptionSecurity.hasRead(results.dataflowName, results.stageLabel)) {
					String domain = results.domain;
					String metric = results.metric;
					String dataflow = results.dataflowName;
					String stage = results.stageLabel;
					// "dataflowStage" groups lines by dataflow then stage, "domainMetric" (the
					// default) by domain then metric, and any other value by metric then domain.
					switch (lineDetail) {
					case "dataflowStage":
						ExceptionTrendReportMetricData dataflowData = reportData.reportData.get(dataflow);
						if (dataflowData == null) {
							dataflowData = new ExceptionTrendReportMetricData();
							reportData.reportData.put(dataflow, dataflowData);
						}
						if (!dataflowData.lineData.containsKey(stage)) {
							dataflowData.lineData.put(stage, new ExceptionTrendReportLineData());
						}
						dataflowData.totalFailures += results.exceptionCount;
						dataflowData.totalRecords += results.recordCount;
						
						ExceptionTrendReportLineData lineData = dataflowData.lineData.get(stage);
						lineData.totalFailures += results.exceptionCount;
						lineData.totalRecords += results.recordCount;
						
						ExceptionTrendReportLineDataItem item = getExceptionTrendReportLineDataItem(lineData, results.jobRunDate);
						item.failures += results.exceptionCount;
						item.records += results.recordCount;
						
						ExceptionTrendReportLineDataItem dataflowDataItem = getExceptionTrendReportLineDataItem(dataflowData, results.jobRunDate);
						dataflowDataItem.failures += results.exceptionCount;
						dataflowDataItem.records += results.recordCount;
						
						break;
					case "domainMetric":						
						ExceptionTrendReportMetricData domainData = reportData.reportData.get(domain);
						if (domainData == null) {
							domainData = new ExceptionTrendReportMetricData();
							reportData.reportData.put(domain, domainData);
						}
						if (!domainData.lineData.containsKey(metric)) {
							domainData.lineData.put(metric, new ExceptionTrendReportLineData());
						}
						domainData.totalFailures += results.exceptionCount;
						domainData.totalRecords += results.recordCount;
						
						ExceptionTrendReportLineData metricLineData = domainData.lineData.get(metric);
						metricLineData.totalFailures += results.exceptionCount;
						metricLineData.totalRecords += results.recordCount;
						
						ExceptionTrendReportLineDataItem metricLineItem = getExceptionTrendReportLineDataItem(metricLineData, results.jobRunDate);
						metricLineItem.failures += results.exceptionCount;
						metricLineItem.records += results.recordCount;
						
						ExceptionTrendReportLineDataItem domainDataItem = getExceptionTrendReportLineDataItem(domainData, results.jobRunDate);
						domainDataItem.failures += results.exceptionCount;
						domainDataItem.records += results.recordCount;
						
						break;
					default:
						ExceptionTrendReportMetricData metricData = reportData.reportData.get(metric);
						if (metricData == null) {
							metricData = new ExceptionTrendReportMetricData();
							reportData.reportData.put(metric, metricData);
						}
						if (!metricData.lineData.containsKey(domain)) {
							metricData.lineData.put(domain, new ExceptionTrendReportLineData());
						}
						metricData.totalFailures += results.exceptionCount;
						metricData.totalRecords += results.recordCount;
						
						ExceptionTrendReportLineData domainLineData = metricData.lineData.get(domain);
						domainLineData.totalFailures += results.exceptionCount;
						domainLineData.totalRecords += results.recordCount;
						
						ExceptionTrendReportLineDataItem domainLineItem = getExceptionTrendReportLineDataItem(domainLineData, results.jobRunDate);
						domainLineItem.failures += results.exceptionCount;
						domainLineItem.records += results.recordCount;
						
						ExceptionTrendReportLineDataItem metricDataItem = getExceptionTrendReportLineDataItem(metricData, results.jobRunDate);
						metricDataItem.failures += results.exceptionCount;
						metricDataItem.records += results.recordCount;
						
						break;					
					}
				}
			}
		}
		return reportData;
	}
	
	/**
	 * Finds the history item for the date, or appends a new one. Dates must match exactly, so two
	 * results on the same run date share one item.
	 */
	private ExceptionTrendReportLineDataItem getExceptionTrendReportLineDataItem(ExceptionTrendReportLineData lineData, Date date) {
		for (ExceptionTrendReportLineDataItem dataItem : lineData.history) {
			if (date.equals(dataItem.date)) {
				return dataItem;
			}
		}
		ExceptionTrendReportLineDataItem dataItem = new ExceptionTrendReportLineDataItem();
		dataItem.date = date;
		lineData.history.add(dataItem);
		return dataItem;
	}

	/**
	 * Same lookup for the top-level series, but after adding an item the history is re-sorted by
	 * date.
	 */
	private ExceptionTrendReportLineDataItem getExceptionTrendReportLineDataItem(ExceptionTrendReportMetricData lineData, Date date) {
		for (ExceptionTrendReportLineDataItem dataItem : lineData.history) {
			if (date.equals(dataItem.date)) {
				return dataItem;
			}
		}
		ExceptionTrendReportLineDataItem dataItem = new ExceptionTrendReportLineDataItem();
		dataItem.date = date;
		lineData.history.add(dataItem);
		lineData.history.sort((ExceptionTrendReportLineDataItem o1, ExceptionTrendReportLineDataItem o2) -> o1.date.compareTo(o2.date));
		return dataItem;
	}

	/**
	 * A dataflow is required. The job id is passed through as given to delete the monitor results.
	 */
	@Override
	public void deleteExceptionTrendReportData(String dataflow, String jobId) throws ExceptionManagerException {
		if (StringUtils.isEmpty(dataflow)) {
			throw new ExceptionManagerException("dataflow must be specified");
		}
		persistenceManager.deleteJobExceptionResults(dataflow, jobId);
	}
	
	private boolean isStringNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

	/**
	 * Returns the dataflow and job pairs where every stage row passes hasDelete, sorted by
	 * dataflow name then job id as text, so "10" sorts before "9". Set lookups rely on DataflowJob
	 * equality.
	 */
	@Override
	public List<DataflowJob> getJobsWithDeletableExceptions() {
		
		Set<DataflowJob> dataflowJobs = new HashSet<>();
		Set<DataflowJob> excludedDataflowJobs = new HashSet<>();
		List<PersistentUserCounts> userCountsList = userCountsManager.getAllPersistentUserCounts();
		for (PersistentUserCounts userCounts : userCountsList) {
			DataflowJob dataflowJob = new DataflowJob();
			dataflowJob.dataflowName = userCounts.dataflowName;
			dataflowJob.jobId = userCounts.jobId;
			// A single denied stage excludes the pair for good and removes it if an earlier stage
			// had added it.
			if (!excludedDataflowJobs.contains(dataflowJob)) {
				boolean hasPermission = exceptionSecurity.hasDelete(userCounts.dataflowName, userCounts.stageLabel);
				if (hasPermission) {
					if (!dataflowJobs.contains(dataflowJob)) {
						dataflowJobs.add(dataflowJob);
					}
				} else {
					excludedDataflowJobs.add(dataflowJob);
					dataflowJobs.remove(dataflowJob);
				}
			}
		}
		List<DataflowJob> dataflowJobList = new ArrayList<>();
		for (DataflowJob dataflowJob : dataflowJobs) {
			dataflowJobList.add(dataflowJob);
		}
		Collections.sort(dataflowJobList, (DataflowJob o1, DataflowJob o2) -> o1.dataflowName.compareTo(o2.dataflowName) != 0 ? o1.dataflowName.compareTo(o2.dataflowName) : o1.jobId.compareTo(o2.jobId));
		return dataflowJobList;
	}

	/**
	 * Unlike the deletable list, a pair is included if any one of its stages passes hasWrite.
	 */
	@Override
	public List<DataflowJob> getJobsWithUpdatableExceptions() {
		
		Set<DataflowJob> dataflowJobs = new HashSet<>();
		List<PersistentUserCounts> userCountsList = userCountsManager.getAllPersistentUserCounts();
		for (PersistentUserCounts userCounts : userCountsList) {
			DataflowJob dataflowJob = new DataflowJob();
			dataflowJob.dataflowName = userCounts.dataflowName;
			dataflowJob.jobId = userCounts.jobId;
			boolean hasPermission = exceptionSecurity.hasWrite(userCounts.dataflowName, userCounts.stageLabel);
			if (hasPermission) {
				if (!dataflowJobs.contains(dataflowJob)) {
					dataflowJobs.add(dataflowJob);
				}
			}
		}
		List<DataflowJob> dataflowJobList = new ArrayList<>();
		for (DataflowJob dataflowJob : dataflowJobs) {
			dataflowJobList.add(dataflowJob);
		}
		Collections.sort(dataflowJobList, (DataflowJob o1, DataflowJob o2) -> o1.dataflowName.compareTo(o2.dataflowName) != 0 ? o1.dataflowName.compareTo(o2.dataflowName) : o1.jobId.compareTo(o2.jobId));
		return dataflowJobList;
	}

	@Override
	public Collection<AccountInfo> getAllUsers() {
		return productSecurityManager.listUsers();
	}

	@Override
	public void resetUserCounts(String username, String dataflow, String jobId) {
		userCountsManager.resetUserCounts(username, dataflow, jobId);
	}

	/**
	 * Builds dataflows, each with its sorted stages, from user count rows the caller owns or may
	 * write to. A null username means no owner filter. Dataflows keep the order first seen.
	 */
	@Override
	public List<Dataflow> getDataflows(String username) {
		QuerySettings querySettings = new QuerySettings();
		List<FilterOption> filterOptions = new ArrayList<>();
		if (username != null) {
			FilterOption filterOption = new FilterOption();
			filterOption.setFieldName("username");
			filterOption.setValue(username);
			filterOptions.add(filterOption);
		}
		querySettings.setQueryFields(filterOptions);
		List<PersistentUserCounts> userCountsList = userCountsManager.getUserCounts(querySettings);
		List<Dataflow> dataflowsList = new ArrayList<>();
		Map<String, Dataflow> dataflows = new HashMap<>();
		for (PersistentUserCounts persistentUserCounts : userCountsList) {
			Boolean hasPermission = getUserName().equals(persistentUserCounts.username) ||
					exceptionSecurity.hasWrite(persistentUserCounts.dataflowName, persistentUserCounts.stageLabel);
			if (hasPermission) {
				Dataflow dataflow = dataflows.get(persistentUserCounts.dataflowName);
				if (dataflow == null) {
					dataflow = new Dataflow(persistentUserCounts.dataflowName);
					dataflows.put(persistentUserCounts.dataflowName, dataflow);
					dataflowsList.add(dataflow);
				}
				if (!dataflow.getStages().contains(persistentUserCounts.stageLabel)) {
					dataflow.getStages().add(persistentUserCounts.stageLabel);
				}
			}
		}
		for (Dataflow dataflow : dataflowsList) {
			Collections.sort(dataflow.getStages());
		}
		return dataflowsList;
	}

	/**
	 * Returns sorted job ids from the user's count rows, and sorted domains and metrics, narrowed
	 * to the given dataflow and stage.
	 */
	@Override
	public ExceptionFilterOptions getFilterOptions(String username, String dataflow, String stageLabel) {

		ExceptionFilterOptions exceptionFilterOptions = new ExceptionFilterOptions();
		List<String> jobIds = getUsersDataflowStageJobIds(username, dataflow, stageLabel);
		Collections.sort(jobIds);
		exceptionFilterOptions.setJobIds(jobIds);
		
		List<String> domains = new ArrayList<>();
		List<String> metrics = new ArrayList<>();
		populateUsersDataflowStageDomainMetrics(username, dataflow, stageLabel, domains, metrics);
		Collections.sort(domains);
		exceptionFilterOptions.setDomains(domains);
		Collections.sort(metrics);
		exceptionFilterOptions.setMetrics(metrics);
		return exceptionFilterOptions;
	}
	
	/**
	 * Job ids come straight from the count rows, with no permission filter.
	 */
	private List<String> getUsersDataflowStageJobIds(String username, String dataflow, String stageLabel) {
		List<String> jobIds = new ArrayList<>();
		ExceptionSelection selection = new ExceptionSelection();
		selection.username = username;
		selection.dataflowName = dataflow;
		selection.stageLabel = stageLabel;

		List<PersistentUserCounts> userCountsList = userCountsManager.getUserCounts(selection);
		for (PersistentUserCounts userCounts : userCountsList) {
			jobIds.add(userCounts.jobId);
		}
		return jobIds;
	}

	/**
	 * Adds the dataflow, stage and job of each count row the caller owns or may write to into the
	 * given sets, which remove repeats.
	 */
	private void getUsersDataflowsStagesAndJobIds(String username, Set<String> dataflows, Set<String> stages, Set<String> jobIds) {
		ExceptionSelection selection = new ExceptionSelection();
		selection.username = username;
		List<PersistentUserCounts> userCountsList = userCountsManager.getUserCounts(selection);
		for (PersistentUserCounts userCounts : userCountsList) {
			Boolean hasPermission = getUserName().equals(userCounts.username) ||
					exceptionSecurity.hasWrite(userCounts.dataflowName, userCounts.stageLabel);
			if (hasPermission) {
				dataflows.add(userCounts.dataflowName);
				stages.add(userCounts.stageLabel);
				jobIds.add(userCounts.jobId);
			}
		}
	}
	
	private void populateUsersDataflowStageDomainMetrics(String username, String dataflow, String stageLabel, List<String> domains, List<String> metrics) {
		populateUsersDataflowStage(username, dataflow, stageLabel, "domain", domains);
		populateUsersDataflowStage(username, dataflow, stageLabel, "metric", metrics);
	}

	/**
	 * Runs a distinct aggregate over the named property and its conditions path, and adds each
	 * value not already in the list. A result may be a list of values or a single string.
	 */
	@SuppressWarnings("unchecked")
	private void populateUsersDataflowStage(String username, String dataflow, String stageLabel, String entityName, List<String> entities) {
		ExceptionSelection selection = new ExceptionSelection();
		selection.username = username;
		selection.dataflowName = dataflow;
		selection.stageLabel = stageLabel;

		final AggregateSelect select = persistenceManager.getEntityManager().createStatementBuilder().selectAggregate(ExceptionNoDataView.class);
		select.distinct(entityName, "conditions." + entityName);
		buildSelect(select, selection, false, true);
		try (Query<AggregateResult> aggregateQuery = persistenceManager.getAggregateQuery(select)) {
			ResultSet<AggregateResult> results = aggregateQuery.execute();
			List<AggregateResult> aggregates = results.asList();
		    if (aggregates.size() > 0) {
		    	for (AggregateResult result : aggregates) {
		    		Object value = result.get(entityName);
		    		if (List.class.isAssignableFrom(value.getClass())) {
		    	    	for (String entity : (List<String>) value) {
		    	    		if (!entities.contains(entity)) {
		    	    			entities.add(entity);
		    	    		}
		    	    	}
		    		} else if (String.class.isAssignableFrom(value.getClass())) {
		    			String entity = (String) result.get(entityName);
		    			if (entity != null && !entities.contains(entity)) {
	    	    			entities.add(entity);
		    			}
		    		}
		    	}
			}
		}
	}
	
	/**
	 * Does nothing when the dataflow is empty. Without a stage label, the override for the whole
	 * dataflow is deleted.
	 */
	@Override
	@Transactional
	public void clearSecurityOverride(String dataflow, String stageLabel) {
		if (!StringUtils.isEmpty(dataflow)) {
			if (!StringUtils.isEmpty(stageLabel)) {
				exceptionSecurity.deleteEntity(dataflow, stageLabel);
			} else {
				exceptionSecurity.deleteEntity(dataflow);
			}
		}
	}

	/**
	 * Audits the read, sorts by timestamp when no job or sort is given, and returns the records
	 * with hidden fields removed and group non-exceptions left out.
	 */
	@Override
	public ExceptionsResponse listJsonExceptions(ExceptionSelection selection) throws ExceptionManagerException {
		LogEvent logEvent = newQueryLogEvent(null, AUDIT_TYPE, "Read", selection);
		audit(logEvent);
		if (StringUtil.isBlank(selection.jobId) && !selection.hasSortFields()) {
			selection.addSortField(new SortField("metadata:timestamp", true));
		}
		List<ExceptionRecord> exceptionRecords = getExceptions(selection, false, true, true);

		return convertToExceptionsResponse(exceptionRecords);
	}
	
	/**
	 * Finds the first matching record and returns every record that shares its group value, with
	 * hidden columns removed. No match gives an empty response.
	 */
	@Override
	public ExceptionsResponse listDuplicateExceptions(ExceptionSelection selection) throws ExceptionManagerException {
		LogEvent logEvent = newQueryLogEvent(null, AUDIT_TYPE, "Read", selection);
		audit(logEvent);
		if (StringUtil.isBlank(selection.jobId) && !selection.hasSortFields()) {
			selection.addSortField(new SortField("metadata:timestamp", true));
		}
		// The size is set to 1, because only one record is needed to find the group to list.
		selection.size = 1;
		List<ExceptionRecord> exceptionRecords = getExceptions(selection, false, true, true);
		List<ExceptionRecord> duplicateExceptionRecords = new ArrayList<>();
		if (exceptionRecords.size() >= 1) {
			ExceptionRecord exceptionRecord = exceptionRecords.get(0);
			ExceptionMetadata exceptionMetadata = exceptionRecord.getMetadata();
			String username = exceptionMetadata.getUsername();
			String dataflow = exceptionMetadata.getDataflowName();
			String stageLabel = exceptionMetadata.getStageLabel();
			String jobId = exceptionMetadata.getJobId();

			String groupColumn = exceptionMetadata.getGroupColumn();
			Object groupValue = exceptionRecord.getData().get(groupColumn);
    		FilterOption groupValueFilter = new FilterOption();
    		groupValueFilter.setFieldName(groupColumn);
    		groupValueFilter.setOperator(FilterOption.Operator.equal);
    		groupValueFilter.setValue(groupValue);
    		PersistentStageMetadata stageMetadata = getStageMetadata(dataflow, stageLabel);
    		duplicateExceptionRecords = getListDuplicateExceptions(username, dataflow, stageLabel, jobId, groupValueFilter, stageMetadata);
    		
		}

		return convertToExceptionsResponse(duplicateExceptionRecords);
	}

	/**
	 * Like listJsonExceptions, but includes group non-exceptions and never adds a default sort.
	 */
	@Override
	public ExceptionsResponse listAllJsonExceptions(ExceptionSelection selection) throws ExceptionManagerException {
		LogEvent logEvent = newQueryLogEvent(null, AUDIT_TYPE, "Read", selection);
		audit(logEvent);
		List<ExceptionRecord> exceptionRecords = getExceptions(selection, true, true, true);

		return convertToExceptionsResponse(exceptionRecords);
	}
	
	private ExceptionsResponse convertToExceptionsResponse(List<ExceptionRecord> exceptionRecords) throws ExceptionManagerException {
		ExceptionsResponse exceptionsResponse = new ExceptionsResponse(exceptionRecords);
		return exceptionsResponse;
	}

	/**
	 * Adds only the selection fields that are non-empty to the audit event, under fixed labels.
	 */
	private LogEvent newQueryLogEvent(String objectId, String objectType, String event, ExceptionSelection selection) {
		LogEvent logEvent = new LogEvent(objectId, objectType, event);
		if (!isStringNullOrEmpty(selection.username)) {
			logEvent.additionalData("Username", String.valueOf(selection.username));
		}
		if (!isStringNullOrEmpty(selection.dataflowName)) {
			logEvent.additionalData("DataflowName", String.valueOf(selection.dataflowName));
		}
		if (!isStringNullOrEmpty(selection.stageLabel)) {
			logEvent.additionalData("StageLabel", String.valueOf(selection.stageLabel));
		}
		if (!isStringNullOrEmpty(selection.jobId)) {
			logEvent.additionalData("JobId", String.valueOf(selection.jobId));
		}
		if (!isStringNullOrEmpty(selection.domain)) {
			logEvent.additionalData("Domain", String.valueOf(selection.domain));
		}
		if (!isStringNullOrEmpty(selection.metric)) {
			logEvent.additionalData("Metric", String.valueOf(selection.metric));
		}
		return logEvent;
	}

	/**
	 * Adds every query field under its normalised name. A null value is recorded as the text
	 * "null".
	 */
	private LogEvent newQueryLogEvent(String objectId, String objectType, String event, List<FilterOption> queryFields) {
		LogEvent logEvent = new LogEvent(objectId, objectType, event);
		if (queryFields != null) {
			for (FilterOption option : queryFields) {
				logEvent.additionalData(normaliseCamelCaseString(option.getFieldName()), String.valueOf(option.getValue()));
			}
		}
		return logEvent;
	}
	
	private void audit(LogEvent logEvent) {
		settingsManager.audit(logEvent);
	}
	
	/**
	 * For example, "dataflowName" becomes "Dataflow Name" and "jobId" becomes "Job Id". The input
	 * must not be empty, or charAt(0) throws.
	 */
	private String normaliseCamelCaseString(String changeString){	
		//add space before any capital letter
		String returnString = changeString.replaceAll("([A-Z])", " $0"); 
		//make first letter capital
		returnString = Character.toUpperCase(returnString.charAt(0)) + returnString.substring(1);
		return returnString;
	}

	@Override
	public DataflowsStatusCounts getUserDataflowCounts(String username) {
		List<PersistentUserCounts> persistentUserCountsList = userCountsManager.getUserJobCount(username);
		return getDataflowsStatusCounts(persistentUserCountsList);
	}
	
	@Override
	public DataflowsStatusCounts getAllDataflowCounts() {
		List<PersistentUserCounts> persistentUserCountsList = userCountsManager.getAllJobCount();
		return getDataflowsStatusCounts(persistentUserCountsList);
	}

	/**
	 * Adds up counts for rows the caller owns or may write to. When every row is visible, records
	 * in the store beyond the counted total are reported as group non-exceptions.
	 */
	private DataflowsStatusCounts getDataflowsStatusCounts(List<PersistentUserCounts> persistentUserCountsList) {
		boolean canSeeAllExceptions = true;
		DataflowsStatusCounts dataflowsStatusCounts = new DataflowsStatusCounts();
		for (PersistentUserCounts persistentUserCounts : persistentUserCountsList) {
			Boolean hasPermission = persistentUserCounts.username.equals(getUserName()) ||
					exceptionSecurity.hasWrite(persistentUserCounts.dataflowName, persistentUserCounts.stageLabel);
			if (hasPermission) {
				addToDataflowStageCounts(persistentUserCounts, dataflowsStatusCounts);
			} else {
				canSeeAllExceptions = false;
			}
		}
		if (canSeeAllExceptions) {
			long totalRecords = persistenceManager.getTotalExceptionRecordCount();
			if (totalRecords > dataflowsStatusCounts.getTotal()) {
				dataflowsStatusCounts.groupNonExceptions  = totalRecords - dataflowsStatusCounts.getTotal();
			}
		}
		return dataflowsStatusCounts;
	}

	/**
	 * Gets or creates the dataflow and stage entries, adds the row's approved and notApproved to
	 * stage, dataflow and grand totals, then stores the entries back.
	 */
	private void addToDataflowStageCounts(PersistentUserCounts persistentUserCounts, DataflowsStatusCounts dataflowsStatusCounts) {
		DataflowCounts dataflowCounts;
		StatusCounts stageCounts;
		String dataflow = persistentUserCounts.dataflowName;
		if (dataflowsStatusCounts.detail.keySet().contains(dataflow)) {
			dataflowCounts = dataflowsStatusCounts.detail.get(dataflow);
		} else {
			dataflowCounts = new DataflowCounts();
		}
		dataflowCounts.incrementCounts(persistentUserCounts.approved, persistentUserCounts.notApproved);

		String stage = persistentUserCounts.stageLabel;
		if (dataflowCounts.detail.keySet().contains(stage)) {
			stageCounts = dataflowCounts.detail.get(stage);
		} else {
			stageCounts = new StatusCounts();
		}
		stageCounts.incrementCounts(persistentUserCounts.approved, persistentUserCounts.notApproved);

		dataflowCounts.detail.put(stage, stageCounts);
		dataflowsStatusCounts.detail.put(dataflow, dataflowCounts);
		dataflowsStatusCounts.incrementCounts(persistentUserCounts.approved, persistentUserCounts.notApproved);
	}

	/**
	 * Numbers the field names in list order for column positions and stores them with the rest of
	 * the stage settings. For example, Name and City get 0 and 1, and a repeated name keeps its
	 * last position.
	 */
	@Override
	public void setStageMetadata(String dataflowName, String stageLabel, List<String> fieldNames, List<String> hiddenColumns,
			Map<String, String> columnLookups, List<Field> fields, List<String> readOnlyFields, RevalidateAction revalidateAction) {
		int index = 0;
		Map<String, Integer> columnOrder = new HashMap<>();
		for (String field : fieldNames) {
			columnOrder.put(field, index);
			index++;
		}
		StageMetadataKey stageMetadataKey = new StageMetadataKey(dataflowName, stageLabel);
		stageMetadataPersistenceManager.persist(stageMetadataKey, columnOrder, hiddenColumns, columnLookups, fields, readOnlyFields, revalidateAction);
	}

	/**
	 * Returns the stage's hidden columns, or an empty list when there is no metadata or no hidden
	 * columns.
	 */
	private List<String> getHiddenFields(String dataflowName, String stageLabel) {
		PersistentStageMetadata stageMetadata = getStageMetadata(dataflowName, stageLabel);
		return stageMetadata != null && stageMetadata.hiddenColumns != null ? stageMetadata.hiddenColumns : new ArrayList<>();
	}

	private PersistentStageMetadata getStageMetadata(ExceptionMetadata exceptionMetadata) {
		String dataflowName = exceptionMetadata.getDataflowName();
		String stageLabel = exceptionMetadata.getStageLabel();
		return getStageMetadata(dataflowName, stageLabel);
	}

	private PersistentStageMetadata getStageMetadata(String dataflowName, String stageLabel) {
		StageMetadataKey stageMetadataKey = new StageMetadataKey(dataflowName, stageLabel);
		return stageMetadataPersistenceManager.get(stageMetadataKey);
	}

	/**
	 * Same fallback for metadata already loaded, so callers can loop without null checks.
	 */
	private List<String> getNonNullHiddenColumns(PersistentStageMetadata stageMetadata) {
		return stageMetadata != null && stageMetadata.hiddenColumns != null ? stageMetadata.hiddenColumns : new ArrayList<>();
	}

	private List<String> getNonNullReadOnlyFields(PersistentStageMetadata stageMetadata) {
		return stageMetadata != null && stageMetadata.readOnlyFields != null ? stageMetadata.readOnlyFields : new ArrayList<>();
	}
	
	/**
	 * Takes the dataflow and stage from the dataflowName and stageLabel query fields, using "" for
	 * a missing one, and returns that stage's hidden columns. Null query fields give an empty
	 * list.
	 */
	private List<String> getHiddenFields(QuerySettings querySettings) {
		PersistentStageMetadata stageMetadata = null;
		List<FilterOption> filterOptions = querySettings.getQueryFields();
		if (filterOptions != null) {
			String dataflowName = "", stageLabel = "";
			for (FilterOption filterOption : filterOptions) {
				switch (filterOption.getFieldName()) {
				case "dataflowName":
					dataflowName = (String) filterOption.getValue();
					break;
				case "stageLabel":
					stageLabel = (String) filterOption.getValue();
					break;
				default:
					break;
				}
			}
			StageMetadataKey stageMetadataKey = new StageMetadataKey(dataflowName, stageLabel);
			stageMetadata = stageMetadataPersistenceManager.get(stageMetadataKey);
		}
		return stageMetadata != null && stageMetadata.hiddenColumns != null ? stageMetadata.hiddenColumns : new ArrayList<>();
	}

	/**
	 * The performance accessors from here forward unchanged to performanceCountsManager.
	 */
	@Override
	public List<UserPerformanceCounts> getUserPerformanceCounts() {
		return performanceCountsManager.getUserPerformanceCounts();
	}

	@Override
	public ProgressData getProgressData(String periodType, int periods) {
		return performanceCountsManager.getProgressData(periodType, periods);
	}

	@Override
	public List<ProgressData> getUsersProgressData(String periodType, int periods) {
		// Passes null as the user name to the per-user progress query.
		return getUsersProgressData(null, periodType, periods);
	}

	@Override
	public List<ProgressData> getUsersProgressData(String userName, String periodType, int periods) {
		return performanceCountsManager.getUsersProgressData(userName, periodType, periods);
	}

	@Override
	public List<ProgressData> getDataflowsProgressData(String periodType, int periods) {
		return getUserDataflowsProgressData(null, periodType, periods);
	}

	@Override
	public List<ProgressData> getUserDataflowsProgressData(String userName, String periodType, int periods) {
		return performanceCountsManager.getUserDataflowsProgressData(userName, periodType, periods);
	}

	@Override
	public void deleteUserPerformanceData(int months) {
		performanceCountsManager.deleteUserPerformanceData(months);
	}

	@Override
	public boolean getDoAuditing() {
		return settingsManager.getDoAuditing();
	}

	@Override
	public boolean getDoReporting() {
		return settingsManager.getDoReporting();
	}

	/**
	 * This flag decides whether savePerformanceData writes anything.
	 */
	@Override
	public boolean getDoTrackingProgress() {
		return settingsManager.getDoTrackingProgress();
	}

	@Override
	public int getKeepDQPerformanceMonths() {
		return settingsManager.getKeepDQPerformanceMonths();
	}

	@Override
	public List<Setting> getSettings() {
		return settingsManager.getSettings();
	}

	@Override
	public List<Setting> updateSettings(List<Setting> settings) {
		return settingsManager.updateSettings(settings);
	}
	
	/**
	 * Deletes the version history of jobs that still have versions but no remaining exceptions,
	 * leaving jobs with live exceptions untouched.
	 */
	@Override
	public void deleteExceptionVersions() {
		List<String> exceptionJobIds = persistenceManager.getAllJobsWithExceptions();
		List<String> versionJobIds = persistenceManager.getAllJobsWithExceptionVersions();
		for (String jobId : versionJobIds) {
			if (!exceptionJobIds.contains(jobId)) {
				persistenceManager.deleteJobExceptionVersions(jobId);
			}
		}
	}
}
