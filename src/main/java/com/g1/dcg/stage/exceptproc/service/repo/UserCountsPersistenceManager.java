/*
 * Keeps approved and not-approved tallies per UserCountsKey as PersistentUserCounts entities and
 * answers filtered queries over them. update adds deltas to an existing row under a named lock
 * through doUpdate, while persist writes the given totals outright. Two getUserCounts overloads
 * build an AND of equality clauses from up to four fields (username, dataflowName, stageLabel,
 * jobId), taken either from a UserCountsSelection or from QuerySettings filter options. With no
 * filter they return every row. Other queries list all rows, rows for one user or all users
 * ordered by dataflow, and distinct usernames.
 */
package com.g1.dcg.stage.exceptproc.service.repo;

import com.g1.cdq.util.StringUtil;
import com.g1.dcg.stage.exceptproc.service.FilterOption;
import com.g1.dcg.stage.exceptproc.service.QuerySettings;
import com.g1.dcg.stage.exceptproc.service.UserCountsSelection;
import com.pb.spectrum.api.persistence.AggregateResult;
import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.api.persistence.Query;
import com.pb.spectrum.api.persistence.lock.LockFactory;
import com.pb.spectrum.api.persistence.query.AggregateSelect;
import com.pb.spectrum.api.persistence.query.Clause;
import com.pb.spectrum.api.persistence.query.Select;
import com.pb.spectrum.api.persistence.query.StatementBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;

import org.springframework.transaction.annotation.Transactional;

public class UserCountsPersistenceManager {
	/**
	 * A constant lock name, so every update contends for the same lock whatever key it targets.
	 */
	private static final String USER_COUNTS_MANAGER_UPDATE_KEY = "userCountsManager.updateCounts"; //$NON-NLS-1$
	private EntityManager entityManager;
	private LockFactory lockFactory;

	public void setEntityManager(EntityManager entityManager) {
		this.entityManager = entityManager;
	}

	public void setLockFactory(LockFactory lockFactory) {
		this.lockFactory = lockFactory;
	}

	public void start() {
		entityManager.registerEntity(PersistentUserCounts.class);
	}

	@Transactional
	public PersistentUserCounts persist(UserCountsKey userCountsKey, long approved, long notApproved) {
		// Stores a new entity with exactly the given totals and returns what the entity manager's
		// persist returns; unlike update it reads no existing row.
		return entityManager.persist(new PersistentUserCounts(userCountsKey, approved, notApproved));
	}

	public void update(UserCountsKey userCountsKey, long approved, long notApproved) {
		// take a lock since the userCounts update can be clobbered
		Lock lock = lockFactory.createLock(USER_COUNTS_MANAGER_UPDATE_KEY);
		lock.lock();
		try {
			// persist the userCounts in a transaction
			doUpdate(userCountsKey, approved, notApproved);
		} finally {
			lock.unlock();
		}
	}

	@Transactional
	public void doUpdate(UserCountsKey userCountsKey, long approved, long notApproved) {
		// Read-modify-write: the lookup and the save below rely on the lock taken in update,
		// because two concurrent calls for one key could otherwise both read the old totals and
		// one increment would be lost.
		PersistentUserCounts persistentUserCounts = get(userCountsKey);
		if (persistentUserCounts == null) {
			persistentUserCounts = new PersistentUserCounts(userCountsKey, approved, notApproved);
		} else {
			// Deltas are added to the stored totals; for example, stored approved 5 with approved
			// 3 gives 8. For a missing row the deltas become the starting totals.
			persistentUserCounts.approved = persistentUserCounts.approved + approved;
			persistentUserCounts.notApproved = persistentUserCounts.notApproved + notApproved;
		}
		entityManager.persist(persistentUserCounts);
	}

	@Transactional
	public void remove(UserCountsKey userCountsKey) {
		entityManager.remove(PersistentUserCounts.class, userCountsKey);
	}

	public PersistentUserCounts get(UserCountsKey key) {
		return entityManager.find(PersistentUserCounts.class, key);
	}

	public List<PersistentUserCounts> getAllUserCounts() {
		StatementBuilder builder = entityManager.createStatementBuilder();
		Select select = builder.select(PersistentUserCounts.class);
		Query<PersistentUserCounts> query = entityManager.createQuery(select);
		return query.execute().asList();
	}

	public List<PersistentUserCounts> getUserCounts(UserCountsSelection selection) {
		StatementBuilder builder = entityManager.createStatementBuilder();
		Select select = builder.select(PersistentUserCounts.class);
		
		// The first pass counts non-blank fields so the clause array is sized exactly; a field
		// that StringUtil.isBlank rejects is treated as absent.
		int count = 0;
		if (!StringUtil.isBlank(selection.username)) {
			count++;
		}
		if (!StringUtil.isBlank(selection.dataflowName)) {
			count++;
		}
		if (!StringUtil.isBlank(selection.stageLabel)) {
			count++;
		}
		if (!StringUtil.isBlank(selection.jobId)) {
			count++;
		}

		// With no non-blank field, no where clause is added and every row is returned.
		if (count > 0) {
			// The second pass must test the same conditions in the same order as the count. For
			// example, username and jobId set gives count 2, with clauses[0] on username and
			// clauses[1] on jobId; any mismatch would leave a null slot or run past the array.
			int index = 0;
			Clause[] clauses = new Clause[count];
			if (!StringUtil.isBlank(selection.username)) {
				clauses[index] = StatementBuilder.eq("username", selection.username); //$NON-NLS-1$
				++index;
			}
			if (!StringUtil.isBlank(selection.dataflowName)) {
				clauses[index] = StatementBuilder.eq("dataflowName", selection.dataflowName); //$NON-NLS-1$
				++index;
			}
			if (!StringUtil.isBlank(selection.stageLabel)) {
				clauses[index] = StatementBuilder.eq("stageLabel", selection.stageLabel); //$NON-NLS-1$
				++index;
			}
			if (!StringUtil.isBlank(selection.jobId)) {
				// Index is not advanced here since no clause follows the jobId one.
				clauses[index] = StatementBuilder.eq("jobId", selection.jobId); //$NON-NLS-1$
			}
			select.where(StatementBuilder.and(clauses));
		}

		Query<PersistentUserCounts> query = entityManager.createQuery(select);
		return query.execute().asList();
	}

	/**
	 * Only the four named fields are used and other field names are ignored. A repeated name
	 * keeps its last value, and a null value adds no clause.
	 */
	public List<PersistentUserCounts> getUserCounts(QuerySettings querySettings) {
		StatementBuilder builder = entityManager.createStatementBuilder();
		Select select = builder.select(PersistentUserCounts.class);

		int count = 0;
		String username = null;
		String dataflow = null;
		String stageLabel = null;
		String jobId = null;

		List<FilterOption> queryFields = querySettings.getQueryFields();
		if (queryFields != null) {
			for (FilterOption filterOption : queryFields) {
				// Switching on a String throws NullPointerException if getFieldName returns null.
				// Each value is cast to String, so a value of another type fails with
				// ClassCastException.
				switch (filterOption.getFieldName()) {
				case "username": { //$NON-NLS-1$
					username = (String) filterOption.getValue();
					break; 
				}
				case "dataflowName": { //$NON-NLS-1$
					dataflow = (String) filterOption.getValue();
					break; 
				}
				case "stageLabel": { //$NON-NLS-1$
					stageLabel = (String) filterOption.getValue();
					break; 
				}
				case "jobId": { //$NON-NLS-1$
					jobId = (String) filterOption.getValue();
					break; 
				}
				}
			}
		}
		// Only null counts as absent here, so an empty string becomes an equality clause on the
		// empty value, whereas the UserCountsSelection overload drops blank values.
		count = (username != null ? 1 : 0) + (dataflow != null ? 1 : 0) + (stageLabel != null ? 1 : 0) + (jobId != null ? 1 : 0);

		if (count > 0) {
			int index = 0;
			Clause[] clauses = new Clause[count];
			if (username != null) {
				clauses[index] = StatementBuilder.eq("username", username); //$NON-NLS-1$
				++index;
			}
			if (dataflow != null) {
				clauses[index] = StatementBuilder.eq("dataflowName", dataflow); //$NON-NLS-1$
				++index;
			}
			if (stageLabel != null) {
				clauses[index] = StatementBuilder.eq("stageLabel", stageLabel); //$NON-NLS-1$
				++index;
			}
			if (jobId != null) {
				clauses[index] = StatementBuilder.eq("jobId", jobId); //$NON-NLS-1$
			}
			select.where(StatementBuilder.and(clauses));
		}

		Query<PersistentUserCounts> query = entityManager.createQuery(select);
		return query.execute().asList();
	}

	/**
	 * There is no blank check here: the given username is always compared, and results come
	 * ordered by dataflowName.
	 */
	public List<PersistentUserCounts> getUserJobCount(String username) {
		StatementBuilder builder = entityManager.createStatementBuilder();
		Select select = builder.select(PersistentUserCounts.class);
		select.where(StatementBuilder.eq("username", username)); //$NON-NLS-1$
		select.orderBy("dataflowName"); //$NON-NLS-1$
		Query<PersistentUserCounts> query = entityManager.createQuery(select);
		return query.execute().asList();
	}
	
	public List<PersistentUserCounts> getAllJobCount() {
		StatementBuilder builder = entityManager.createStatementBuilder();
		Select select = builder.select(PersistentUserCounts.class);
		select.orderBy("dataflowName"); //$NON-NLS-1$
		Query<PersistentUserCounts> query = entityManager.createQuery(select);
		return query.execute().asList();
	}
	
	public List<String> getAllUsersWithCounts() {
		List<String> users = new ArrayList<String>();
		StatementBuilder builder = entityManager.createStatementBuilder();
		AggregateSelect select = builder.selectAggregate(PersistentUserCounts.class);
		// Distinct usernames are aliased under the same name, which is the key read from each
		// result below.
		select.distinct("username", "username"); //$NON-NLS-1$ //$NON-NLS-2$
		Query<AggregateResult> query = entityManager.createQuery(select);
		List<AggregateResult> aggregateResults = query.execute().asList();
		for (AggregateResult result : aggregateResults) {
			users.add((String) result.get("username")); //$NON-NLS-1$
		}
		return users;
	}
}
