package com.g1.dcg.stage.metadata;

/**
 * Stand-in for the host platform's dataflow API: the type of a field of a record.
 */
public interface FieldType {
    String getName();
}
