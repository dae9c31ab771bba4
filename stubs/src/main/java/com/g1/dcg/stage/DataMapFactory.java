// Stand-in for the host platform; the class comment says what it replaces.
package com.g1.dcg.stage;

/**
 * Stand-in for the host platform's dataflow API: creates empty records.
 */
public interface DataMapFactory {
    DataMap create();
}
