/*
 * Exposes saved conditions by name. Every call goes straight to the injected
 * ConditionPersistenceManager, so its setter must run before any method is used.
 */
package com.g1.dcg.stage.exceptproc.service.impl;

import com.g1.dcg.stage.exceptproc.jaxb.ConditionXML;
import com.g1.dcg.stage.exceptproc.monitor.ConditionPersistenceManager;
import com.g1.dcg.stage.exceptproc.service.AdministrationManager;

import java.util.List;

public class AdministrationManagerImpl implements AdministrationManager {

    ConditionPersistenceManager persistenceManager;

    public void setPersistenceManager(ConditionPersistenceManager persistenceManager) {
        this.persistenceManager = persistenceManager;
    }

    @Override
    public ConditionXML saveCondition(String name, ConditionXML condition) {
        // The persist result wraps the stored condition, and only its condition field is returned
        // to the caller.
        return persistenceManager.persist(name, condition).condition;
    }

    @Override
    public ConditionXML getCondition(String name) {
        return persistenceManager.getCondition(name);
    }

    @Override
    public void deleteCondition(String name) {
        persistenceManager.deleteCondition(name);
    }

    @Override
    public List<String> getSavedConditionNames() {
        return persistenceManager.getSavedConditionNames();
    }
}
