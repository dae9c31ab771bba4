package com.g1.dcg.stage.exceptproc.monitor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlType;

/**
 * REST endpoint model to store KPI settings per metric
 */
@XmlType(name = "MetricKpiDefinitionOptions")
public class MetricKpiDefinitionOptions {

    /**
     * Both collections start empty rather than null.
     */
    public List<String> domains;

    /** Key by Dataflow name **/
    public Map<String, DataflowKpiDefinitionOptions> dataflowOptions;

    public MetricKpiDefinitionOptions() {
        domains = new ArrayList<>();
        dataflowOptions = new HashMap<>();
    }
}
