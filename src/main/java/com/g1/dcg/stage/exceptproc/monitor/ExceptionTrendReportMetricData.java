/*
 * Per-metric level of the trend report: record and failure totals, a string-keyed map of line data
 * and the metric's own history list. JAXB reads the fields directly. Both collections start empty,
 * so entries can be added without creating them first.
 */
package com.g1.dcg.stage.exceptproc.monitor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ExceptionTrendReportMetricData")
public class ExceptionTrendReportMetricData {
    @XmlElement(name = "totalRecords")
    public long totalRecords;
    @XmlElement(name = "totalFailures")
    public long totalFailures;
    @XmlElement(name = "lineData")
    public Map<String, ExceptionTrendReportLineData> lineData = new HashMap<>();
    @XmlElement(name = "history")
    public List<ExceptionTrendReportLineDataItem> history = new ArrayList<>();
}
