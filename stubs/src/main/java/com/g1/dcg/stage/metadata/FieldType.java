// Stand-in for the host platform; the class comment says what it replaces.
package com.g1.dcg.stage.metadata;

/**
 * Stand-in for the host platform's dataflow API: the type of a field of a record.
 */
public interface FieldType {
    String getName();
}
