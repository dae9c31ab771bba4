package com.g1.dcg.stage;

/**
 * Stand-in for the host platform's dataflow API: creates empty records.
 */
public interface DataMapFactory {
    DataMap create();
}
