/*
 * Saves, lists, reads and deletes named lookups through an injected EntityManager.
 * setEntityManager must run before start, and start must run before any other call, because every
 * method uses the manager and the Lookup registration. Writes build or remove a Lookup keyed by
 * its name. Reads either scan every lookup to collect names or fetch one lookup by key.
 */
package com.g1.dcg.stage.exceptproc.service.repo;

import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.api.persistence.Query;
import com.pb.spectrum.api.persistence.query.Select;
import com.pb.spectrum.api.persistence.query.StatementBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.transaction.annotation.Transactional;

public class LookupPersistenceManager {

	private EntityManager entityManager;

	public void setEntityManager(EntityManager entityManager) {
		this.entityManager = entityManager;
	}

	/**
	 * Registers the Lookup type with the entity manager, after which queries, finds and persists
	 * on it can run.
	 */
	public void start() {
		entityManager.registerEntity(Lookup.class);	
	}	
	
	@Transactional
	public Lookup persist(String name, List<LookupValue> values) {
		Lookup lookup = new Lookup();
		lookup.lookupName = name;
		lookup.lookupValues = values;
		return entityManager.persist(lookup);
	}
	
	public List<String> getLookupNames() {
		List<String> names = new ArrayList<String>();
		StatementBuilder builder = entityManager.createStatementBuilder();
		Select select = builder.select(Lookup.class);
		Query<Lookup> query = entityManager.createQuery(select);
		try {
			for( Lookup lookup : query.execute() ) {
				names.add(lookup.lookupName);
			}
		} finally {
			// Closing in finally releases the query even when iterating the results throws.
			query.close();
		}
		// Natural String order is case-sensitive, so "Zeta" sorts before "alpha" because 'Z' (90)
		// is below 'a' (97).
		Collections.sort(names, (o1, o2) -> o1.compareTo(o2));
		return names;
		
	}
	
	public List<LookupValue> getLookupValues(String name) {
		Lookup lookup = entityManager.find(Lookup.class, name);
		// An unknown name yields a new empty list instead of null, so callers can iterate without
		// a check.
		return lookup != null ? lookup.lookupValues : new ArrayList<LookupValue>() ;
	}
	
	@Transactional
	public void delete(String lookupName) {
		entityManager.remove(Lookup.class, lookupName);
	}
}
