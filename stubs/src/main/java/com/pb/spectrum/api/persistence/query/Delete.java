// Stand-in for the host platform; the class comment says what it replaces.
package com.pb.spectrum.api.persistence.query;

/**
 * Stand-in for the host platform's repository API: a delete statement.
 */
public interface Delete extends Filterable {
    @Override
    Delete where(Clause clause);

    @Override
    Delete addParameter(Object value);

    @Override
    Delete setMaxResults(int max);
}
