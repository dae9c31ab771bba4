// Stand-in for the host platform; the class comment says what it replaces.
package standin;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import com.pb.spectrum.api.cache.EntityCache;
import com.pb.spectrum.api.cache.EntityCacheFactory;

/**
 * Stand-in for the host platform's cache service: named in-memory maps (no eviction) keyed by the entity's
 * {@code @Id} field, with one {@link ReentrantLock} per key.
 */
public class MemoryCaches implements EntityCacheFactory {

    private final Map<String, MemoryCache<?, ?>> caches = new ConcurrentHashMap<>();

    @Override
    @SuppressWarnings("unchecked")
    public <K, V> EntityCache<K, V> getCache(String cacheName, Class<V> entityClass) {
        return (EntityCache<K, V>) caches.computeIfAbsent(cacheName, name -> new MemoryCache<>());
    }

    static final class MemoryCache<K, V> implements EntityCache<K, V> {
        private final Map<K, V> entries = new ConcurrentHashMap<>();
        private final Map<K, ReentrantLock> locks = new ConcurrentHashMap<>();

        @Override
        public void put(V entity) {
            entries.put(key(entity), entity);
        }

        @Override
        public V get(K key) {
            return key == null ? null : entries.get(key);
        }

        @Override
        public void remove(K key) {
            if (key != null) {
                entries.remove(key);
            }
        }

        @Override
        public void lock(K key) {
            locks.computeIfAbsent(key, k -> new ReentrantLock()).lock();
        }

        @Override
        public void unlock(K key) {
            ReentrantLock lock = locks.get(key);
            if (lock != null && lock.isHeldByCurrentThread()) {
                lock.unlock();
            }
        }

        @Override
        public void putAndUnlock(V entity) {
            K key = key(entity);
            entries.put(key, entity);
            unlock(key);
        }

        @SuppressWarnings("unchecked")
        private K key(V entity) {
            Field id = MemoryRepository.idField(entity.getClass());
            if (id == null) {
                throw new IllegalArgumentException("No @Id field on " + entity.getClass().getName());
            }
            try {
                K key = (K) id.get(entity);
                if (key == null) {
                    throw new IllegalArgumentException("Null id for " + entity.getClass().getName());
                }
                return key;
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
