/*
 * Lists of domain and condition names for one stage's KPI settings; both start as empty lists
 * rather than null.
 */
package com.g1.dcg.stage.exceptproc.monitor;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlType;

/**
 * REST endpoint model to store KPI settings
 */
@XmlType(name = "StageKpiDefinitionOptions")
public class StageKpiDefinitionOptions {

    public List<String> domains;

    public List<String> conditions;

    public StageKpiDefinitionOptions() {
        domains = new ArrayList<>();
        conditions = new ArrayList<>();
    }
}
