/*
 * Stores, looks up and removes exception records and the job data tied to them, using an injected
 * EntityManager, and answers lookups over exception approvals. start must run after
 * setEntityManager and before any other call, so that the record and collection-number entities
 * are registered. Job cleanup starts in removeJobExceptions and goes through private loops. Each
 * loop pairs a limited delete with a one-row probe select built from the same dataflow and job
 * filter, and repeats until the probe finds nothing. The lookup methods add parameters in the same
 * order as the bind markers in their clauses, then copy the distinct values or counts into plain
 * Java collections.
 */
package com.g1.dcg.stage.exceptproc.service.repo;

import com.g1.cdq.util.StringUtil;
import com.g1.dcg.stage.exceptproc.monitor.PersistentExceptionMonitorConditionResults;
import com.g1.dcg.stage.exceptproc.service.ExceptionRecord;
import com.g1.dcg.stage.exceptproc.service.FilterOption;
import com.g1.dcg.stage.exceptproc.service.QuerySettings;
import com.g1.dcg.stage.exceptproc.service.QueryUtils;
import com.pb.spectrum.api.persistence.AggregateResult;
import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.api.persistence.Query;
import com.pb.spectrum.api.persistence.query.AggregateSelect;
import com.pb.spectrum.api.persistence.query.Clause;
import com.pb.spectrum.api.persistence.query.Delete;
import com.pb.spectrum.api.persistence.query.Select;
import com.pb.spectrum.api.persistence.query.StatementBuilder;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.transaction.annotation.Transactional;

public class ExceptionPersistenceManager {
    private static final Log log = LogFactory.getLog(ExceptionPersistenceManager.class);
    /**
     * Alias under which count aggregates are read back; it must match the name given to
     * select.count.
     */
    private static final String COUNT = "count";

    // maximum number of rows removed per delete batch
    private static final int DELETE_BATCH_SIZE = 5000;

    /**
     * Injected through the setter and used by every method, so it must be set before start or any
     * query.
     */
    private EntityManager entityManager;

    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    public EntityManager getEntityManager() {
        return entityManager;
    }

    public void start() {
        // ensure that PersistentExceptionRecord is registered
        entityManager.registerEntity(PersistentExceptionRecord.class);

        // ensure that PersistentCollectionNumberRecord is registered
        entityManager.registerEntity(PersistentCollectionNumberRecord.class);
    }

    @Transactional
    public PersistentCollectionNumberRecord persistCollectionNumber(PersistentCollectionNumberRecord collectionNumberRecord) {
        return entityManager.persist(collectionNumberRecord);
    }

    /**
     * The collection number is kept as a single row whose key is the fixed id "CollectionNumber".
     * The method returns null until that row has been persisted.
     */
    public PersistentCollectionNumberRecord getCollectionNumberRecord() {
        PersistentCollectionNumberRecord collectionNumberRecord =
                entityManager.find(PersistentCollectionNumberRecord.class, "CollectionNumber");
        if (collectionNumberRecord != null) {
            return collectionNumberRecord;
        }

        return null;
    }


    /**
     * Wraps the domain record in its persistent entity and returns the entity that the
     * EntityManager hands back, not the argument.
     */
    public PersistentExceptionRecord persist(ExceptionRecord exceptionRecord) {
        return entityManager.persist(new PersistentExceptionRecord(exceptionRecord));
    }

    public void remove(String id) {
        entityManager.remove(PersistentExceptionRecord.class, id);
    }

    /**
     * Removes the job exceptions, metadata, and user counts for one job when jobId is specified.  jobId can be
     * null when dataflowName not blank to remove the job exceptions, metadata,  and user counts for all jobs
     * in the dataflow.
     *
     * @param dataflowName The dataflow
     * @param jobId The job
     * @param userCountsPersistenceManager - user counts persistence manager
     * @param excludeReportData - flag whether we need to delete monitor condition results
     */
    public void removeJobExceptions(String dataflowName, String jobId,
            UserCountsPersistenceManager userCountsPersistenceManager, boolean excludeReportData) {
        // Job ids are gathered before anything is deleted because they come from the user-count
        // rows, and those rows are removed in the last step below.
        Set<String> jobIds = new HashSet<>();
        if (!excludeReportData) {
            if (StringUtil.isBlank(jobId)) {
                if (!StringUtil.isBlank(dataflowName)) {
                    // get a list of all jobs for the dataflow because first batch of exceptions will be deleted
                    // and monitor condition results will need the list of dataflow jobIds
                    QuerySettings querySettings = new QuerySettings();
                    FilterOption filterOption = new FilterOption();
                    filterOption.setFieldName("dataflowName");
                    filterOption.setOperator(FilterOption.Operator.equal);
                    filterOption.setValue(dataflowName);
                    List<FilterOption> queryFields = new ArrayList<FilterOption>();
                    queryFields.add(filterOption);
                    querySettings.setQueryFields(queryFields);

                    // Each user-count row carries one jobId. The set keeps only one copy of a job
                    // that appears in several rows for different users or stages.
                    List<PersistentUserCounts> userCounts = userCountsPersistenceManager.getUserCounts(querySettings);
                    for (PersistentUserCounts userCount : userCounts) {
                        jobIds.add(userCount.jobId);
                    } //for(PersistentUserCounts userCount ...)
                } //if(!StringUtil.isBlank(dataflowName) ...)
            } //if(StringUtil.isBlank(jobId) ...)
            else {
                jobIds.add(jobId);
            } // if (StringUtil.isNotBlank(jobId)

        } // if(!excludeReportData)

        log.info("deleting exceptions in batches of " + DELETE_BATCH_SIZE);
        // The steps run in this order: exceptions, versions, monitor results (only when
        // excludeReportData is false), then user counts. Because the counts go last, the job-id
        // lookup above still finds them.
        deleteJobExceptions(dataflowName, jobId);

        deleteJobExceptionVersions(dataflowName, jobId);
        if (!excludeReportData) {
            // When jobId and dataflowName are both blank, jobIds stays empty and no monitor
            // results are removed, although the other steps then have no filter and cover every
            // row.
            deleteJobExceptionResults(dataflowName, jobIds);
        }
        deleteJobExceptionCounts(dataflowName, jobId);
        log.info("delete of job exceptions: done");
    }

    /*
     * Gets the user counts for the dataflow or job when jobId specified.  jobId can be null
     * when dataflowName not blank to get the user counts for all jobs in the
     * dataflow.
     */
    public List<PersistentUserCounts> getDataflowUserCounts(String dataflowName, String jobId,
            UserCountsPersistenceManager userCountsPersistenceManager) {
        // Each filter is added only for a non-blank argument. If both are blank, an empty filter
        // list is passed on.
        QuerySettings querySettings = new QuerySettings();
        List<FilterOption> queryFields = new ArrayList<FilterOption>();
        querySettings.setQueryFields(queryFields);

        if (!StringUtil.isBlank(dataflowName)) {
            // for dataflowName
            FilterOption filterOption = new FilterOption();
            filterOption.setFieldName("dataflowName");
            filterOption.setOperator(FilterOption.Operator.equal);
            filterOption.setValue(dataflowName);
            queryFields.add(filterOption);
        }

        if (!StringUtil.isBlank(jobId)) {
            // for jobId
            FilterOption jobFilterOption = new FilterOption();
            jobFilterOption.setFieldName("jobId");
            jobFilterOption.setOperator(FilterOption.Operator.equal);
            jobFilterOption.setValue(jobId);
            queryFields.add(jobFilterOption);
        }

        return userCountsPersistenceManager.getUserCounts(querySettings);
    }

    /**
     * Deletes the matching exception records in batches. For example, 12000 matching rows take
     * three passes of 5000, 5000 and 2000 rows, and the probe after the third pass comes back
     * empty.
     */
    private void deleteJobExceptions(String dataflowName, String jobId) {
        Delete deleteExceptions = buildJobDelete(PersistentExceptionRecord.class, dataflowName, jobId);
        Select selectExceptions = buildJobSelect(PersistentExceptionRecord.class, dataflowName, jobId);
        while (true) {
            log.info("deleting exceptions...");
            deleteJobExceptionsBatch(deleteExceptions);
            List<PersistentExceptionRecord> exceptions;
            // The probe asks for at most one row and only checks whether any are left.
            // try-with-resources closes the query on each pass.
            try (Query<PersistentExceptionRecord> probe = entityManager.createQuery(selectExceptions)) {
                exceptions = probe.execute().asList();
            }
            if (0 == exceptions.size()) {
                return;
            }

        }
    }

    @Transactional
    private void deleteJobExceptionsBatch(Delete delete) {
        entityManager.remove(delete);
    }

    /**
     * Follows the same delete-then-probe loop as deleteJobExceptions, for the version rows of the
     * dataflow or job.
     */
    private void deleteJobExceptionVersions(String dataflowName, String jobId){
        Delete deleteVersions = buildJobDelete(PersistentExceptionVersion.class, dataflowName, jobId);
        Select selectVersions = buildJobSelect(PersistentExceptionVersion.class, dataflowName, jobId);
        while (true) {
            log.info("deleting exception versions...");
            deleteJobExceptionVersionsBatch(deleteVersions);
            List<PersistentExceptionVersion> versions;
            try (Query<PersistentExceptionVersion> probe = entityManager.createQuery(selectVersions)) {
                versions = probe.execute().asList();
            }
            if (0 == versions.size()) {
                return;
            }
        }
    }

    /**
     * Public variant that filters on jobId alone, whatever the dataflow. The builders it uses
     * always set the batch limit.
     */
    public void deleteJobExceptionVersions(String jobId){
        Delete deleteVersions = buildSpecificJobDelete(PersistentExceptionVersion.class, jobId);
        Select selectVersions = buildSpecificJobSelect(PersistentExceptionVersion.class, jobId);
        while (true) {
            log.info("deleting exception versions for jobId: " + jobId);
            deleteJobExceptionVersionsBatch(deleteVersions);
            List<PersistentExceptionVersion> versions;
            try (Query<PersistentExceptionVersion> probe = entityManager.createQuery(selectVersions)) {
                versions = probe.execute().asList();
            }
            if (0 == versions.size()) {
                return;
            }
        }
    }

    @Transactional
    private void deleteJobExceptionVersionsBatch(Delete delete){
        entityManager.remove(delete);
    }

    /**
     * Repeats the batch delete until the one-row probe finds nothing left, as the row limit set
     * by buildJobDelete applies when dataflowName is non-blank.
     */
    @Transactional
    private void deleteJobExceptionCounts(String dataflowName, String jobId) {
        log.info("deleting exception counts...");
        Delete deleteCounts = buildJobDelete(PersistentUserCounts.class, dataflowName, jobId);
        Select selectCounts = buildJobSelect(PersistentUserCounts.class, dataflowName, jobId);

        // The do-while runs the delete at least once before the first probe. The loop stops on the
        // first empty probe.
        boolean more;
        do {
            entityManager.remove(deleteCounts);
            try (Query<PersistentUserCounts> probe = entityManager.createQuery(selectCounts)) {
                more = !probe.execute().asList().isEmpty();
            }
        } while (more);
    }

    /**
     * Removes monitor condition results for one job, or for every job of the dataflow when jobId
     * is blank, using the same batch-and-probe loop.
     */
    public void deleteJobExceptionResults(String dataflowName, String jobId) {
        Delete deleteResults = buildJobDelete(PersistentExceptionMonitorConditionResults.class, dataflowName, jobId);
        Select selectResults = buildJobSelect(PersistentExceptionMonitorConditionResults.class, dataflowName, jobId);
        while (true) {
            log.info("deleting exception results...");
            deleteJobExceptionResults(deleteResults);
            List<PersistentExceptionMonitorConditionResults> results;
            try (Query<PersistentExceptionMonitorConditionResults> probe = entityManager.createQuery(selectResults)) {
                results = probe.execute().asList();
            }
            if (0 == results.size()) {
                return;
            }
        }
    }

    /**
     * Runs the full delete loop once per job id. An empty set removes nothing.
     */
    private void deleteJobExceptionResults(String dataflowName, Set<String> jobIds) {
        for (String jobId : jobIds) {
            deleteJobExceptionResults(dataflowName, jobId);
        }
    }

    @Transactional
    private void deleteJobExceptionResults(Delete delete) {
        entityManager.remove(delete);
    }

    /**
     * Counts this user's approvals for one dataflow, job and stage, grouped by the approved flag,
     * and returns them as a user-count entity.
     */
    public PersistentUserCounts getExceptionApprovalCounts(UserCountsKey userCountsKey) {
        StatementBuilder builder = entityManager.createStatementBuilder();
        AggregateSelect select = builder.selectAggregate(ExceptionApproval.class);
        select.where(StatementBuilder.and(
                StatementBuilder.eq("username", StatementBuilder.bindMarker()),
                StatementBuilder.eq("dataflowName", StatementBuilder.bindMarker()),
                StatementBuilder.eq("jobId", StatementBuilder.bindMarker()),
                StatementBuilder.eq("isGroupNonException", StatementBuilder.bindMarker()),
                StatementBuilder.eq("stageLabel", StatementBuilder.bindMarker()))
                );
        select.addParameter(userCountsKey.username);
        select.addParameter(userCountsKey.dataflowName);
        select.addParameter(userCountsKey.jobId);
        // false is bound to isGroupNonException, so only rows with that flag false are counted.
        select.addParameter(false);
        select.addParameter(userCountsKey.stageLabel);

        select.groupBy("isApproved");
        select.count("count");
        Query<AggregateResult> query = entityManager.createQuery(select);
        List<AggregateResult> aggregateResults = query.execute().asList();

        long approved = 0;
        long notApproved = 0;
        // There is at most one result row per isApproved value. For example, rows grouped as
        // true→3 and false→2 give approved 3 and notApproved 2. A group with no rows leaves its
        // count at 0.
        for (AggregateResult aggregateResult : aggregateResults) {
            if ((Boolean) aggregateResult.get("isApproved")) {
                approved = (long) aggregateResult.get(COUNT);
            } else {
                notApproved = (long) aggregateResult.get(COUNT);
            }
        }

        return new PersistentUserCounts(userCountsKey, approved, notApproved);
    }

    /**
     * Builds a delete for the entity. With a non-blank dataflowName it filters on dataflowName,
     * and also on jobId when that is non-blank, and caps each call at DELETE_BATCH_SIZE rows. With
     * a blank dataflowName it adds no filter and no limit, so one call covers every row.
     */
    private Delete buildJobDelete(Class entityClass, String dataflowName, String jobId) {
        StatementBuilder builder = entityManager.createStatementBuilder();
        Delete delete = builder.delete(entityClass);
        if (dataflowName != null && !dataflowName.isEmpty()) {
            boolean isSpecificJob = jobId != null && !jobId.isEmpty();
            Clause[] clauses = isSpecificJob ? new Clause[2] : new Clause[1];
            clauses[0] = StatementBuilder.eq("dataflowName", StatementBuilder.bindMarker());
            if (isSpecificJob) {
                clauses[1] = StatementBuilder.eq("jobId", StatementBuilder.bindMarker());
            }

            delete.where(StatementBuilder.and(clauses));
            // Parameters bind to markers by position, so dataflowName must be added before jobId,
            // matching the clause order.
            delete.addParameter(dataflowName);
            delete.setMaxResults(DELETE_BATCH_SIZE);
            if (isSpecificJob) {
                delete.addParameter(jobId);
            }
        }

        return delete;
    }

    /**
     * Builds the probe that matches buildJobDelete. It uses the same filter and parameter order
     * but is limited to one row, so the loops only learn whether rows remain.
     */
    private Select buildJobSelect(Class entityClass, String dataflowName, String jobId) {
        StatementBuilder builder = entityManager.createStatementBuilder();
        Select select = builder.select(entityClass);
        if (dataflowName != null && !dataflowName.isEmpty()) {
            boolean isSpecificJob = jobId != null && !jobId.isEmpty();
            Clause[] clauses = isSpecificJob ? new Clause[2] : new Clause[1];
            clauses[0] = StatementBuilder.eq("dataflowName", StatementBuilder.bindMarker());
            if (isSpecificJob) {
                clauses[1] = StatementBuilder.eq("jobId", StatementBuilder.bindMarker());
            }

            select.where(StatementBuilder.and(clauses));
            select.addParameter(dataflowName);
            select.setMaxResults(1);
            if (isSpecificJob) {
                select.addParameter(jobId);
            }
        }

        return select;
    }

    /**
     * Filters on jobId alone and always caps each delete at DELETE_BATCH_SIZE rows.
     */
    private Delete buildSpecificJobDelete(Class entityClass, String jobId){
        StatementBuilder builder = entityManager.createStatementBuilder();
        Delete delete = builder.delete(entityClass);
        delete.where(StatementBuilder.eq("jobId", StatementBuilder.bindMarker()));
        delete.addParameter(jobId);
        delete.setMaxResults(DELETE_BATCH_SIZE);
        return delete;
    }

    /**
     * One-row probe matching buildSpecificJobDelete.
     */
    private Select buildSpecificJobSelect(Class entityClass, String jobId){
        StatementBuilder builder = entityManager.createStatementBuilder();
        Select select = builder.select(entityClass);
        select.where(StatementBuilder.eq("jobId", StatementBuilder.bindMarker()));
        select.addParameter(jobId);
        select.setMaxResults(1);
        return select;
    }

    /**
     * Returns the domain record held in the stored entity, or null when no entity has that id.
     */
    public ExceptionRecord getExceptionRecord(String id) {
        PersistentExceptionRecord exceptionRecord = entityManager.find(PersistentExceptionRecord.class, id);
        if (exceptionRecord != null) {
            return exceptionRecord.getExceptionRecord();
        }

        return null;
    }

    /**
     * Returns the Query without running or closing it. Other methods here close theirs with
     * try-with-resources.
     */
    public Query iteratePersistentExceptionRecords(Select select) {
        return entityManager.createQuery(select);
    }

    public Query<AggregateResult> getAggregateQuery(AggregateSelect select) {
        return entityManager.createQuery(select);
    }

    /**
     * Reads the dataflow name from the first approval row found for the job. The jobId is passed
     * into the clause directly instead of through a bind marker. The method returns null when no
     * approval exists for the job.
     */
    public String getDataflowNameForJob(String jobId) {
        StatementBuilder builder = entityManager.createStatementBuilder();
        Select select = builder.select(ExceptionApproval.class);
        select.where(StatementBuilder.eq("jobId", jobId));
        select.setMaxResults(1);
        Query<ExceptionApproval> query = entityManager.createQuery(select);

        List<ExceptionApproval> approvals = query.execute().asList();

        String dataflowName = null;
        if (approvals.size() > 0) {
            dataflowName = approvals.get(0).dataflowName;
        }

        return dataflowName;
    }

    /**
     * Returns each distinct jobId among the approvals for this user, dataflow and stage.
     * Parameters are added in clause order: username, dataflow, stage label.
     */
    public List<String> getUserJobs(String username,
                                    String dataflow,
                                    String stageLabel) {
        List<String> jobIds = new ArrayList<>();

        StatementBuilder builder = entityManager.createStatementBuilder();
        Clause[] clauses = new Clause[3];
        clauses[0] = StatementBuilder.eq("username", StatementBuilder.bindMarker());
        clauses[1] = StatementBuilder.eq("dataflowName", StatementBuilder.bindMarker());
        clauses[2] = StatementBuilder.eq("stageLabel", StatementBuilder.bindMarker());

        AggregateSelect select = builder.selectAggregate(ExceptionApproval.class);
        select.where(StatementBuilder.and(clauses));
        select.distinct("jobId", "jobId");

        select.addParameter(username);
        select.addParameter(dataflow);
        select.addParameter(stageLabel);

        Query<AggregateResult> query = entityManager.createQuery(select);
        List<AggregateResult> aggregateResults = query.execute().asList();
        for (AggregateResult result : aggregateResults) {
            // Each result is read by the same name that was passed to distinct.
            jobIds.add((String)result.get("jobId"));
        }

        return jobIds;
    }

    /**
     * Distinct job ids across all stored exception records, with no filter.
     */
    public List<String> getAllJobsWithExceptions() {
        List<String> jobIds = new ArrayList<>();

        StatementBuilder builder = entityManager.createStatementBuilder();
        AggregateSelect select = builder.selectAggregate(PersistentExceptionRecord.class);
        select.distinct("jobId", "jobId");

        Query<AggregateResult> query = entityManager.createQuery(select);
        List<AggregateResult> aggregateResults = query.execute().asList();
        for (AggregateResult result : aggregateResults) {
            jobIds.add((String)result.get("jobId"));
        }

        return jobIds;
    }

    /**
     * Distinct job ids across all stored exception versions, with no filter.
     */
    public List<String> getAllJobsWithExceptionVersions(){
        List<String> jobIds = new ArrayList<>();

        StatementBuilder builder = entityManager.createStatementBuilder();
        AggregateSelect select = builder.selectAggregate(PersistentExceptionVersion.class);
        select.distinct("jobId", "jobId");

        Query<AggregateResult> query = entityManager.createQuery(select);
        List<AggregateResult> aggregateResults = query.execute().asList();
        for (AggregateResult result : aggregateResults) {
            jobIds.add((String)result.get("jobId"));
        }

        return jobIds;
    }

    /**
     * Distinct stage labels among the approvals for the user in the given dataflow.
     */
    public List<String> getUserDataflowStages(String username,
            String dataflow) {
        List<String> stages = new ArrayList<>();

        StatementBuilder builder = entityManager.createStatementBuilder();
        Clause[] clauses = new Clause[2];

        clauses[0] = StatementBuilder.eq("username", StatementBuilder.bindMarker());
        clauses[1] = StatementBuilder.eq("dataflowName", StatementBuilder.bindMarker());

        AggregateSelect select = builder.selectAggregate(ExceptionApproval.class);
        select.where(StatementBuilder.and(clauses));
        select.distinct("stageLabel", "stageLabel");

        select.addParameter(username);
        select.addParameter(dataflow);

        Query<AggregateResult> query = entityManager.createQuery(select);
        List<AggregateResult> aggregateResults = query.execute().asList();
        for (AggregateResult result : aggregateResults) {
            stages.add((String)result.get("stageLabel"));
        }

        return stages;
    }

    /**
     * Distinct dataflow names among the user's approvals.
     */
    public List<String> getUserDataflows(String username) {
        List<String> dataflows = new ArrayList<>();

        StatementBuilder builder = entityManager.createStatementBuilder();
        Clause[] clauses = new Clause[1];

        clauses[0] = StatementBuilder.eq("username", StatementBuilder.bindMarker());

        AggregateSelect select = builder.selectAggregate(ExceptionApproval.class);
        select.where(StatementBuilder.and(clauses));
        select.distinct("dataflowName", "dataflowName");
        select.addParameter(username);

        Query<AggregateResult> query = entityManager.createQuery(select);
        List<AggregateResult> aggregateResults = query.execute().asList();
        for (AggregateResult result : aggregateResults) {
            dataflows.add((String)result.get("dataflowName"));
        }

        return dataflows;
    }

    /**
     * Distinct usernames across all approvals. They are returned as a Set, so repeated names
     * collapse.
     */
    public Set<String> getUsersForResetCounts() {
        Set<String> users = new HashSet<>();

        StatementBuilder builder = entityManager.createStatementBuilder();
        AggregateSelect select = builder.selectAggregate(ExceptionApproval.class);
        select.distinct("username", "username");

        Query<AggregateResult> query = entityManager.createQuery(select);
        List<AggregateResult> aggregateResults = query.execute().asList();
        for (AggregateResult result : aggregateResults) {
            users.add((String)result.get("username"));
        }

        return users;
    }

    /**
     * Only builds the select and does not run it. The column is read from the record's "data."
     * field of the same name and returned under the bare name.
     */
    public AggregateSelect getDistinctGroupValuesSelect(String groupColumn) {
        StatementBuilder builder = entityManager.createStatementBuilder();
        AggregateSelect select = builder.selectAggregate(PersistentExceptionRecord.class);
        select.distinct(groupColumn, "data." + groupColumn);

        return select;
    }

    /**
     * Finds records for the same user, dataflow, stage and job whose data field equals the filter
     * value. A null value also matches records where that field is null. The records are returned
     * with hiddenFields applied.
     */
    public List<ExceptionRecord> getDuplicateExceptions(String username,
                                                        String dataflow,
                                                        String stageLabel,
                                                        String jobId,
                                                        FilterOption filterOption,
                                                        List<String> hiddenFields) {
        StatementBuilder builder = entityManager.createStatementBuilder();

        // The filter's data field name is mapped to its schema field name and prefixed with
        // "data." to reach the stored record data.
        String key = "data."
                + ExceptionDataBean.getSchemaFieldNameFromDataFieldName(filterOption.getFieldName());
        Object value = filterOption.getValue();
        boolean orNull = false;
        // A null value also makes the key clause match null fields. For string filters the value
        // becomes "", so equality matches empty strings as well.
        if (value == null) {
            orNull = true;
            if ("string".equals(filterOption.getType())) {
                value = "";
            }
        }

        boolean trimKeyValue = false;
        // String values are trimmed, and trimKeyValue tells QueryUtils.getClause to build a clause
        // for a trimmed comparison.
        if (value instanceof String) {
            trimKeyValue = true;
            value = ((String) value).trim();
        } else if (value instanceof Map && "date".equals(filterOption.getType())) {
            @SuppressWarnings("unchecked")
            Map<String, Integer> map = (Map<String, Integer>) value;
            Set<String> keys = map.keySet();
            int year = 0;
            int month = 1;
            int day = 1;
            if (keys.contains("year")) {
                year = map.get("year");
            }
            if (keys.contains("month")) {
                month = map.get("month");
            }
            if (keys.contains("day")) {
                day = map.get("day");
            }
            com.pb.spectrum.api.datetime.Date filterDate = new com.pb.spectrum.api.datetime.Date(year, month, day);
            value = new Date(filterDate.getTimeInMilliSeconds());
        }

        Clause[] clauses = new Clause[5];

        clauses[0] = StatementBuilder.eq("username", StatementBuilder.bindMarker());
        clauses[1] = StatementBuilder.eq("dataflowName", StatementBuilder.bindMarker());
        clauses[2] = StatementBuilder.eq("stageLabel", StatementBuilder.bindMarker());
        clauses[3] = StatementBuilder.eq("jobId", StatementBuilder.bindMarker());
        Clause keyClause = QueryUtils.getClause(key, FilterOption.Operator.equal, trimKeyValue);
        // The key clause is wrapped in an OR with isNull. The isNull branch adds no bind marker,
        // so the single value parameter below still lines up.
        if (orNull) {
            Clause[] orClauses = new Clause[2];
            orClauses[0] = keyClause;
            orClauses[1] = StatementBuilder.isNull(key);
            clauses[4] = StatementBuilder.or(orClauses);
        } else {
            clauses[4] = keyClause;
        }

        Select select = builder.select(PersistentExceptionRecord.class);
        select.where(StatementBuilder.and(clauses));

        // Parameters follow clause order: the four equality markers, then the key value last.
        select.addParameter(username);
        select.addParameter(dataflow);
        select.addParameter(stageLabel);
        select.addParameter(jobId);
        select.addParameter(value);

        List<ExceptionRecord> exceptionRecords = new ArrayList<>();
        try(Query<PersistentExceptionRecord> query = entityManager.createQuery(select)) {
            for (PersistentExceptionRecord persistentExceptionRecord : query.execute()) {
                exceptionRecords.add(persistentExceptionRecord.getExceptionRecord(hiddenFields));
            }
        }

        return exceptionRecords;
    }

    /**
     * Returns the number of stored exception records. The loop keeps the count from the last
     * result row, and it stays 0 if the query returns no rows.
     */
    public long getTotalExceptionRecordCount() {
        StatementBuilder builder = entityManager.createStatementBuilder();
        AggregateSelect select = builder.selectAggregate(PersistentExceptionRecord.class);
        select.count("count");
        long count = 0L;
        try (Query<AggregateResult> query = entityManager.createQuery(select)) {
            for (AggregateResult aggregateResult : query.execute()) {
                count = (long) aggregateResult.get(COUNT);
            }
        }

        return count;
    }
}
