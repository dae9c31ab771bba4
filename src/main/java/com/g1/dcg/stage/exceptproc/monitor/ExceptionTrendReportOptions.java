/*
 * JAXB model of exception trend report settings, bound field by field: a string-keyed map of
 * DataflowStages plus lists of domain and metric names.
 */
package com.g1.dcg.stage.exceptproc.monitor;

import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * REST endpoint model to store report settings
 */
@XmlType(name = "ExceptionTrendReportOptions")
@XmlAccessorType(XmlAccessType.FIELD)
public class ExceptionTrendReportOptions {

	/**
	 * Has no initializer, so, like the two lists, it stays null when the element is missing from
	 * the input.
	 */
	@XmlElement(name = "dataflowStages")
	public Map<String, DataflowStages> dataflowStages;

	@XmlElement(name = "domains")
	public List<String> domains;

	@XmlElement(name = "metrics")
	public List<String> metrics;
}
