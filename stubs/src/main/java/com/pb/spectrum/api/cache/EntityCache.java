// Stand-in for the host platform; the class comment says what it replaces.
package com.pb.spectrum.api.cache;

/**
 * Stand-in for the host platform's cache API: a named map of entities keyed by their {@code @Id} field, with a
 * pessimistic lock per key.
 */
public interface EntityCache<K, V> {
    /** Stores the entity under the value of its {@code @Id} field. */
    void put(V entity);

    /** The entity stored under the key, or null. */
    V get(K key);

    void remove(K key);

    /** Blocks until the current thread holds the key's lock. */
    void lock(K key);

    /** Releases the current thread's lock on the key. */
    void unlock(K key);

    /** Stores the entity, then releases the lock on its key. */
    void putAndUnlock(V entity);
}
