/*
 * Stores and reads per-stage display metadata (column order, hidden and read-only columns,
 * lookups, fields and a revalidate action) as PersistentStageMetadata entities through the
 * platform EntityManager. Writes go through persist, which holds a named lock around doPersist.
 * Reads by key return the entity with its column-order keys translated back. Column-order keys are
 * stored as schema field names and returned as data field names, so doPersist and get must stay
 * mirror images of each other. Two distinct-value queries list the dataflow names and stage labels
 * that have metadata.
 */
package com.g1.dcg.stage.exceptproc.service.repo;

import com.g1.dcg.stage.exceptproc.jaxb.Field;
import com.g1.dcg.stage.exceptproc.monitor.RevalidateAction;
import com.pb.spectrum.api.persistence.AggregateResult;
import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.api.persistence.Query;
import com.pb.spectrum.api.persistence.lock.LockFactory;
import com.pb.spectrum.api.persistence.query.AggregateSelect;
import com.pb.spectrum.api.persistence.query.Delete;
import com.pb.spectrum.api.persistence.query.Select;
import com.pb.spectrum.api.persistence.query.StatementBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;

import org.springframework.transaction.annotation.Transactional;

public class StageMetadataPersistenceManager {
	/**
	 * The lock name is a constant rather than built from the key, so every persist call asks for
	 * the same lock whatever stage it writes.
	 */
	private static final String STAGE_METADATA_UPDATE_KEY = "stageMetadata.update"; //$NON-NLS-1$
	private EntityManager entityManager;
	private LockFactory lockFactory;

	public void setEntityManager(EntityManager entityManager) {
		this.entityManager = entityManager;
	}

	public void setLockFactory(LockFactory lockFactory) {
		this.lockFactory = lockFactory;
	}

	/**
	 * Registers the entity class so the persistence layer knows PersistentStageMetadata for the
	 * find, query, persist and delete calls below.
	 */
	public void start() {
		entityManager.registerEntity(PersistentStageMetadata.class);
	}

	public void persist(
		StageMetadataKey key,
		Map<String, Integer> columnOrder,
		List<String> hiddenColumns,
		Map<String, String> columnLookups, 
		List<Field> fields,
		List<String> readOnlyFields,
		RevalidateAction revalidateAction)
	{
		// take a lock since the stageMetadata update can be clobbered
		Lock lock = lockFactory.createLock(STAGE_METADATA_UPDATE_KEY);
		lock.lock();
		try {
			// persist the stageMetadata in a transaction
			doPersist(key, columnOrder, hiddenColumns, columnLookups, fields, readOnlyFields, revalidateAction);
		} finally {
			lock.unlock();
		}
	}

	@Transactional
	public void doPersist(
		StageMetadataKey key,
		Map<String, Integer> columnOrder,
		List<String> hiddenColumns,
		Map<String, String> columnLookups, 
		List<Field> fields,
		List<String> readOnlyFields,
		RevalidateAction revalidateAction)
	{
		// Only the keys of columnOrder are renamed, into schema field names; the other arguments
		// pass to the entity unchanged. If two data names map to one schema name, only one entry
		// is kept: the one put last in the map's iteration order.
		Map<String, Integer> formattedColumnOrder = new HashMap<String, Integer>();
		for (String name : columnOrder.keySet()) {
			formattedColumnOrder.put(ExceptionDataBean.getSchemaFieldNameFromDataFieldName(name), columnOrder.get(name));
		}
		entityManager.persist(new PersistentStageMetadata(key, formattedColumnOrder, hiddenColumns, columnLookups, fields, readOnlyFields, revalidateAction));
	}

	public PersistentStageMetadata get(StageMetadataKey key) {
		// Returns null when nothing is stored under the key, and that null goes straight back to
		// the caller.
		PersistentStageMetadata stageMetadata = entityManager.find(PersistentStageMetadata.class, key);
		if (stageMetadata != null) {
			Map<String, Integer> columnOrder = stageMetadata.columnOrder;
			Map<String, Integer> formattedColumnOrder = new HashMap<String, Integer>();
			// A stored entity without a column order comes back with an empty map, not null, so
			// callers can iterate it directly.
			if (columnOrder != null) {
				for (String name : columnOrder.keySet()) {
					formattedColumnOrder.put(ExceptionDataBean.getDataFieldNameFromSchemaFieldName(name), columnOrder.get(name));
				}
			}
			// The translated map replaces the field on the loaded object itself, so callers see
			// data field names.
			stageMetadata.columnOrder = formattedColumnOrder;
		}
		return stageMetadata;
	}

	public List<PersistentStageMetadata> getDataflowPersistentStageMetadata(String dataflowName) {
		StatementBuilder builder = entityManager.createStatementBuilder();
		// The single bind marker is filled by the one addParameter call that follows; markers and
		// parameters must match in count and order.
		Select select = builder.select(PersistentStageMetadata.class).where(StatementBuilder.eq("dataflowName", StatementBuilder.bindMarker())); //$NON-NLS-1$
		select.addParameter(dataflowName);
		Query<PersistentStageMetadata> query = entityManager.createQuery(select);
		return query.execute().asList();
	}

	public List<String> getAllDataflows() {
		List<String> dataflows = new ArrayList<String>();
		StatementBuilder builder = entityManager.createStatementBuilder();
		AggregateSelect select = builder.selectAggregate(PersistentStageMetadata.class);
		// Asks for distinct dataflowName values under an alias of the same name, which is the key
		// read back from each AggregateResult below.
		select.distinct("dataflowName", "dataflowName"); //$NON-NLS-1$ //$NON-NLS-2$
		Query<AggregateResult> query = entityManager.createQuery(select);
		List<AggregateResult> aggregateResults = query.execute().asList();
		for (AggregateResult result : aggregateResults) {
			String dataflowName = (String) result.get("dataflowName"); //$NON-NLS-1$
			// A null distinct value is skipped, so the returned list holds only actual names.
			if (dataflowName != null) {
				dataflows.add(dataflowName);
			}
		}
		return dataflows;
	}

	public List<String> getAllStages() {
		List<String> stageLabels = new ArrayList<String>();
		StatementBuilder builder = entityManager.createStatementBuilder();
		AggregateSelect select = builder.selectAggregate(PersistentStageMetadata.class);
		select.distinct("stageLabel", "stageLabel"); //$NON-NLS-1$ //$NON-NLS-2$
		Query<AggregateResult> query = entityManager.createQuery(select);
		List<AggregateResult> aggregateResults = query.execute().asList();
		for (AggregateResult result : aggregateResults) {
			String stageLabel = (String) result.get("stageLabel"); //$NON-NLS-1$
			if (stageLabel != null) {
				stageLabels.add(stageLabel);
			}
		}
		return stageLabels;
	}
	
	@Transactional
	public void deleteAll() {
		final StatementBuilder builder = entityManager.createStatementBuilder();
		Delete delete = builder.delete(PersistentStageMetadata.class);
		entityManager.remove(delete);
	}
}
