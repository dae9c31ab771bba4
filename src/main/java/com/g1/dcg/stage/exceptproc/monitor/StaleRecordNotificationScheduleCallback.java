/*
 * Runs each time the scheduler fires a stale-record task. It counts, per user, the records that
 * match the task's dataflow, stage, optional job, domain and metric and are neither approved nor
 * group non-exception. It then sends one message to the resolved destinations, with one section
 * per user. Each section is the context's template with ${...} placeholders filled by
 * buildParameters, plus a portal link when both domain and metric are set. When no matching
 * records remain, or the repeat count is zero, the task is ended through
 * StaleRecordNotificationManager.stopTask. Dispatch failures are logged and not rethrown.
 */
package com.g1.dcg.stage.exceptproc.monitor;

import com.g1.cdq.util.StringUtil;
import com.g1.cdq.util.VariableSubstitution;
import com.g1.dcg.stage.exceptproc.service.ExceptionProvider;
import com.g1.dcg.stage.exceptproc.service.FilterOption;
import com.g1.dcg.stage.exceptproc.service.QuerySettings;
import com.pb.spectrum.api.notifications.NotificationDispatcher;
import com.pb.spectrum.api.notifications.NotificationDispatcherException;
import com.pb.spectrum.api.notifications.NotificationMessage;
import com.pb.spectrum.api.scheduling.ScheduleCallback;
import com.pb.spectrum.api.security.ProductSecurityManager;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * StaleRecordNotificationScheduleCallback - callback to send out notifications if records are still marked
 * as stale
 */
public class StaleRecordNotificationScheduleCallback implements ScheduleCallback
{
	private static final Log log = LogFactory.getLog(StaleRecordNotificationScheduleCallback.class);

	private NotificationDispatcher notificationDispatcher;
	private ExceptionProvider exceptionProvider;
	private StaleRecordNotificationManager staleRecordNotificationManager;
	private ProductSecurityManager productSecurityManager;


	public void setNotificationDispatcher(NotificationDispatcher notificationDispatcher)
	{
		this.notificationDispatcher = notificationDispatcher;
	}

	public void setStaleRecordNotificationManager(StaleRecordNotificationManager staleRecordNotificationManager)
	{
		this.staleRecordNotificationManager = staleRecordNotificationManager;
	}

	public void setExceptionProvider(ExceptionProvider exceptionProvider)
	{
		this.exceptionProvider = exceptionProvider;
	}

	public void setProductSecurityManager(ProductSecurityManager productSecurityManager)
	{
		this.productSecurityManager = productSecurityManager;
	}	

	@Override
	public void callback(Serializable context)
	{
		log.debug("*** StaleRecordNotificationScheduleCallback (" + context + ") ***");

		try
		{
			// Only NotificationDispatcherException is caught below, so a context of another type
			// fails here with a ClassCastException that reaches the scheduler.
			StaleNotificationContext staleNotificationContext = (StaleNotificationContext)context;
			String dataflow = staleNotificationContext.getDataflowName();
			String stageLabel = staleNotificationContext.getStageLabel();
			String jobId = staleNotificationContext.getJobId();
			String domain = staleNotificationContext.getDomain();
			String metric = staleNotificationContext.getMetric();

			// Keys are usernames and values are each user's count of matching records. An empty
			// map means nothing stale is left.
			Map<String, AtomicLong> userCounts = getCount(dataflow, jobId, stageLabel, domain, metric);

			if (userCounts.keySet().size() > 0)
			{
				NotificationMessage notificationMessage = new NotificationMessage();
				// Combines the context's configured destinations with the full user list. If none
				// result, nothing is sent, but the repeat-count check below still runs.
				List<String> destinations = NotificationUtils.getDestinations(staleNotificationContext.getDestinations(), productSecurityManager.listUsers());

				boolean sendMessage = false;
				if (destinations.size() > 0)
				{
					notificationMessage.setDestinations(destinations);
					notificationMessage.setSubject(staleNotificationContext.getSubject());
					boolean isConditionNotification = false;
					// Only null is tested here, not blank. An empty domain and metric still count
					// as a condition notification and get the ${link} line, while getCount and
					// buildURL treat them as absent.
					if (staleNotificationContext.getDomain() != null && staleNotificationContext.getMetric() != null)
					{
						isConditionNotification = true;
					}
					try
					{
						String message = "";
						// Builds one section per user from the same template, separated by blank
						// lines. Two users with 3 and 5 records give two sections, carrying counts
						// 3 and 5.
						for (String username : userCounts.keySet())
						{
							Map<String, String> parameters = buildParameters(staleNotificationContext, userCounts.get(username).longValue(), username);
							message = message + VariableSubstitution.substitute(getMessage(staleNotificationContext, isConditionNotification), parameters) + "\n\n";
						}
						notificationMessage.setMessage(message);
						sendMessage = true;
					}
					catch (UnsupportedEncodingException e)
					{
						log.error("Exception creating url: " + e.getMessage(), e);
					}
					catch (IllegalArgumentException e)
					{
						log.error("Exception building message: " + e.getMessage(), e);
					}
				}
				if (sendMessage)
				{
					notificationDispatcher.send(notificationMessage); 
				}
				if (staleNotificationContext.getRepeatCount() == 0)
				{
					// Done sending notifications for this job
					staleRecordNotificationManager.stopTask(staleNotificationContext);
				}
			}
			else
			{
				// No stale records remain, so the task's persisted record is removed and its
				// schedule id is queued for deletion.
				staleRecordNotificationManager.stopTask(staleNotificationContext);
			}
		}
		catch (NotificationDispatcherException e)
		{
			log.error("*** StaleRecordNotificationScheduleCallback Exception - " + e.getMessage());
		}
	}

	private String getMessage(StaleNotificationContext staleNotificationContext, boolean addLink)
	{
		String message = staleNotificationContext.getMessage();
		if (addLink)
		{
			// Adds a placeholder rather than the URL itself, so the substitution fills it with the
			// per-user link from buildParameters.
			message = message + "\n ${link}";
		} 
		return message;
	}

	/**
	 * Every filter is an equality test. The dataflow, stage, group non-exception and approved
	 * filters are always added, job only when non-null, and domain and metric only when not blank.
	 */
	private Map<String, AtomicLong> getCount(String dataflow, String jobId, String stageLabel, String domain, String metric)
	{

		List<FilterOption> queryFields = new ArrayList<FilterOption>();
		FilterOption filterOption = new FilterOption();
		filterOption.setFieldName("dataflowName");
		filterOption.setOperator(FilterOption.Operator.equal);
		filterOption.setValue(dataflow);
		queryFields.add(filterOption);

		// When jobId is null, this fresh filter is never added and the next statement replaces it.
		filterOption = new FilterOption();
		if (jobId != null) {
			filterOption.setFieldName("jobId");
			filterOption.setOperator(FilterOption.Operator.equal);
			filterOption.setValue(jobId);
			queryFields.add(filterOption);
		} 

		filterOption = new FilterOption();
		filterOption.setFieldName("isGroupNonException");
		filterOption.setOperator(FilterOption.Operator.equal);
		filterOption.setValue(false);
		queryFields.add(filterOption);

		filterOption = new FilterOption();
		filterOption.setFieldName("isApproved");
		filterOption.setOperator(FilterOption.Operator.equal);
		filterOption.setValue(false);
		queryFields.add(filterOption);

		filterOption = new FilterOption();
		filterOption.setFieldName("stageLabel");
		filterOption.setOperator(FilterOption.Operator.equal);
		filterOption.setValue(stageLabel);
		queryFields.add(filterOption);

		if (! StringUtil.isBlank(domain))
		{
			filterOption = new FilterOption();
			filterOption.setFieldName("domain");
			filterOption.setOperator(FilterOption.Operator.equal);
			filterOption.setValue(domain);
			queryFields.add(filterOption);			
		}

		if (! StringUtil.isBlank(metric))
		{
			filterOption = new FilterOption();
			filterOption.setFieldName("metric");
			filterOption.setOperator(FilterOption.Operator.equal);
			filterOption.setValue(metric);
			queryFields.add(filterOption);
		}

		QuerySettings querySettings = new QuerySettings();
		querySettings.setQueryFields(queryFields);
		return exceptionProvider.getUserCounts(querySettings);
	}


	/**
	 * Returns an empty string when the username is blank, which yields an empty ${link}. Only
	 * spaces are escaped, as %20; other characters pass through unchanged.
	 */
	private String buildURL(Map<String, String> parameters) throws UnsupportedEncodingException
	{
		String urlString = "";
		String username = parameters.get("userName");
		String domain = parameters.get("domain");
		String metric = parameters.get("metric");

		if (! StringUtil.isBlank(username))
		{
			String queryString; 
			if (StringUtil.isBlank(domain)  )
			{
				// With a blank domain, the URL carries QualityMetric, empty if metric is null.
				// User u1, job 7, stage "Check Data", job name "Flow A" and a null metric give
				// ?User=u1&JobId=7&StageLabel=Check%20Data&JobName=Flow%20A&QualityMetric=
				queryString = String.format("?User=%s&JobId=%s&StageLabel=%s&JobName=%s&QualityMetric=%s",
						parameters.get("userName"), 
						parameters.get("jobId"), 
						parameters.get("stageLabel").replaceAll(" ", "%20"),
						parameters.get("jobName").replaceAll(" ", "%20"),
						metric == null ? "" : metric.replaceAll(" ", "%20"));
			} 
			else if (StringUtil.isBlank(metric))
			{
				// This branch means a domain is set but the metric is blank, so only DataDomain is
				// added.
				queryString = String.format("?User=%s&JobId=%s&StageLabel=%s&JobName=%s&DataDomain=%s",
						parameters.get("userName"), 
						parameters.get("jobId"), 
						parameters.get("stageLabel").replaceAll(" ", "%20"),
						parameters.get("jobName").replaceAll(" ", "%20"),
						domain.replaceAll(" ", "%20"));
			}
			else
			{
				queryString = String.format("?User=%s&JobId=%s&StageLabel=%s&JobName=%s&DataDomain=%s&QualityMetric=%s",
						parameters.get("userName"), 
						parameters.get("jobId"), 
						parameters.get("stageLabel").replaceAll(" ", "%20"),
						parameters.get("jobName").replaceAll(" ", "%20"),
						domain.replaceAll(" ", "%20"),
						metric.replaceAll(" ", "%20"));
			}
			// Host and port come from the context through the HostName and Port entries.
			urlString = String.format("http://%s:%s/bsmportal/#/editor%s", parameters.get("HostName"), parameters.get("Port"), queryString);
		}
		return urlString;
	}

	private Map<String, String> buildParameters(StaleNotificationContext context, Long count, String username) throws UnsupportedEncodingException
	{
		Map<String, String> parameters = new HashMap<String, String>();
		// A null job id becomes an empty string, so the URL reads JobId= rather than JobId=null.
		parameters.put("jobId", context.getJobId() != null ? context.getJobId() : "");
		parameters.put("jobName", context.getDataflowName());
		parameters.put("stageLabel", context.getStageLabel());
		parameters.put("domain", context.getDomain());
		parameters.put("metric", context.getMetric());
		parameters.put("userName", username);
		parameters.put("HostName", context.getHostName());
		parameters.put("Port", context.getPort());
		// Both spellings are stored so that a template using either ${Count} or ${count} gets the
		// number.
		parameters.put("Count", count.toString()); 
		parameters.put("count", count.toString()); 
		// The link goes in last because buildURL reads the entries already placed in this same
		// map.
		parameters.put("link", buildURL(parameters));
		return parameters;
	}

}
