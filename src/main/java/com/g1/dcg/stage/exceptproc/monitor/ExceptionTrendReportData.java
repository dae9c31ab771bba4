/*
 * Top level of the exception trend report: a string-keyed map of per-metric data, which JAXB binds
 * field by field as the element reportData and which starts as an empty map.
 */
package com.g1.dcg.stage.exceptproc.monitor;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ExceptionTrendReportData")
public class ExceptionTrendReportData {
    @XmlElement(name = "reportData")
    public Map<String, ExceptionTrendReportMetricData> reportData = new HashMap<>();
}
