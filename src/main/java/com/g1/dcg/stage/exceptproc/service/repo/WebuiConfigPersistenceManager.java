/*
 * Saves and loads per-user web UI configuration as PersistentWebuiConfig entities, looked up by
 * user name as the key; start registers the entity type with the entity manager.
 */
package com.g1.dcg.stage.exceptproc.service.repo;

import com.pb.spectrum.api.persistence.EntityManager;

import org.springframework.transaction.annotation.Transactional;

public class WebuiConfigPersistenceManager {
	private EntityManager entityManager;
	
	public void setEntityManager(EntityManager entityManager) {
		this.entityManager = entityManager;
	}
	
	public void start() {
		entityManager.registerEntity(PersistentWebuiConfig.class);
	}
	
	@Transactional
	public PersistentWebuiConfig persist(PersistentWebuiConfig webuiConfig) {
		return entityManager.persist(webuiConfig);
	}
	
	public PersistentWebuiConfig getWebuiConfig(String userName) {
		return entityManager.find(PersistentWebuiConfig.class, userName);
	}
}
