// Stand-in for the host platform; the class comment says what it replaces.
package com.pb.spectrum.api.persistence.query;

/**
 * Stand-in for the host platform's repository API: a select statement.
 */
public interface Select<T> extends Filterable {
    @Override
    Select<T> where(Clause clause);

    @Override
    Select<T> addParameter(Object value);

    @Override
    Select<T> setMaxResults(int max);

    Select<T> setSkipResults(int skip);

    Select<T> orderBy(String field);

    Select<T> orderBy(String field, boolean ascending);
}
