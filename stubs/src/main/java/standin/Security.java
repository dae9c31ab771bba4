// Stand-in for the host platform; the class comment says what it replaces.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.pb.spectrum.api.security.AccountInfo;
import com.pb.spectrum.api.security.ProductSecurityAccessDeniedException;
import com.pb.spectrum.api.security.ProductSecurityManager;
import com.pb.spectrum.api.security.ProductSecurityPermission;

/**
 * Stand-in for the host platform's security service (a sign-in service, not rebuilt): users and
 * their permissions come from users.properties; the current user is the one a request names (HTTP
 * Basic user name, no password check), else the system property host.user (default admin).
 * Controlled entities are kept and inherit the user's permissions on their type.
 */
public class Security implements ProductSecurityManager {

    private static final ThreadLocal<String> REQUEST_USER = new ThreadLocal<>();

    private final Map<String, AccountInfo> users = new LinkedHashMap<>();
    private final Map<String, Set<ProductSecurityPermission>> permissions = new LinkedHashMap<>();
    private final Set<String> entityTypes = ConcurrentHashMap.newKeySet();
    private final Map<String, String> entities = new ConcurrentHashMap<>();

    public Security() throws IOException {
        Properties file = new Properties();
        try (InputStream in = Security.class.getResourceAsStream("/users.properties")) {
            file.load(in);
        }
        for (String name : file.stringPropertyNames()) {
            List<String> parts = Arrays.asList(file.getProperty(name).split("\\s*,\\s*"));
            users.put(name, new AccountInfo(name, parts.get(0)));
            Set<ProductSecurityPermission> granted = EnumSet.noneOf(ProductSecurityPermission.class);
            parts.subList(1, parts.size()).forEach(p -> granted.add(ProductSecurityPermission.valueOf(p)));
            permissions.put(name, granted);
        }
    }

    /** Binds the user a request names to the current thread; null falls back to the default user. */
    public static void setRequestUser(String user) {
        REQUEST_USER.set(user);
    }

    @Override
    public String getCurrentLoggedInUsername() {
        String user = REQUEST_USER.get();
        return user != null ? user : System.getProperty("host.user", "admin");
    }

    @Override
    public void registerControlledEntityType(String entityType, ProductSecurityPermission... granted) {
        entityTypes.add(entityType);
    }

    @Override
    public boolean hasPermission(String entityId, String entityType, ProductSecurityPermission permission) {
        Set<ProductSecurityPermission> granted = permissions.get(getCurrentLoggedInUsername());
        return granted != null && granted.contains(permission);
    }

    @Override
    public void checkPermission(String entityId, String entityType, ProductSecurityPermission permission) {
        if (!hasPermission(entityId, entityType, permission)) {
            throw new ProductSecurityAccessDeniedException(getCurrentLoggedInUsername() + " lacks " + permission
                    + " on " + (entityId == null ? entityType : entityId));
        }
    }

    @Override
    public void createControlledEntity(String entityType, String entityId, boolean inherit) {
        entities.putIfAbsent(entityId, entityType);
    }

    @Override
    public void createControlledEntity(String entityType, String entityId, String parentEntityId, boolean inherit) {
        entities.putIfAbsent(entityId, entityType);
    }

    @Override
    public void deleteControlledEntity(String entityType, String entityId) {
        entities.remove(entityId);
    }

    /** The controlled entities that exist now. */
    public Collection<String> getControlledEntities() {
        return new ArrayList<>(entities.keySet());
    }

    @Override
    public Collection<AccountInfo> listUsers() {
        return new ArrayList<>(users.values());
    }
}
