/*
 * Manages quality metric entities through the platform EntityManager. start registers
 * PersistentQualityMetric and, when the store holds no metrics, seeds seven defaults with no
 * notification. Because the check is all or nothing, deleting some metrics leaves them deleted,
 * while deleting all of them brings the defaults back at the next start. Writes and deletes run in
 * Spring transactions, reads are ordered by name, and only the lookup by name is reached remotely.
 */
package com.g1.dcg.stage.exceptproc.monitor;

import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.api.persistence.Query;
import com.pb.spectrum.api.persistence.query.Delete;
import com.pb.spectrum.api.persistence.query.Select;
import com.pb.spectrum.api.persistence.query.StatementBuilder;

import java.util.ArrayList;
import java.util.List;

import org.springframework.transaction.annotation.Transactional;

public class QualityMetricPersistenceManager implements QualityMetricPersistenceProvider {
	private EntityManager entityManager;

	public void setEntityManager(EntityManager entityManager) {
		this.entityManager = entityManager;
	}

	public void start() {
		entityManager.registerEntity(PersistentQualityMetric.class);
		
		// Loads every metric just to test whether any exist.
		if (getAllQualityMetrics().size() == 0)
		{
			persist("Accuracy", null);
			persist("Completeness", null);
			persist("Consistency", null);
			persist("Interoperability", null);
			persist("Recency", null);
			persist("Uncategorized", null);
			persist("Uniqueness", null);
		}
	}

	@Transactional
	public PersistentQualityMetric persist(String name, ConditionNotification notification) {
		return entityManager.persist(new PersistentQualityMetric(name, notification));
	}

	@Transactional
	public PersistentQualityMetric persist(PersistentQualityMetric metric) {
		return entityManager.persist(metric);
	}

	@Override
	public PersistentQualityMetric getQualityMetric(String name) {
		// Looks up by primary key, which is the metric name.
		return entityManager.find(PersistentQualityMetric.class, name);
	}
	
	@Transactional
	public void deleteAllQualityMetrics() {
		StatementBuilder builder = entityManager.createStatementBuilder();
		Delete delete = builder.delete(PersistentQualityMetric.class);
		// Removes every quality metric with one delete statement.
		entityManager.remove(delete);
	}

	@Transactional
	public void deleteQualityMetric(String name) {
		entityManager.remove(PersistentQualityMetric.class, name);
	}

	public List<String> getAllQualityMetricNames() {
		List<String> names = new ArrayList<String> ();
		
		StatementBuilder builder = entityManager.createStatementBuilder();
		Select select = builder.select(PersistentQualityMetric.class);
		select.orderBy("name");
		
		// try-with-resources closes the query once the names are copied.
		try (Query<PersistentQualityMetric> query = entityManager.createQuery(select))
		{
			for (PersistentQualityMetric persistentQualityMetric : query.execute())
			{
				String metricName = persistentQualityMetric.name;
				names.add(metricName);
			}
		}
		return names;
	}

	public List<PersistentQualityMetric> getAllQualityMetrics()
	{
		StatementBuilder builder = entityManager.createStatementBuilder();
		Select select = builder.select(PersistentQualityMetric.class);
		select.orderBy("name");
		try (Query<PersistentQualityMetric> query = entityManager.createQuery(select))
		{
			// The list is built before the query closes on leaving the block.
			return query.execute().asList();
		}
	}
}
