// Stand-in for the host platform; the class comment says what it replaces.
package com.g1.dcg.stage;

/**
 * Stand-in for the host platform's dataflow API: a stage of a dataflow, run once per job.
 */
public interface Stage {
    void execute(StageContext context) throws StageException;
}
