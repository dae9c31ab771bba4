// Stand-in for the host platform; the class comment says what it replaces.
package com.pb.spectrum.api.persistence.query;

import standin.QueryModel;

/**
 * Stand-in for the host platform's repository API: builds operands.
 */
public final class OperandBuilder {

    private OperandBuilder() {
    }

    public static Operand field(String path) {
        return new QueryModel.Field(path);
    }

    public static Operand trim(Operand operand) {
        return new QueryModel.Trim(operand);
    }

    public static Operand value(Object value) {
        return new QueryModel.Value(value, value == QueryModel.MARKER);
    }
}
