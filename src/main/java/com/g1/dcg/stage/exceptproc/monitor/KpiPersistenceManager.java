/*
 * Stores and reads KPI entities through the platform EntityManager. start registers PersistentKPI,
 * persist and remove each run in a Spring transaction, and both queries select PersistentKPI rows
 * capped at 1000 results. getKPIsForMetric is the only method reached remotely through
 * KpiPersistenceProvider, and it unwraps each entity into its KpiConfiguration.
 */
package com.g1.dcg.stage.exceptproc.monitor;

import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.api.persistence.Query;
import com.pb.spectrum.api.persistence.query.Select;
import com.pb.spectrum.api.persistence.query.StatementBuilder;

import java.util.ArrayList;
import java.util.List;

import org.springframework.transaction.annotation.Transactional;

public class KpiPersistenceManager implements KpiPersistenceProvider {
	private EntityManager entityManager;

	public void setEntityManager(EntityManager entityManager) {
		this.entityManager = entityManager;
	}

	public void start() {
		entityManager.registerEntity(PersistentKPI.class);
	}

	@Transactional
	public PersistentKPI persist(PersistentKPI kpi) {
		return entityManager.persist(kpi);
	}

	@Transactional
	public void remove(String id) {
		entityManager.remove(PersistentKPI.class, id);
	}

	/**
	 * Returns a query over the stored KPIs, limited to 1000 results.
	 * @return Query
	 */
	@SuppressWarnings("resource")
	public Query<PersistentKPI> getKPIsQuery() {
		StatementBuilder builder = entityManager.createStatementBuilder();
		Select select = builder.select(PersistentKPI.class);
		select.setMaxResults(1000);
		// The query is returned unexecuted and still open, so the caller owns it and must close
		// it; that is why the resource warning is suppressed.
		Query<PersistentKPI> query = entityManager.createQuery(select);
		return query;
	}
	
	/**
     * Returns the KPI configurations defined for the specified metric.
     **/
    @SuppressWarnings("resource")
    @Override
    public List<KpiConfiguration> getKPIsForMetric(String metric) {
        StatementBuilder builder = entityManager.createStatementBuilder();
        Select select = builder.select(PersistentKPI.class);
        // Matches the metric property against a bind marker that the next line fills, so the name
        // is passed as a value, not spliced into the statement.
        select.where(StatementBuilder.and(StatementBuilder.eq("metric", StatementBuilder.bindMarker())));
        select.addParameter(metric);
        // If more than 1000 KPIs match, only 1000 come back.
        select.setMaxResults(1000);
        Query<PersistentKPI> query = entityManager.createQuery(select);
        
        List<KpiConfiguration> kpis = new ArrayList<>();
        try {
            for (PersistentKPI persistentKPI : query.execute()) {
                // The id is held on the entity, not inside the stored configuration, so it is
                // copied in before return; this writes into the loaded entity's configuration
                // object.
                persistentKPI.kpiConfiguration.id = persistentKPI.id;
                kpis.add(persistentKPI.kpiConfiguration);
            }
        } finally {
            // Closed in finally so the query is released even when iteration throws.
            query.close();
        }
        return kpis;
    }
}
