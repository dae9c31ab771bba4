// Stand-in for the host platform; the class comment says what it replaces.
package com.pb.spectrum.api.persistence;

/**
 * Stand-in for the host platform's repository API: one row of an aggregate query, by alias.
 */
public interface AggregateResult {
    Object get(String alias);
}
