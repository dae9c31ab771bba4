/*
 * JAXB type mapping each stage name to its KPI definition options; the public map starts empty.
 */
package com.g1.dcg.stage.exceptproc.monitor;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlType;

@XmlType(name="DataflowKpiDefinitionOptions")
public class DataflowKpiDefinitionOptions {

  public Map<String, StageKpiDefinitionOptions> stageOptions = new HashMap<String, StageKpiDefinitionOptions>();
}
