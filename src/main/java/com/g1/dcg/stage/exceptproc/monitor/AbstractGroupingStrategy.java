/*
 * Shared base for exception-monitor grouping strategies. It counts failed conditions per
 * condition, data domain and quality metric, and sends notifications when thresholds are reached.
 * Setters inject the job context (job id, dataflow name, user, stage label), the notification
 * dispatcher, the domain and metric persistence providers, the security services and a lock
 * factory; these are read by handleNotification, createMetadata and the matching methods. Metadata
 * maps built here are stored on records under "ExceptionMetadata". For matching against earlier
 * exceptions of the same dataflow and stage, populateMatchingRecords loads them,
 * getExistingExceptionRecords selects the ones whose matching fields equal the record, and the
 * delete and update methods write changes and drop those records from the loaded list.
 */
package com.g1.dcg.stage.exceptproc.monitor;

import com.g1.cdq.util.StringUtil;
import com.g1.cdq.util.VariableSubstitution;
import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.StageException;
import com.g1.dcg.stage.exceptproc.ConditionMetadata;
import com.g1.dcg.stage.exceptproc.ExceptionMetadata;
import com.g1.dcg.stage.exceptproc.ExceptionMetadataMap;
import com.g1.dcg.stage.exceptproc.jaxb.Field;
import com.g1.dcg.stage.exceptproc.service.ExceptionManagerException;
import com.g1.dcg.stage.exceptproc.service.ExceptionProvider;
import com.g1.dcg.stage.exceptproc.service.ExceptionRecord;
import com.g1.dcg.stage.exceptproc.service.ExceptionSecurity;
import com.g1.dcg.stage.exceptproc.service.FilterOption;
import com.g1.dcg.stage.exceptproc.service.QuerySettings;
import com.pb.spectrum.api.notifications.NotificationDispatcher;
import com.pb.spectrum.api.notifications.NotificationDispatcherException;
import com.pb.spectrum.api.notifications.NotificationMessage;
import com.pb.spectrum.api.persistence.lock.LockFactory;
import com.pb.spectrum.api.security.ProductSecurityManager;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractGroupingStrategy implements GroupingStrategy {
	/**
	 * Key passed to the lock factory so that security entity creation runs under one named lock.
	 */
	private static final String EXCEPTION_MONITOR_STAGE_SECURITY_OVERRIDES_KEY = "exceptionMonitorStage.securityOverrides";
	private String jobId;
	private String dataflowName;
	private String userName;
	private String stageLabel;
	private RevalidateAction action;
	private Set<String> metrics;
	private Set<String> domains;
	/**
	 * Running totals per condition, domain and metric that accumulate over every
	 * handleNotification call on this instance.
	 */
	private Map<Condition, Integer> conditionCount = new HashMap<Condition, Integer>();
	private Map<String, Integer> domainCount = new HashMap<String, Integer>();
	private Map<String, Integer> metricCount = new HashMap<String, Integer>();
	private static final Log log = LogFactory.getLog(AbstractGroupingStrategy.class);
	private NotificationDispatcher notificationDispatcher;
	private DataDomainPersistenceProvider domainMgr;
	private QualityMetricPersistenceProvider metricMgr;
	ProductSecurityManager productSecurityManager;
	/**
	 * Filled by setMetadataVariables from the incoming record's metadata, and empty when that
	 * metadata is absent.
	 */
	protected String revalidateOption = "";
	protected String existingUsername = "";
	private boolean securityOverridesCreated = false;
	ExceptionSecurity exceptionSecurity;
	/**
	 * Domains and metrics already notified; each is added only after its notification is
	 * attempted, so it gets at most one threshold notification per instance.
	 */
	private Set<String> domainsSent = new HashSet<String>();
	private Set<String> metricsSent = new HashSet<String>();
	/**
	 * Lookups from the persistence providers, including null results, so each name is fetched at
	 * most once per instance.
	 */
	private Map<String, PersistentDataDomain> cachedDomains = new HashMap<String, PersistentDataDomain>();
	private Map<String, PersistentQualityMetric> cachedMetrics = new HashMap<String, PersistentQualityMetric>();
	/**
	 * Users seen per domain and per metric, used to build one message section per user in domain
	 * and metric notifications.
	 */
	Map<String, Set<String>> domainsUserMap = new HashMap<String, Set<String>>();
	Map<String, Set<String>> metricsUserMap = new HashMap<String, Set<String>>();
	private LockFactory lockFactory;
	/**
	 * doMatchingChecked records that populateMatchingRecords has decided, and doMatching is true
	 * only when that query found earlier exceptions.
	 */
	private boolean doMatchingChecked;
	protected boolean doMatching;


	@Override
	public void setLockFactory(LockFactory lockFactory) {
		this.lockFactory = lockFactory;
	}
	@Override
	public void setExceptionSecurity(ExceptionSecurity exceptionSecurity) {
		this.exceptionSecurity = exceptionSecurity;
	}
	@Override
	public void setProductSecurityManager(ProductSecurityManager productSecurityManager) {
		this.productSecurityManager = productSecurityManager;
	}
	
	public void handleNotification(List<Condition> conditions) throws StageException {

		for (Condition condition : conditions) {
			// A condition without an assignee is counted against the job's user.
			String username = condition.getAssignTo();
			if (username == null || username.isEmpty()) {
				username = userName;
			}
			// first, remember who to notify if we have to do a reminder

			// track count of domain usage by users
			String domain = condition.getDomain();
			Integer count = domainCount.get(domain);
			count = count == null ? 1 : count + 1;
			domainCount.put(domain, count);
			Set<String> domainUsers = domainsUserMap.keySet().contains(domain) ? domainsUserMap.get(domain) : new HashSet<String>();
			domainUsers.add(username);
			domainsUserMap.put(domain, domainUsers);

			// track count of metric usage by users
			String metric = condition.getMetric();
			count = metricCount.get(metric);
			count = count == null ? 1 : count + 1;
			metricCount.put(metric, count);
			Set<String> metricUsers = metricsUserMap.keySet().contains(metric) ? metricsUserMap.get(metric) : new HashSet<String>();
			metricUsers.add(username);
			metricsUserMap.put(metric, metricUsers);

			// now process notification for condition
			ConditionNotification conditionNotification = condition.getNotification();
			if (conditionNotification != null) {
				count = conditionCount.get(condition);
				count = count == null ? 1 : count + 1;
				conditionCount.put(condition, count);

				// The per-condition notification fires only when the count equals the threshold,
				// so it is sent once; a threshold of 3 fires on the third failure and not again on
				// the fourth.
				if (count.intValue() == conditionNotification.getThreshold()) {
					Map parameters = buildParameters(condition.getDomain(), condition.getMetric(), username, conditionNotification);
					trySendNotification(parameters, conditionNotification, null);
				}
			}
		}

		// Domain and metric notifications compare with >= and rely on the sent-sets instead, so a
		// threshold already passed still fires once.
		for (String domain : domainsUserMap.keySet()) {
			if (!domainsSent.contains(domain)) {
				PersistentDataDomain dataDomain;

				if (cachedDomains.keySet().contains(domain)) {
					dataDomain = cachedDomains.get(domain);
				} else {
					dataDomain = domainMgr.getDataDomain(domain);
					cachedDomains.put(domain, dataDomain);
				}

				if (dataDomain != null) {
					ConditionNotification notification = dataDomain.notification;

					// domainCount has an entry for every key of domainsUserMap, because both are
					// filled together in the loop above.
					if (notification != null && domainCount.get(domain) >= notification.getThreshold()) {
						Map parameters = buildParameters(domain, null, null, notification);
						// Every user who hit this domain gets their own section in the message.
						trySendNotification(parameters, notification, new ArrayList<String>(domainsUserMap.get(domain)));
						domainsSent.add(domain);
					}
				}
			}
		}

		// Mirrors the domain loop, using the metric counters, cache and sent-set.
		for (String metric : metricsUserMap.keySet()) {
			if (!metricsSent.contains(metric)) {
				PersistentQualityMetric qualityMetric;

				if (cachedMetrics.keySet().contains(metric)) {
					qualityMetric = cachedMetrics.get(metric);
				} else {
					qualityMetric = metricMgr.getQualityMetric(metric);
					cachedMetrics.put(metric, qualityMetric);
				}

				if (qualityMetric != null) {
					ConditionNotification notification = qualityMetric.notification;

					if (notification != null && metricCount.get(metric) >= notification.getThreshold()) {
						Map parameters = buildParameters(null, metric, null, notification);
						trySendNotification(parameters, notification, new ArrayList<String>(metricsUserMap.get(metric)));
						metricsSent.add(metric);
					}
				}
			}
		}
	}

	/**
	 * Builds and dispatches one notification. Encoding errors, argument errors and dispatcher
	 * errors are logged rather than thrown to the caller.
	 */
	private void trySendNotification(Map parameters, ConditionNotification conditionNotification, List<String> users) {
		try {
			boolean sendMessage = false;
			NotificationMessage notificationMessage = new NotificationMessage();

			// Destinations are resolved against the product's user list, and when none result,
			// nothing is sent.
			List<String> destinations = NotificationUtils.getDestinations(conditionNotification.getDestinations(),
					productSecurityManager.listUsers());
			if (destinations.size() > 0) {
				notificationMessage.setDestinations(destinations);
				notificationMessage.setSubject(VariableSubstitution.substitute(conditionNotification.getSubject(),
						parameters));
				try {
					// With a user list, userName and link in the shared parameters map are
					// overwritten for each user, and each substituted message is appended followed
					// by a blank line. Without one, a single message is followed by a newline and
					// the URL.
					if (users != null && users.size() > 0) {
						String message = "";
						for (String username : users) {
							parameters.put("userName", username);
							parameters.put("link", buildURL(parameters));
							message += VariableSubstitution.substitute(conditionNotification.getMessage(),
											parameters) + "\n\n";
						}
						notificationMessage.setMessage(message);
					} else {
						notificationMessage.setMessage(VariableSubstitution.substitute(conditionNotification.getMessage(),
								parameters) + "\n" + buildURL(parameters));
					}
					sendMessage = true;
				} catch (UnsupportedEncodingException e) {
					log.error("Exception creating url: " + e.getMessage(), e);
				} catch (IllegalArgumentException e) {
					log.error("Exception building message: " + e.getMessage(), e);
				}
			}

			if (sendMessage) {
				log.debug("Sending: " + notificationMessage);
				notificationDispatcher.send(notificationMessage);
			}
		} catch (NotificationDispatcherException e) {
			log.error("Exception sending notification: " + e.getMessage(), e);
		}
	}

	/**
	 * Every condition gets one evaluation and, if it is in failedConditions, one failure. When
	 * stopping at the first hit, the conditions after the first failed one get no counts at all.
	 */
	protected void updateResultCounts(ExceptionMonitorResults exceptionMonitorResults, List<Condition> failedConditions, List<Condition> allConditions, boolean isStopAfterHitFirstCondition) {
		for (Condition condition : allConditions) {
			long failed = failedConditions.contains(condition) ? 1 : 0;

			exceptionMonitorResults.addToResults(condition, failed, 1);
			if (isStopAfterHitFirstCondition && failed == 1) {
				break;
			}
		}
	}

	@Override
	public void setNotificationDispatcher(NotificationDispatcher notificationDispatcher) {
		this.notificationDispatcher = notificationDispatcher;
	}

	@Override
	public void setDataDomainPersistenceManager(DataDomainPersistenceProvider domainPersistenceProvider) {
		domainMgr = domainPersistenceProvider;
	}

	@Override
	public void setQualityMetricPersistenceProvider(QualityMetricPersistenceProvider metricMgr) {
		this.metricMgr = metricMgr;
	}

	@Override
	public void setJobId(String id) {
		jobId = id;
	}

	@Override
	public void setDataflowName(String name) {
		dataflowName = name;
	}

	@Override
	public void setUsername(String name) {
		userName = name;
	}

	@Override
	public void setStageLabel(String name) {
		stageLabel = name;
	}

	@Override
	public void setRevalidateAction(RevalidateAction action) {
		this.action = action;
	}

	public Set<String> getMetrics() {
		return metrics;
	}

	public void setMetrics(Set<String> metrics) {
		this.metrics = metrics;
	}

	public Set<String> getDomains() {
		return domains;
	}

	public void setDomains(Set<String> domains) {
		this.domains = domains;
	}

	/**
	 * Only TYPE_EXCEPTION and TYPE_GROUP_EXCEPTION are allowed here, and only when assertions are
	 * enabled; each condition is recorded as a matched condition in the metadata.
	 */
	protected void appendMetadata(Map data, int type, List<Condition> conditions, String username)
      throws StageException {
		assert type == TYPE_EXCEPTION || type == TYPE_GROUP_EXCEPTION :
				"Unexpected record type value:" + type;

		Map<String, Object> metadata = createMetadata(type, username);

		// Each condition becomes one matched-condition entry carrying its name, metric, domain and
		// assignee.
		for (Condition condition : conditions) {
			ExceptionMetadataMap.addMatchedCondition(metadata, condition.getName(), condition.getMetric(),
					condition.getDomain(), condition.getAssignTo());
		}
		appendMetadata(data, metadata);
	}

	/**
	 * This is the same key that updateExistingException reads the metadata map back from.
	 */
	protected void appendMetadata(Map data, Map<String, Object> metadata) {
		data.put("ExceptionMetadata", metadata);
	}

	protected Map<String, Object> createMetadata(int type) {
		return createMetadata(type, userName);
	}

	protected Map<String, Object> createMetadata(int type, String userName) {
		Map<String, Object> metadata = ExceptionMetadataMap.createMetadata();

		switch (type) {
			case TYPE_EXCEPTION:
				metadata.put("RecordType", "exception");
				break;
			case TYPE_GROUP_EXCEPTION:
				metadata.put("RecordType", "groupException");
				break;
			case TYPE_GROUP_NON_EXCEPTION:
				metadata.put("RecordType", "groupNonException");
				break;
			// Any unknown type value is recorded as a plain exception.
			default:
				metadata.put("RecordType", "exception");
		}

		metadata.put("JobId", jobId);
		metadata.put("DataflowName", dataflowName);
		// The parameter shadows the field, so a null or empty argument falls back to the job-level
		// user held in this.userName.
		if (isStringNullOrEmpty(userName)) {
			metadata.put("Username", this.userName);	
		} else {
			metadata.put("Username", userName);
		}
		metadata.put("StageLabel", stageLabel);

		if (action != null) {
			metadata.put("RevalidateActions", action);
		}

		return metadata;
	}

	/**
	 * Builds a portal editor link whose query names the data domain, the quality metric or both,
	 * depending on which is blank. A blank metric takes the domain-only branch even when the
	 * domain is also blank. Only spaces are escaped, as %20, and jobId is inserted as is. For
	 * example, user "ops team", domain "Cust Data" and no metric give
	 * ?User=ops%20team&...&DataDomain=Cust%20Data.
	 */
	private String buildURL(Map<String, String> parameters) throws UnsupportedEncodingException {
		String urlString = "";
		String domain = parameters.get("domain");
		String metric = parameters.get("metric");
		String queryString;

		if (StringUtil.isBlank(metric)) {
			// no metric: link to the data domain only
			queryString = String.format("?User=%s&JobId=%s&StageLabel=%s&JobName=%s&DataDomain=%s",
					parameters.get("userName").replaceAll(" ", "%20"),
					parameters.get("jobId"),
					parameters.get("stageLabel").replaceAll(" ", "%20"),
					parameters.get("jobName").replaceAll(" ", "%20"),
					parameters.get("domain").replaceAll(" ", "%20")
			);
			urlString = String.format("http://%s:%s/bsmportal/#/editor%s", parameters.get("HostName"),
					parameters.get("Port"), queryString);
		} else if (StringUtil.isBlank(domain)) {
			// no domain: link to the quality metric only
			queryString = String.format("?User=%s&JobId=%s&StageLabel=%s&JobName=%s&QualityMetric=%s",
					parameters.get("userName").replaceAll(" ", "%20"),
					parameters.get("jobId"),
					parameters.get("stageLabel").replaceAll(" ", "%20"),
					parameters.get("jobName").replaceAll(" ", "%20"),
					parameters.get("metric").replaceAll(" ", "%20")
			);
			urlString = String.format("http://%s:%s/bsmportal/#/editor%s", parameters.get("HostName"),
					parameters.get("Port"), queryString);
		} else {
			// all values specified
			queryString = String.format("?User=%s&JobId=%s&StageLabel=%s&JobName=%s&DataDomain=%s&QualityMetric=%s",
					parameters.get("userName").replaceAll(" ", "%20"),
					parameters.get("jobId"),
					parameters.get("stageLabel").replaceAll(" ", "%20"),
					parameters.get("jobName").replaceAll(" ", "%20"),
					parameters.get("domain").replaceAll(" ", "%20"),
					parameters.get("metric").replaceAll(" ", "%20")
			);
			urlString = String.format("http://%s:%s/bsmportal/#/editor%s", parameters.get("HostName"),
					parameters.get("Port"), queryString);
		}

		return urlString;
	}

	/**
	 * A null jobId becomes an empty string, while a null domain, metric or username is stored as
	 * given. The keys are the ones buildURL reads and the ones offered to VariableSubstitution for
	 * subject and message.
	 */
	private Map<String, String> buildParameters(String domain, String metric, String username, ConditionNotification conditionNotification) {
		Map<String, String> parameters = new HashMap<String, String>();

		parameters.put("jobId", jobId != null ? jobId : "");
		parameters.put("jobName", dataflowName);
		parameters.put("stageLabel", stageLabel);
		parameters.put("userName", username);
		parameters.put("domain", domain);
		parameters.put("metric", metric);
		parameters.put("HostName", conditionNotification.getHostName());
		parameters.put("Port", conditionNotification.getPort());

		return parameters;
	}

	/**
	 * Returns the first non-empty assignee among the conditions, otherwise the username from the
	 * existing record's metadata, otherwise the job user. For example, assignees [null, "", "qa"]
	 * give "qa", while all-empty assignees with an empty existingUsername give the job user.
	 */
	protected String getUsername(List<Condition> conditions) {
		String username = null;
		for (Condition condition : conditions) {
			username = condition.getAssignTo();
			if (!isStringNullOrEmpty(username)) {
				break;
			}
		}
		return !isStringNullOrEmpty(username) ? username : (!isStringNullOrEmpty(existingUsername) ? existingUsername : userName);
	}

	protected boolean isStringNullOrEmpty(String string) {
		return string == null || (string != null && string.isEmpty());
	}

	/**
	 * Earlier exceptions for this dataflow and stage, loaded by populateMatchingRecords and shrunk
	 * as matches are deleted or overwritten.
	 */
	protected List<ExceptionRecord> matchingRecords = new ArrayList<ExceptionRecord>();
	/**
	 * A stored record matches when every matching field equals the incoming value, and a null
	 * matches only an absent or null stored value. With fields [id, zip], the incoming {id=7,
	 * zip=null} matches a stored {id=7} but not a stored {id=7, zip=02134}. Several records can
	 * match.
	 */
	protected List<ExceptionRecord> getExistingExceptionRecords(ExceptionProvider exceptionProvider, DataMap data, ExceptionMonitorSettings settings) throws ExceptionManagerException {
		List<ExceptionRecord> toBeDeleted = new ArrayList<ExceptionRecord>();

		List<Field> matchingFields = settings.getMatchingFields();

		for (ExceptionRecord exceptionRecord : matchingRecords) {
			boolean matches = true;
			Map<String, Object> exceptionData = exceptionRecord.getData();

			for (Field field : matchingFields) {
				Object value = data.get(field.getName());
				if (value != null) {
					if (!value.equals(exceptionData.get(field.getName()))) {
						matches = false;
					}
				} else if (exceptionData.get(field.getName()) != null) {
					matches = false;
				}

				if (!matches) {
					break;
				}
			}

			if (matches) {
				toBeDeleted.add(exceptionRecord);
			}
		}
		return toBeDeleted;
	}

	/**
	 * Queries the provider at most once per instance. With no matching fields, or once a query has
	 * come back empty, it only marks the decision as made, and after a non-empty query it does
	 * nothing.
	 */
	void populateMatchingRecords(ExceptionProvider exceptionProvider, ExceptionMonitorSettings settings) throws ExceptionManagerException {
		List<Field> matchingFields = settings.getMatchingFields();

		if ((doMatchingChecked && !doMatching) || matchingFields == null || matchingFields.size() <= 0) {
			doMatchingChecked = true;
		} else if (!doMatching) {		
			// The query keeps only exceptions whose dataflowName and stageLabel equal this job's
			// values, and the separate filter-option list is left empty.
			QuerySettings querySettings = new QuerySettings();

			List<FilterOption> filterOptions = new ArrayList<FilterOption>();
			querySettings.setFilterOptions(filterOptions);

			List<FilterOption> queryOptions = new ArrayList<FilterOption>();

			FilterOption dataflowFilter = new FilterOption();
			dataflowFilter.setFieldName("dataflowName");
			dataflowFilter.setOperator(FilterOption.Operator.equal);
			dataflowFilter.setValue(dataflowName);

			FilterOption stageFilter = new FilterOption();
			stageFilter.setFieldName("stageLabel");
			stageFilter.setOperator(FilterOption.Operator.equal);
			stageFilter.setValue(stageLabel);

			queryOptions.add(dataflowFilter);
			queryOptions.add(stageFilter);
			querySettings.setQueryFields(queryOptions);

			// Requests up to 1,000,000 records in one call.
			querySettings.setSize(1000000L);

			matchingRecords = exceptionProvider.listExceptions(querySettings, false);
			doMatching = matchingRecords.size() > 0;
			doMatchingChecked = true;
		}
	}

	/**
	 * Store and list are changed only while matching is active; otherwise the given list is
	 * ignored.
	 */
	void deleteExistingException(ExceptionProvider exceptionProvider, List<ExceptionRecord> toBeDeleted) throws ExceptionManagerException {
		if (doMatching) {
			exceptionProvider.deleteExceptions(toBeDeleted);
			matchingRecords.removeAll(toBeDeleted);
		}
	}

	/**
	 * Expects dataMap to carry the metadata map under "ExceptionMetadata", as appendMetadata
	 * stores it. Also resets approval and takes the username from that map.
	 */
	void updateExistingException(ExceptionProvider exceptionProvider, ExceptionRecord toBeUpdated, DataMap dataMap) throws ExceptionManagerException {
		// overwrite existing record with the new record
		// update the record
		toBeUpdated.updateData(dataMap);
		Map<String, Object> metadata = (Map<String, Object>) dataMap.get("ExceptionMetadata");
		ExceptionMetadata exceptionMetadata = toBeUpdated.getMetadata();
		exceptionMetadata.setApproved(false);
		exceptionMetadata.setUsername(Object2String(metadata.get("Username")));

		// replace the matched Condition info in metadata
		exceptionMetadata.getMatchedConditions().clear();
		for (Map<String, String> condition : ExceptionMetadataMap.getConditions(metadata)) {
			ConditionMetadata conditionMetadata = new ConditionMetadata();

			conditionMetadata.setName(Object2String(condition.get("Name")));
			conditionMetadata.setMetric(Object2String(condition.get("Metric")));
			conditionMetadata.setDomain(Object2String(condition.get("Domain")));
			exceptionMetadata.addMatchedCondition(conditionMetadata);
		}

		// write the updated record back to database
		exceptionProvider.overwriteMatchedException(toBeUpdated);
		// Dropped from the loaded list so that the same stored record is not matched again in this
		// run.
		matchingRecords.remove(toBeUpdated);
	}

	/**
	 * Turns null into an empty string so the metadata setters above receive text.
	 */
	private String Object2String (Object obj) {
		if (obj == null) {
			return "";
		}

		return obj.toString();
	}

	/**
	 * Expects an ExceptionMetadata object under that key; when it or its revalidate action is
	 * absent, the field falls back to an empty string.
	 */
	void setMetadataVariables(DataMap data) {
		ExceptionMetadata exceptionMetadata = (ExceptionMetadata) data.get("ExceptionMetadata");
		existingUsername = exceptionMetadata != null ? exceptionMetadata.getUsername() : "";
		revalidateOption = exceptionMetadata != null && exceptionMetadata.getRevalidateAction() != null ? exceptionMetadata.getRevalidateAction().revalidateOption : "";
	}
	
	/**
	 * Runs creation once per instance, holding the lock made for the fixed key. The flag is set
	 * whenever doCreatedSecurityOverrides returns, and it returns normally even when creating an
	 * entity throws an Exception.
	 */
	void createdSecurityOverrides() {
		if (!securityOverridesCreated) {
			Lock lock;
			
			lock = lockFactory.createLock(EXCEPTION_MONITOR_STAGE_SECURITY_OVERRIDES_KEY);
			
			lock.lock();
			try {
				doCreatedSecurityOverrides();
				securityOverridesCreated = true;
			} finally {
				lock.unlock();
			}
		}
	}
	
	/**
	 * Creates an entity for the dataflow, then one for the dataflow and stage. Each failure is
	 * logged at debug level and does not stop the other call.
	 */
	private void doCreatedSecurityOverrides() {
		try {
			exceptionSecurity.createEntity(dataflowName);
		} catch (Exception e) {
			log.debug("createdSecurityOverrides exception for " + dataflowName + ": " + e.getMessage());
		}
		
		try {
			exceptionSecurity.createEntity(dataflowName, stageLabel);
		} catch (Exception e) {
			log.debug("createdSecurityOverrides exception for " + dataflowName + "," + stageLabel + ": " + e.getMessage());
		}		
	}


}
