// Stand-in for the host platform; the class comment says what it replaces.
package com.pb.spectrum.api.persistence.query;

/**
 * Stand-in for the host platform's repository API: a condition of a statement.
 */
public interface Clause {
}
