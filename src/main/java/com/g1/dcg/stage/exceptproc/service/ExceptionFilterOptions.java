package com.g1.dcg.stage.exceptproc.service;

import java.util.List;

/**
 * The values a user can filter a dataflow stage's exception records by: job ids, data domains
 * and metrics.
 */
public class ExceptionFilterOptions {

    /**
     * Null until set. The lists are stored and returned as given, without copying, so a caller's
     * later changes show here.
     */
    private List<String> jobIds;
    private List<String> domains;
    private List<String> metrics;

    public ExceptionFilterOptions() {
    }

    public List<String> getJobIds() {
        return jobIds;
    }

    public void setJobIds(List<String> jobIds) {
        this.jobIds = jobIds;
    }

    public List<String> getDomains() {
        return domains;
    }

    public void setDomains(List<String> domains) {
        this.domains = domains;
    }

    public List<String> getMetrics() {
        return metrics;
    }

    public void setMetrics(List<String> metrics) {
        this.metrics = metrics;
    }
}
