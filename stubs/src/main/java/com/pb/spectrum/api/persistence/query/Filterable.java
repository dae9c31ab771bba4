// Stand-in for the host platform; the class comment says what it replaces.
package com.pb.spectrum.api.persistence.query;

/**
 * Stand-in for the host platform's repository API: a statement with a condition and positional parameters.
 */
public interface Filterable {
    Filterable where(Clause clause);

    Filterable addParameter(Object value);

    Filterable setMaxResults(int max);
}
