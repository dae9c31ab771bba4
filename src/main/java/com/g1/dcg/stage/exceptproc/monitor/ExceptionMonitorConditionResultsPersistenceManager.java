/*
 * Stores one row of exception and record counts per dataflow, stage, condition (name, metric,
 * domain), run date and, when given, job id, in an entity store with a named entity cache
 * alongside. update takes a lock made from a shared key and either inserts a new row or adds the
 * incoming counts to the matching row, locking that row's cache entry while it does so. The
 * month-based purge deletes old rows in batches of 5000 under the same lock key and skips a repeat
 * with the same month setting on the same day. Filtered queries and deletes turn each FilterOption
 * into a comparison clause and then bind the values in the same order.
 */
package com.g1.dcg.stage.exceptproc.monitor;

import com.g1.cdq.util.StringUtil;
import com.g1.dcg.stage.exceptproc.service.FilterOption;
import com.g1.dcg.stage.exceptproc.service.QuerySettings;
import com.g1.dcg.stage.exceptproc.service.SortField;
import com.pb.spectrum.api.cache.EntityCache;
import com.pb.spectrum.api.cache.EntityCacheFactory;
import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.api.persistence.Query;
import com.pb.spectrum.api.persistence.lock.LockFactory;
import com.pb.spectrum.api.persistence.query.Clause;
import com.pb.spectrum.api.persistence.query.Delete;
import com.pb.spectrum.api.persistence.query.Select;
import com.pb.spectrum.api.persistence.query.StatementBuilder;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.locks.Lock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.transaction.annotation.Transactional;

public class ExceptionMonitorConditionResultsPersistenceManager implements ExceptionMonitorConditionResultsPersistenceProvider {
	/**
	 * Both update and the batch purge create their lock from this one key.
	 */
	private static final String CONDITION_RESULTS_MANAGER_UPDATE_KEY = "jobTransactionManager.updateResults";
	/**
	 * The logger is named after the entity class, so its messages appear under that name.
	 */
	private static final Log log = LogFactory.getLog(PersistentExceptionMonitorConditionResults.class);
	private EntityManager entityManager;
	private LockFactory lockFactory;
	/**
	 * Together with lastPurgeMonths this records the last purge that ran; null and 0 mean none has
	 * run yet, so the first call with a positive month count always runs.
	 */
	private LocalDate lastPurgeDate = null;
	private int lastPurgeMonths = 0;
	private EntityCacheFactory entityCacheFactory;
	/**
	 * Holds result rows by their id string; it is only set in start.
	 */
	private EntityCache<String, PersistentExceptionMonitorConditionResults> resultsCache;

	public void setEntityManager(EntityManager entityManager) {
		this.entityManager = entityManager;
	}

	public void setEntityCacheFactory(EntityCacheFactory entityCacheFactory) {
		this.entityCacheFactory = entityCacheFactory;
	}
	
	public void setLockFactory(LockFactory lockFactory) {
		this.lockFactory = lockFactory;
	}

	/**
	 * Must run after both setters, because it registers the entity type and fetches the cache that
	 * doUpdate uses.
	 */
	public void start() {
		entityManager.registerEntity(PersistentExceptionMonitorConditionResults.class);
		resultsCache = entityCacheFactory.getCache("BSM.BSM_exception_processing_results", PersistentExceptionMonitorConditionResults.class);
	}

	@Transactional
	public PersistentExceptionMonitorConditionResults persist(PersistentExceptionMonitorConditionResults results) {
		return entityManager.persist(results);
	}

	/**
	 * The finally block releases the lock even when doUpdate throws.
	 */
	@Override
	public void update(  String dataflowName, String jobId, String stageLabel, ConditionExceptionResults conditionExceptionResults, Date jobRunDate) {
		Lock lock = lockFactory.createLock(CONDITION_RESULTS_MANAGER_UPDATE_KEY);
		lock.lock();
		try {
			doUpdate( dataflowName, jobId, stageLabel, conditionExceptionResults, jobRunDate );
		}
		finally {
			lock.unlock();
		}
	}
	
	/**
	 * Finds the row with the same key fields, or creates one; repeated updates for the same key
	 * add up instead of making new rows.
	 */
	@Transactional
	protected void doUpdate(String dataflowName, String jobId, String stageLabel, ConditionExceptionResults conditionExceptionResults, Date jobRunDate) {
		PersistentExceptionMonitorConditionResults conditionresults = getPersistentExceptionMonitorConditionResults(dataflowName, jobId, stageLabel, conditionExceptionResults.getCondition(), jobRunDate);
		Condition condition = conditionExceptionResults.getCondition();

		// For a first update, the row starts with the incoming counts and is both stored and put
		// into the cache.
		if (conditionresults == null) {
			conditionresults = new PersistentExceptionMonitorConditionResults();
			conditionresults.dataflowName = dataflowName;
			conditionresults.jobId = jobId;
			conditionresults.stageLabel = stageLabel;
			conditionresults.conditionName = condition.getName();
			conditionresults.metric = condition.getMetric();
			conditionresults.domain = condition.getDomain();
			conditionresults.jobRunDate = jobRunDate;
			conditionresults.exceptionCount = conditionExceptionResults.getExceptionCount();
			conditionresults.recordCount = conditionExceptionResults.getRecordCount();
			entityManager.persist(conditionresults);
			resultsCache.put(conditionresults);
			
		} 
		else {
			// The cache entry is locked by id while it is read and changed, and a cached copy is
			// used before the row just queried. Example: cached counts of 4 exceptions and 100
			// records plus an update of 2 and 50 give 6 and 150.
			String id = conditionresults.id;
			resultsCache.lock(id);
			PersistentExceptionMonitorConditionResults cachedResults = resultsCache.get(id);
			if (cachedResults == null) {
				cachedResults = conditionresults;
			}
			cachedResults.exceptionCount += conditionExceptionResults.getExceptionCount();
			cachedResults.recordCount += conditionExceptionResults.getRecordCount();
			try {
				entityManager.persist(cachedResults);
			} catch (RuntimeException e) {
				// A failed store releases the cache lock taken above.
				resultsCache.unlock(id);
				throw e;
			}
			// Stores the new counts and releases the cache lock taken above in one call.
			resultsCache.putAndUnlock(cachedResults);			
		}
	}

	/**
	 * Returns the first row matching every key field, or null if there is none.
	 */
	private PersistentExceptionMonitorConditionResults getPersistentExceptionMonitorConditionResults(String dataflowName, String jobId, String stageLabel, Condition condition, Date jobRunDate) {
		PersistentExceptionMonitorConditionResults result = null;
		StatementBuilder builder = this.entityManager.createStatementBuilder();
		Select select = builder.select(PersistentExceptionMonitorConditionResults.class);

		// With a blank job id no jobId clause is added, so a row matches whatever its jobId is.
		boolean isJob = !StringUtil.isBlank(jobId);
		Clause[] clauses = isJob ? new Clause[7] : new Clause[6];
		clauses[0] = StatementBuilder.eq("dataflowName", StatementBuilder.bindMarker());
		clauses[1] = StatementBuilder.eq("stageLabel", StatementBuilder.bindMarker());
		clauses[2] = StatementBuilder.eq("conditionName", StatementBuilder.bindMarker());
		clauses[3] = StatementBuilder.eq("metric", StatementBuilder.bindMarker());
		clauses[4] = StatementBuilder.eq("domain", StatementBuilder.bindMarker());
		clauses[5] = StatementBuilder.eq("jobRunDate", StatementBuilder.bindMarker());
		if (isJob) {
			clauses[6] = StatementBuilder.eq("jobId", StatementBuilder.bindMarker());
		}
		select.where(StatementBuilder.and(clauses));
		// Parameters are added in the same order as the clauses above, which the bind markers
		// follow, and jobId comes last in both.
		select.addParameter(dataflowName);
		select.addParameter(stageLabel);
		select.addParameter(condition.getName());
		select.addParameter(condition.getMetric());
		select.addParameter(condition.getDomain());
		select.addParameter(jobRunDate);
		if (isJob) {
			select.addParameter(jobId);
		}
		select.setMaxResults(1);

		List<Object> results = this.entityManager.createQuery(select).execute().asList();
		if (results.size() == 1) {
			result = (PersistentExceptionMonitorConditionResults) results.get(0);
		}
		return result;
	}

	/**
	 * Deletes the rows that match the filter fields; when there are no fields, null or empty, no
	 * where clause is set at all.
	 */
	public void delete(QuerySettings querySettings) {
		List<FilterOption> queryFields = querySettings.getQueryFields();
		List<String> keys = new ArrayList();
		List<Object> values = new ArrayList();
		List<FilterOption.Operator> operators = new ArrayList();
		if (queryFields != null) {
			for (FilterOption entry : queryFields) {
				keys.add(entry.getFieldName());
				values.add(entry.getValue());
				operators.add(entry.getOperator());
			}
		}
		StatementBuilder builder = this.entityManager.createStatementBuilder();
		Delete delete = builder.delete(PersistentExceptionMonitorConditionResults.class);
		// Each field gets one clause from getClause, all joined with AND, and the values are bound
		// in the same field order.
		if (keys.size() > 0) {
			Clause[] clauses = new Clause[keys.size()];
			for (int i = 0; i < keys.size(); ++i) {
				clauses[i] = getClause(keys.get(i), operators.get(i));
			}
			delete.where(StatementBuilder.and(clauses));
			values.forEach(delete::addParameter);
		}
		this.entityManager.remove(delete);
	}

	@Override
	public void purgeExceptionMonitorConditionResults(int months) {
		if (months > 0) {
			LocalDate now = LocalDate.now();
			// Example: two calls with 6 on the same day purge once, but a call with 3 and then one
			// with 6 on the same day both run.
			if (months != lastPurgeMonths || !now.equals(lastPurgeDate)) {  // only once per day
				lastPurgeMonths = months;
				lastPurgeDate = now;
				Delete deleteResults = buildDelete( months );
				Select selectResults = buildSelect( months );
				// The select is capped at one row, so count is 0 or 1 and only tells whether any
				// old row remains.
				int count = this.entityManager.createQuery(selectResults).execute().asList().size();
				log.info("try purging exception results over " + months + " months");
				// Each pass deletes up to 5000 rows under the lock and then checks again; the lock
				// is released between batches, so updates can run in between.
				while ( count > 0) { 
					log.info("purging exception results over " + months + " months, in batches of up to " + 5000 );
					purgeExceptionMonitorConditionResults( deleteResults );
					count = this.entityManager.createQuery(selectResults).execute().asList().size();
				}
			}
		}
	}

	/**
	 * Uses the same lock key as update, so a batch delete and an update are not run at once.
	 */
	private void purgeExceptionMonitorConditionResults( Delete delete ) {
		Lock lock = lockFactory.createLock(CONDITION_RESULTS_MANAGER_UPDATE_KEY);
		lock.lock();
		try {
			doPurgeExceptionMonitorConditionResults( delete );
		}
		finally {
			lock.unlock();
		}
	}
	
	private Delete buildDelete( int months ) {
		Calendar today = Calendar.getInstance();
		// With months = 3, run on the 15th of June, the cutoff is the 15th of March at the current
		// time of day.
		today.add(Calendar.MONTH, -months);
		StatementBuilder builder = this.entityManager.createStatementBuilder();
		Delete delete = builder.delete(PersistentExceptionMonitorConditionResults.class);
		// The comparison is strictly less than, so a row dated exactly at the cutoff is kept.
		delete.where(StatementBuilder.lt("jobRunDate", StatementBuilder.bindMarker()));
		delete.addParameter(today.getTime());
		// This caps one batch; the caller's loop repeats it until no old row is left.
		delete.setMaxResults(5000);
		return delete;		
	}
	
	/**
	 * Uses the same cutoff rule as buildDelete, computed again at call time, and is limited to one
	 * row because only its existence is checked.
	 */
	private Select buildSelect( int months ) {
		Calendar today = Calendar.getInstance();
		today.add(Calendar.MONTH, -months);
		StatementBuilder builder = this.entityManager.createStatementBuilder();
		Select select = builder.select(PersistentExceptionMonitorConditionResults.class);
		select.where(StatementBuilder.lt("jobRunDate", StatementBuilder.bindMarker()));
		select.addParameter(today.getTime());
		select.setMaxResults(1);
		return select;		
	}

	@Transactional
	private void  doPurgeExceptionMonitorConditionResults( Delete delete ) {
		this.entityManager.remove(delete);
	}
	/**
	 * Runs the query built by getExceptionMonitorQuery and returns every row it yields.
	 */
	public List<PersistentExceptionMonitorConditionResults> getExceptionMonitorResults(QuerySettings querySettings) {
		return getExceptionMonitorQuery(querySettings).execute().asList();
	}

	/**
	 * Builds the filter the same way delete does, then adds ordering in the list order of the sort
	 * fields; the query is returned without running it.
	 */
	public Query<PersistentExceptionMonitorConditionResults> getExceptionMonitorQuery(QuerySettings querySettings) {
		List<FilterOption> queryFields = querySettings.getQueryFields();
		List<String> keys = new ArrayList();
		List<Object> values = new ArrayList();
		List<FilterOption.Operator> operators = new ArrayList();
		if (queryFields != null) {
			for (FilterOption entry : queryFields) {
				keys.add(entry.getFieldName());
				values.add(entry.getValue());
				operators.add(entry.getOperator());
			}
		}
		StatementBuilder builder = this.entityManager.createStatementBuilder();
		Select select = builder.select(PersistentExceptionMonitorConditionResults.class);
		if (keys.size() > 0) {
			Clause[] clauses = new Clause[keys.size()];
			for (int i = 0; i < keys.size(); ++i) {
				clauses[i] = getClause(keys.get(i), operators.get(i));
			}
			select.where(StatementBuilder.and(clauses));
			values.forEach(select::addParameter);
		}
		List<SortField> sortFields = querySettings.getSortFields();
		if (sortFields != null) {
			for (SortField sortField : sortFields) {
				select.orderBy(sortField.getFieldname(), sortField.isAscending());
			}
		}
		return this.entityManager.createQuery(select);
	}

	/**
	 * Any operator not listed, including null, gives an equality clause.
	 */
	private Clause getClause(String key, FilterOption.Operator operator) {
		if (FilterOption.Operator.greater.equals(operator)) {
			return StatementBuilder.gt(key, StatementBuilder.bindMarker());
		} else if (FilterOption.Operator.greaterEqual.equals(operator)) {
			return StatementBuilder.gte(key, StatementBuilder.bindMarker());
		} else if (FilterOption.Operator.less.equals(operator)) {
			return StatementBuilder.lt(key, StatementBuilder.bindMarker());
		} else if (FilterOption.Operator.lessEqual.equals(operator)) {
			return StatementBuilder.lte(key, StatementBuilder.bindMarker());
		} 
		return StatementBuilder.eq(key, StatementBuilder.bindMarker());
	}
}
