/*
 * Stores and loads web UI settings as a string map for each user, keyed by the name of the
 * currently logged-in user from the product security manager. Both setters must run before use.
 * Saving and loading each look up the user name again, so every call works on the caller's own
 * entry.
 */
package com.g1.dcg.stage.exceptproc.service.impl;

import com.g1.dcg.stage.exceptproc.service.ClientConfigManager;
import com.g1.dcg.stage.exceptproc.service.repo.PersistentWebuiConfig;
import com.g1.dcg.stage.exceptproc.service.repo.WebuiConfigPersistenceManager;
import com.pb.spectrum.api.security.ProductSecurityManager;

import java.util.HashMap;
import java.util.Map;

public class ClientConfigManagerImpl implements ClientConfigManager {

    WebuiConfigPersistenceManager webuiConfigPersistenceManager;
    ProductSecurityManager productSecurityManager;

    public void setWebuiConfigPersistenceManager(WebuiConfigPersistenceManager persistenceManager) {
        this.webuiConfigPersistenceManager = persistenceManager;
    }

    public void setProductSecurityManager(ProductSecurityManager productSecurityManager) {
        this.productSecurityManager = productSecurityManager;
    }

    @Override
    public synchronized boolean saveWebuiConfig(Map<String, String> properties) {
        return webuiConfigPersistenceManager.persist(new PersistentWebuiConfig(getUserName(), properties)) != null;
    }

    private String getUserName() {
        return productSecurityManager.getCurrentLoggedInUsername();
    }

    @Override
    public Map<String, String> getWebuiConfig() {
        PersistentWebuiConfig webuiConfig = webuiConfigPersistenceManager.getWebuiConfig(getUserName());
        // With no saved entry, the caller gets a new empty map rather than null.
        return webuiConfig != null ? webuiConfig.properties : new HashMap<>();
    }
}
