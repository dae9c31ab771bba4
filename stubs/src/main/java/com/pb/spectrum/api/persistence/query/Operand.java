// Stand-in for the host platform; the class comment says what it replaces.
package com.pb.spectrum.api.persistence.query;

/**
 * Stand-in for the host platform's repository API: a field, a value or a function of them in a condition.
 */
public interface Operand {
}
