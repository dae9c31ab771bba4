// Stand-in for the host platform; the class comment says what it replaces.
package com.g1.dcg.stage;

/**
 * Stand-in for the host platform's dataflow API: the records coming into a stage; read returns null at the end.
 */
public interface InputPort {
    DataMap read();
}
