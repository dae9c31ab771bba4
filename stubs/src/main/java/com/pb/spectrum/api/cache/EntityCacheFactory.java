// Stand-in for the host platform; the class comment says what it replaces.
package com.pb.spectrum.api.cache;

/**
 * Stand-in for the host platform's cache API: hands out named entity caches.
 */
public interface EntityCacheFactory {
    <K, V> EntityCache<K, V> getCache(String cacheName, Class<V> entityClass);
}
