/*
 * Accumulates per-user, per-day processed counts in UserPerformanceCounts entities, and serves
 * queries and purges over them. persist truncates the current time to midnight, fetches that day's
 * matching row or a fresh unsaved one, adds the count and saves it, so each user, dataflow, stage,
 * job and day share one row. persistTransaction runs persist inside a transaction. Other methods
 * list rows, build a sortable query for one user or for all users, and delete either all rows or
 * those older than a number of months.
 */
package com.g1.dcg.stage.exceptproc.service.repo;

import com.g1.cdq.util.StringUtil;
import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.api.persistence.Query;
import com.pb.spectrum.api.persistence.query.Clause;
import com.pb.spectrum.api.persistence.query.Delete;
import com.pb.spectrum.api.persistence.query.Select;
import com.pb.spectrum.api.persistence.query.StatementBuilder;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.transaction.annotation.Transactional;

public class UserPerformanceCountsPersistenceManager {
	private static final Log log = LogFactory.getLog(UserPerformanceCounts.class);	
	private EntityManager entityManager;
	
	public void setEntityManager(EntityManager entityManager) {
		this.entityManager = entityManager;
	}
	
	public EntityManager getEntityManager() {
		return entityManager;
	}
	
	public void start() {
		entityManager.registerEntity(UserPerformanceCounts.class);
	}
	
	@Transactional
	public void persistTransaction(String username, String dataflowName, String stageLabel, String jobId, long count) {
		persist(username, dataflowName, stageLabel, jobId, count);
	}
	
	public void persist(String username, String dataflowName, String stageLabel, String jobId, long count) {
		Calendar today = Calendar.getInstance();
		// This yields local midnight: a call at 14:37:12.500 becomes 00:00:00.000 of the same day,
		// so every call that day looks up the same processedDate value.
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.clear(Calendar.MINUTE);
		today.clear(Calendar.SECOND);
		today.clear(Calendar.MILLISECOND);
		UserPerformanceCounts userPerformanceCounts = getUserPerformanceCounts(username, dataflowName, stageLabel, jobId, today.getTime());
		// A newly built entity starts at 0, so the first call of a day stores just count.
		userPerformanceCounts.processed += count;
		entityManager.persist(userPerformanceCounts);
	}
	
	@Transactional
	public void deleteAll() {
		final StatementBuilder builder = entityManager.createStatementBuilder();
		Delete delete = builder.delete(UserPerformanceCounts.class);
		entityManager.remove(delete);		
	}
	
	public List<UserPerformanceCounts> getUserPerformanceCounts() {
		StatementBuilder builder=entityManager.createStatementBuilder();
		Select select=builder.select(UserPerformanceCounts.class);
		Query<UserPerformanceCounts> query=entityManager.createQuery(select);
		return query.execute().asList();
	}
	
	/**
	 * A blank jobId drops the jobId clause, so the lookup then matches a row for that user,
	 * dataflow, stage and day whatever its jobId.
	 */
	private UserPerformanceCounts getUserPerformanceCounts(String username, String dataflowName, String stageLabel, String jobId, Date processedDate) {
		StatementBuilder builder = entityManager.createStatementBuilder();
		Select select = builder.select(UserPerformanceCounts.class);
		Clause[] clauses;
		if (StringUtil.isBlank(jobId)) {
			clauses = new Clause[4];
			clauses[0] = StatementBuilder.eq("username", StatementBuilder.bindMarker()); //$NON-NLS-1$
			clauses[1] = StatementBuilder.eq("dataflowName", StatementBuilder.bindMarker()); //$NON-NLS-1$
			clauses[2] = StatementBuilder.eq("stageLabel", StatementBuilder.bindMarker()); //$NON-NLS-1$
			clauses[3] = StatementBuilder.eq("processedDate", StatementBuilder.bindMarker()); //$NON-NLS-1$
		} else {
			clauses = new Clause[5];
			clauses[0] = StatementBuilder.eq("username", StatementBuilder.bindMarker()); //$NON-NLS-1$
			clauses[1] = StatementBuilder.eq("dataflowName", StatementBuilder.bindMarker()); //$NON-NLS-1$
			clauses[2] = StatementBuilder.eq("stageLabel", StatementBuilder.bindMarker()); //$NON-NLS-1$
			clauses[3] = StatementBuilder.eq("processedDate", StatementBuilder.bindMarker()); //$NON-NLS-1$
			clauses[4] = StatementBuilder.eq("jobId", StatementBuilder.bindMarker()); //$NON-NLS-1$
		}
		select.where(StatementBuilder.and(clauses));
		// Parameters bind to the markers in clause order; jobId is appended only in the
		// five-clause case, so it fills the last marker.
		select.addParameter(username);
		select.addParameter(dataflowName);
		select.addParameter(stageLabel);
		select.addParameter(processedDate);
		if (clauses.length == 5) {
			select.addParameter(jobId);
		}
		// Only the first match is used; when there is none, a new unsaved entity is returned and
		// persist saves it.
		select.setMaxResults(1);
		
		Query<UserPerformanceCounts> query = entityManager.createQuery(select);
		List<UserPerformanceCounts> userPerformanceCounts = query.execute().asList();
		if (userPerformanceCounts.size() == 0) {
			return new UserPerformanceCounts(username, dataflowName, stageLabel, jobId, processedDate);
		}
		
		return userPerformanceCounts.get(0);
	}
	
	/**
	 * Returns an unexecuted query, so the caller decides how to run it; a blank username leaves it
	 * covering all users.
	 */
	public Query<UserPerformanceCounts> getUserPerformanceCountsQuery(String username, String sortByField) {
			
	final StatementBuilder builder = entityManager.createStatementBuilder();
		final Select select = builder.select(UserPerformanceCounts.class);
		if (!StringUtil.isBlank(username)) {
			select.where(StatementBuilder.eq("username", username)); //$NON-NLS-1$
		}
		select.orderBy("processedDate", false); //$NON-NLS-1$
		if (!StringUtil.isBlank(sortByField)) {
			// sortByField is passed through as a field name, without any check against the
			// entity's properties.
			select.orderBy(sortByField);
		}
 		return entityManager.createQuery(select);
	}
	
	
	@Transactional
	public void deleteUserPerformanceData(int months) {
		final StatementBuilder builder = entityManager.createStatementBuilder();
		Delete delete = builder.delete(UserPerformanceCounts.class);
		Calendar fromDate = Calendar.getInstance();
		// The current moment is moved back by months calendar months. With months = 3, the cutoff
		// is three months before now, and only rows whose processedDate is strictly earlier are
		// deleted.
		fromDate.add(Calendar.MONTH, -months);
		delete.where(StatementBuilder.lt("processedDate", StatementBuilder.bindMarker()));
		delete.addParameter(fromDate.getTime());
		entityManager.remove(delete);
	}
}
