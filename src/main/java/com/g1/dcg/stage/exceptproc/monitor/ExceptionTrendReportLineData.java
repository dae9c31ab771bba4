/*
 * One line of a trend report: record and failure totals plus a history of dated points. JAXB binds
 * each public field to the element named in its annotation, and history starts as an empty list.
 */
package com.g1.dcg.stage.exceptproc.monitor;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ExceptionTrendReportLineData")
public class ExceptionTrendReportLineData {
    @XmlElement(name = "totalRecords")
    public long totalRecords;
    @XmlElement(name = "totalFailures")
    public long totalFailures;
    @XmlElement(name = "history")
    public List<ExceptionTrendReportLineDataItem> history = new ArrayList<>();
}
