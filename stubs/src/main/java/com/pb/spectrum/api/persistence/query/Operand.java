package com.pb.spectrum.api.persistence.query;

/**
 * Stand-in for the host platform's repository API: a field, a value or a function of them in a condition.
 */
public interface Operand {
}
