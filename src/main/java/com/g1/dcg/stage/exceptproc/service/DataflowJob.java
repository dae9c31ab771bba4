package com.g1.dcg.stage.exceptproc.service;

import java.util.Objects;

/**
 * A job of a dataflow that has exception records. Equal dataflow name and job id mean the same
 * job.
 */
public class DataflowJob {

    public String dataflowName;
    public String jobId;

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so jobs work as set and map keys; null names and ids
        // are allowed.
        return Objects.hash(dataflowName, jobId);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        DataflowJob other = (DataflowJob) obj;
        return Objects.equals(dataflowName, other.dataflowName) && Objects.equals(jobId, other.jobId);
    }
}
