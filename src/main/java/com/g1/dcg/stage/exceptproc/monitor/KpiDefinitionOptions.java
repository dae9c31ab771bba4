package com.g1.dcg.stage.exceptproc.monitor;

import java.util.HashMap;
import java.util.Map;

/**
 * REST endpoint model to store KPI settings
 */
public class KpiDefinitionOptions {

    /**
     * Keyed by Metric name
     */
    public Map<String, MetricKpiDefinitionOptions> options;

    /**
     * Starts empty rather than null, so callers can add metrics without a null check.
     */
    public KpiDefinitionOptions() {
        options = new HashMap<>();
    }

}
