/*
 * Stores, deletes and lists PersistentStaleNotificationTask records through an injected
 * EntityManager, implementing StaleNotificationTaskPersistenceProvider. Call setEntityManager
 * first, then start, before any other method.
 */
package com.g1.dcg.stage.exceptproc.monitor;

import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.api.persistence.Query;
import com.pb.spectrum.api.persistence.query.Select;
import com.pb.spectrum.api.persistence.query.StatementBuilder;

import java.util.List;

import org.springframework.transaction.annotation.Transactional;

/**
 * Default implementation of StaleNotificationTaskPersistenceProvider - saves stale notification request in database.
 * 
 */
public class StaleNotificationTaskPersistenceManager implements
		StaleNotificationTaskPersistenceProvider {

	private EntityManager entityManager;

	public void setEntityManager(EntityManager entityManager) {
		this.entityManager = entityManager;
	}

	/**
	 * Registers the task type with the entity manager so the persist, remove and select calls
	 * below can work with it.
	 */
	public void start() {
		entityManager.registerEntity(PersistentStaleNotificationTask.class);
	}

	@Transactional
	@Override
	public PersistentStaleNotificationTask persist(
			PersistentStaleNotificationTask task) {
		return entityManager.persist(task);
	}

	@Transactional
	@Override
	public void remove(String id) {
		// Deletes by primary key, which is the scheduler's callback id stored in taskId.
		entityManager.remove(PersistentStaleNotificationTask.class, id);
	}

	@Override
	public List<PersistentStaleNotificationTask> getAllTasks() {
		StatementBuilder builder = entityManager.createStatementBuilder();
		Select s = builder.select(PersistentStaleNotificationTask.class);
		// The try-with-resources closes the query as soon as its results have been copied into the
		// returned list.
		try (Query<PersistentStaleNotificationTask> q = entityManager.createQuery(s)) {
			return q.execute().asList();
		}
	}
}
