/*
 * Public string criteria for selecting user counts: user, dataflow, stage and job.
 */
package com.g1.dcg.stage.exceptproc.service;

public class UserCountsSelection {
    public String username;
    public String dataflowName;
    public String stageLabel;
    public String jobId;
}
