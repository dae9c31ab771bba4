// Stand-in for the host platform; the class comment says what it replaces.
package com.pb.spectrum.api.security;

import java.util.Collection;

/**
 * Stand-in for the host platform's security service: users, the current user and permissions on
 * controlled entities.
 */
public interface ProductSecurityManager {
    void registerControlledEntityType(String entityType, ProductSecurityPermission... permissions);

    boolean hasPermission(String entityId, String entityType, ProductSecurityPermission permission);

    void checkPermission(String entityId, String entityType, ProductSecurityPermission permission);

    void createControlledEntity(String entityType, String entityId, boolean inherit);

    void createControlledEntity(String entityType, String entityId, String parentEntityId, boolean inherit);

    void deleteControlledEntity(String entityType, String entityId);

    Collection<AccountInfo> listUsers();

    String getCurrentLoggedInUsername();
}
