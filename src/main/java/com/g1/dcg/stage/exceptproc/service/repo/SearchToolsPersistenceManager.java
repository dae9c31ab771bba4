/*
 * Keeps the stored search tools in step with a list the caller supplies, through an injected
 * EntityManager that start registers for PersistentSearchTool. A full update reads the current
 * tools and persists every supplied one. It then removes the stored tools missing from the
 * supplied list and returns a fresh read ordered by name. Each tool's name serves as its entity
 * id.
 */
package com.g1.dcg.stage.exceptproc.service.repo;

import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.api.persistence.Query;
import com.pb.spectrum.api.persistence.query.Select;
import com.pb.spectrum.api.persistence.query.StatementBuilder;

import java.util.ArrayList;
import java.util.List;

import org.springframework.transaction.annotation.Transactional;

public class SearchToolsPersistenceManager {

	private EntityManager entityManager;

	public void setEntityManager(EntityManager entityManager) {
		this.entityManager = entityManager;
	}

	public void start() {
		entityManager.registerEntity(PersistentSearchTool.class);
	}

	private PersistentSearchTool persist(PersistentSearchTool searchTool) {
		return entityManager.persist(searchTool);
	}

	@Transactional
	public List<PersistentSearchTool> updateSearchTools(List<PersistentSearchTool> searchTools) {
		List<PersistentSearchTool> existing = getSearchTools();
		List<PersistentSearchTool> toBeDeleted = new ArrayList<>();
		for (PersistentSearchTool searchTool : existing) {
			// contains compares with equals, so PersistentSearchTool's equality decides which
			// stored tools count as missing and are removed.
			if (!searchTools.contains(searchTool)) {
				toBeDeleted.add(searchTool);
			}
		}
		// Saves happen before removals, all inside the one transaction of updateSearchTools.
		for (PersistentSearchTool searchTool : searchTools) {
			persist(searchTool);
		}
		for (PersistentSearchTool searchTool : toBeDeleted) {
			delete(searchTool.name);
		}

		// Reads back from the store, so the result reflects the stored state after the update, not
		// the input list.
		return getSearchTools();
	}

	public List<PersistentSearchTool> getSearchTools() {
		StatementBuilder builder = entityManager.createStatementBuilder();
		Select select = builder.select(PersistentSearchTool.class);
		// Sorting by name gives callers a stable order.
		select.orderBy("name");
		Query<PersistentSearchTool> query = entityManager.createQuery(select);
		return query.execute().asList();
	}

	private void delete(String name) {
		entityManager.remove(PersistentSearchTool.class, name);
	}
}
