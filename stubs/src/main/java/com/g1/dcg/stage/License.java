// Stand-in for the host platform; the class comment says what it replaces.
package com.g1.dcg.stage;

/**
 * Stand-in for the host platform's dataflow API: the licence of a product feature.
 */
public interface License {
    void check(String product) throws Exception;

    void increment(String product);
}
