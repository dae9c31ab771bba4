/*
 * Stores data domains, each a name plus an optional ConditionNotification, as PersistentDataDomain
 * entities through an injected EntityManager. setEntityManager must run before start, which
 * registers the entity type and seeds twelve default domain names when the store is empty.
 * Persists and deletes run in Spring transactions. The list methods sort by name and close their
 * queries with try-with-resources.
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

public class DataDomainPersistenceManager implements DataDomainPersistenceProvider {

    private EntityManager entityManager;

	public void setEntityManager(EntityManager entityManager){
		this.entityManager = entityManager;
	}

	public void start() {
		entityManager.registerEntity(PersistentDataDomain.class);

        // Seeding runs only when there are no domains at all. Deleting some domains keeps them
        // deleted across restarts, but after deleteAllDataDomains the next start re-creates all
        // twelve defaults.
        List<PersistentDataDomain> domains = getAllDataDomains();
        if(domains.size() == 0){
            // A null notification means the seeded domain carries no notification settings of its
            // own.
            persist("Account", null);
            persist("Address", null);
            persist("Asset", null);
            persist("Date", null);
            persist("Email", null);
            persist("Financial", null);
            persist("Name", null);
            persist("Phone", null);
            persist("Product", null);
            persist("Spatial", null);
            persist("SSN", null);
            persist("Uncategorized", null);
        }
	}

    @Transactional
    public PersistentDataDomain persist(String name, ConditionNotification notification) {
		return entityManager.persist(new PersistentDataDomain(name, notification));
	}

    @Transactional
    public PersistentDataDomain persist(PersistentDataDomain dom) {
		return entityManager.persist(dom);
	}

    @Override
    public PersistentDataDomain getDataDomain(String name) {
		// The domain name is the lookup key.
		return entityManager.find(PersistentDataDomain.class, name);
    }

    /**
     * Sorted by name.
     */
    public List<PersistentDataDomain> getAllDataDomains(){
        StatementBuilder builder = entityManager.createStatementBuilder();
        Select select = builder.select(PersistentDataDomain.class);

        select.orderBy("name");

        try (Query<PersistentDataDomain> q = entityManager.createQuery(select)) {
            return q.execute().asList();
        }
    }

    @Transactional
    public void deleteAllDataDomains(){
        StatementBuilder builder = entityManager.createStatementBuilder();
        Delete delete = builder.delete(PersistentDataDomain.class);

        // One delete statement with no filter removes every domain, including the seeded defaults.
        entityManager.remove(delete);
    }

    @Transactional
    public void deleteDataDomain(String name) {
        entityManager.remove(PersistentDataDomain.class, name);
    }

    /**
     * Runs the same sorted select as getAllDataDomains but collects only the names.
     */
    public List<String> getAllDataDomainNames(){
        List<String> names = new ArrayList<String>();
        
        StatementBuilder builder = entityManager.createStatementBuilder();
        Select select = builder.select(PersistentDataDomain.class);
        select.orderBy("name");

        try (Query<PersistentDataDomain> query = entityManager.createQuery(select)) {
            for(PersistentDataDomain domain : query.execute()){
                names.add(domain.name);
            }
        }

        return names;
    }
}
