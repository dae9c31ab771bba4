/*
 * Stores condition XML as PersistentCondition entities keyed by name through an injected
 * EntityManager. setEntityManager and then start must run before any other call, because start
 * registers the entity type. persist and deleteCondition run inside Spring transactions.
 * getCondition returns the stored XML or null, and getSavedConditionNames lists every stored name
 * ordered by name.
 */
package com.g1.dcg.stage.exceptproc.monitor;

import com.g1.dcg.stage.exceptproc.jaxb.ConditionXML;
import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.api.persistence.Query;
import com.pb.spectrum.api.persistence.query.Select;
import com.pb.spectrum.api.persistence.query.StatementBuilder;

import java.util.ArrayList;
import java.util.List;

import org.springframework.transaction.annotation.Transactional;

public class ConditionPersistenceManager implements ConditionPersistenceProvider {

    private EntityManager entityManager;

	public void setEntityManager(EntityManager entityManager){
		this.entityManager = entityManager;
	}

	public void start() {
		entityManager.registerEntity(PersistentCondition.class);
	}

    @Transactional
    public PersistentCondition persist(String name, ConditionXML condition) {
		return entityManager.persist(new PersistentCondition(name, condition));
	}

    @Override
    public ConditionXML getCondition(String name) {
		PersistentCondition persistentCondition = entityManager.find(PersistentCondition.class, name);

        // Returns null when no entity has this name; Condition.updateFromSaved then keeps the
        // current definition.
        return persistentCondition != null ? persistentCondition.condition : null;
    }

    @Transactional
    public void deleteCondition(String name) {
        entityManager.remove(PersistentCondition.class, name);
    }

    /**
     * Loads whole entities but keeps only their names, in the ascending order set by orderBy.
     */
    public List<String> getSavedConditionNames(){
        List<String> names = new ArrayList<String>();
        
        StatementBuilder builder = entityManager.createStatementBuilder();
        Select select = builder.select(PersistentCondition.class);
        select.orderBy("name");

        Query<PersistentCondition> query = entityManager.createQuery(select);
        try {
            for(PersistentCondition condition : query.execute()){
                names.add(condition.name);
            }
        } finally {
            // Closed in finally so the query is released even when iteration throws.
            query.close();
        }

        return names;
    }
}
