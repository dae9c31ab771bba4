/*
 * Stores and reads PersistentSetting entries through an injected EntityManager, which start
 * registers for that type. Settings are written one at a time and read either singly by key or all
 * together ordered by key. They are cleared in a single bulk delete.
 */
package com.g1.dcg.stage.exceptproc.service.repo;

import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.api.persistence.Query;
import com.pb.spectrum.api.persistence.query.Delete;
import com.pb.spectrum.api.persistence.query.Select;
import com.pb.spectrum.api.persistence.query.StatementBuilder;

import java.util.List;

import org.springframework.transaction.annotation.Transactional;

public class SettingsPersistenceManager {

	private EntityManager entityManager;

	public void setEntityManager(EntityManager entityManager) {
		this.entityManager = entityManager;
	}

	public void start() {
		entityManager.registerEntity(PersistentSetting.class);	
	}	
	
	@Transactional
	public PersistentSetting persist(PersistentSetting setting) {
		return entityManager.persist(setting);
	}
	
	/**
	 * Issues one delete statement with no condition, so every stored setting is removed at once
	 * rather than entity by entity.
	 */
	@Transactional
	public void clearSettings() {
		StatementBuilder builder = entityManager.createStatementBuilder();
		Delete delete = builder.delete(PersistentSetting.class);
		entityManager.remove(delete);
	}

	/**
	 * The key is passed to find as the entity id.
	 */
	public PersistentSetting getSetting(String key) {
		return entityManager.find(PersistentSetting.class, key);
	}
	
	public List<PersistentSetting> getSettings() {
		StatementBuilder builder = entityManager.createStatementBuilder();
		Select select = builder.select(PersistentSetting.class);
		// Ordering by the key property gives callers a stable, predictable order.
		select.orderBy("key");
		Query<PersistentSetting> query = entityManager.createQuery(select);		
		return query.execute().asList();
	}
}
