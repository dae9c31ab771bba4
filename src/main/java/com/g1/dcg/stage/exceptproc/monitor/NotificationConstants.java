/*
 * Shared names for notification parameters and format templates: parameter keys, a portal URL
 * template, and query strings whose placeholders are filled in a fixed order.
 */
package com.g1.dcg.stage.exceptproc.monitor;

public interface NotificationConstants 
{
	public static final String PARAMETER_JOBID = "jobId";
	public static final String PARAMETER_USERNAME = "userName";
	public static final String PARAMETER_STAGE_LABEL = "stageLabel";
	public static final String PARAMETER_JOBNAME = "jobName";
	public static final String PARAMETER_METRIC = "metric";
	public static final String PARAMETER_DOMAIN = "domain";
	public static final String PARAMETER_HOSTNAME = "HostName";
	public static final String PARAMETER_PORT = "Port";
	public static final String PARAMETER_URL_LINK = "link";
	/**
	 * Three placeholders: host, port, then a trailing part such as one of the query strings below.
	 */
	public static final String URL_STRING = "http://%s:%s/bsmportal/#/editor%s";
	/**
	 * Six placeholders, in order: user, job id, stage label, job name, domain and metric. The
	 * domain and metric variants each drop one of the last two, and the three
	 * outstanding-exception templates have the same text as these.
	 */
	public static final String QUERY_STRING = "?User=%s&JobId=%s&StageLabel=%s&JobName=%s&DataDomain=%s&QualityMetric=%s";
	public static final String QUERY_STRING_DOMAIN = "?User=%s&JobId=%s&StageLabel=%s&JobName=%s&DataDomain=%s";
	public static final String QUERY_STRING_METRIC = "?User=%s&JobId=%s&StageLabel=%s&JobName=%s&QualityMetric=%s";
	public static final String OUTSTANDING_EXCEPTIONS_QUERY_STRING = "?User=%s&JobId=%s&StageLabel=%s&JobName=%s&DataDomain=%s&QualityMetric=%s";
	public static final String OUTSTANDING_DOMAIN_EXCEPTIONS_QUERY_STRING = "?User=%s&JobId=%s&StageLabel=%s&JobName=%s&DataDomain=%s";
	public static final String OUTSTANDING_METRIC_EXCEPTIONS_QUERY_STRING = "?User=%s&JobId=%s&StageLabel=%s&JobName=%s&QualityMetric=%s";
	/**
	 * Two keys differing only in case, so they are distinct map keys.
	 */
	public static final String PARAMETER_COUNT = "Count";
	public static final String PARAMETER_COUNT_LOWER = "count";
}
