// Stand-in for the host platform; the class comment says what it replaces.
package com.pb.spectrum.api.persistence;

import com.pb.spectrum.api.persistence.query.Delete;
import com.pb.spectrum.api.persistence.query.Select;
import com.pb.spectrum.api.persistence.query.StatementBuilder;

/**
 * Stand-in for the host platform's repository API: stores entities by their @NodeEntity name and runs statements on them.
 */
public interface EntityManager {
    void registerEntity(Class<?> entityClass);

    <T> T persist(T entity);

    <T> T find(Class<T> entityClass, Object id);

    void remove(Class<?> entityClass, Object id);

    void remove(Delete delete);

    StatementBuilder createStatementBuilder();

    <T> Query<T> createQuery(Select<T> select);
}
