/*
 * Runs one batch of records through an ExceptionMonitor built from the stage settings, passing the
 * input port and the "success" and "exception" output ports to a grouping strategy that captures
 * exceptions. Outside preview it then stores per-condition counts and checks KPIs (only when the
 * exception provider has reporting on), and schedules stale-record notification callbacks for the
 * conditions, data domains and quality metrics that had exceptions. Collaborators arrive through
 * setters and are shared by every execute call on the instance. setProductScheduleManager must run
 * before setStaleRecordNotificationManager, because the latter hands the scheduler it holds at
 * that moment to the notification manager.
 */
package com.g1.dcg.stage.exceptproc.monitor;

import com.g1.cdq.util.StringUtil;
import com.g1.dcg.stage.DataMapFactory;
import com.g1.dcg.stage.InputPort;
import com.g1.dcg.stage.License;
import com.g1.dcg.stage.OutputPort;
import com.g1.dcg.stage.Stage;
import com.g1.dcg.stage.StageContext;
import com.g1.dcg.stage.StageException;
import com.g1.dcg.stage.exceptproc.service.ExceptionProvider;
import com.g1.dcg.stage.exceptproc.service.ExceptionSecurity;
import com.g1.dcg.stage.exceptproc.service.FilterOption;
import com.g1.dcg.stage.exceptproc.service.QuerySettings;
import com.g1.dcg.stage.script.ScriptFactory;
import com.pb.spectrum.api.notifications.NotificationDispatcher;
import com.pb.spectrum.api.notifications.NotificationDispatcherException;
import com.pb.spectrum.api.notifications.NotificationMessage;
import com.pb.spectrum.api.persistence.lock.LockFactory;
import com.pb.spectrum.api.scheduling.ProductScheduleManager;
import com.pb.spectrum.api.scheduling.ScheduleException;
import com.pb.spectrum.api.security.ProductSecurityManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@SuppressWarnings({"PMD.SignatureDeclareThrowsException", "PMD.AvoidThrowingRawExceptionTypes", "PMD.UnnecessaryAnnotationValueElement"})
public class ExceptionMonitorStage implements Stage {
    // These injected collaborators are read by execute and its helpers without null checks, so
    // each must be set before the first run.
    ProductScheduleManager productScheduleManager;
    StaleRecordNotificationManager staleRecordNotificationManager;
    ExceptionMonitorConditionResultsPersistenceProvider exceptionMonitorConditionResultsPersistenceProvider;
    KpiPersistenceProvider kpiPersistenceProvider;
    ExceptionProvider exceptionProvider;
    ConditionPersistenceProvider conditionPersistenceProvider;
    ProductSecurityManager productSecurityManager;
    ExceptionSecurity exceptionSecurity;
    DataDomainPersistenceProvider dataDomainPersistenceProvider;
    QualityMetricPersistenceProvider qualityMetricPersistenceProvider;
    private static final Log log = LogFactory.getLog(ExceptionMonitorStage.class);
    // Used only by passing it on to the grouping strategy in execute.
    private LockFactory lockFactory;

    public void setLockFactory(LockFactory lockFactory) {
        this.lockFactory = lockFactory;
    }

    public void setExceptionProvider(ExceptionProvider em) {
        exceptionProvider = em;
    }

    public void setProductScheduleManager(ProductScheduleManager productScheduleManager) {
        this.productScheduleManager = productScheduleManager;
    }

    // Passes on whatever productScheduleManager holds now, so a scheduler set later does not reach
    // the notification manager.
    public void setStaleRecordNotificationManager(StaleRecordNotificationManager staleRecordNotificationManager) {
        this.staleRecordNotificationManager = staleRecordNotificationManager;
        staleRecordNotificationManager.setProductScheduleManager(productScheduleManager);
    }

    public void setExceptionMonitorConditionResultsPersistenceProvider(
        ExceptionMonitorConditionResultsPersistenceProvider exceptionMonitorConditionResultsPersistenceProvider) {
        this.exceptionMonitorConditionResultsPersistenceProvider = exceptionMonitorConditionResultsPersistenceProvider;
    }

    public void setKpiPersistenceProvider(KpiPersistenceProvider kpiPersistenceProvider) {
        this.kpiPersistenceProvider = kpiPersistenceProvider;
    }

    public void setConditionPersistenceProvider(ConditionPersistenceProvider conditionPersistenceProvider) {
        this.conditionPersistenceProvider = conditionPersistenceProvider;
    }

    // Each call builds a new ExceptionSecurity around the given manager and registers its security
    // type; the same instance is later handed to every grouping strategy.
    public void setProductSecurityManager(ProductSecurityManager productSecurityManager) {
        this.productSecurityManager = productSecurityManager;
        exceptionSecurity = new ExceptionSecurity(productSecurityManager);
        exceptionSecurity.registerSecurityType();
    }

    public void setDataDomainPersistenceProvider(DataDomainPersistenceProvider domainMgr) {
        dataDomainPersistenceProvider = domainMgr;
    }

    public void setQualityMetricPersistenceProvider(QualityMetricPersistenceProvider metricMgr) {
        qualityMetricPersistenceProvider = metricMgr;
    }

    @Override
    public void execute(StageContext context) throws StageException {
        try {
            License license = context.getInterface(License.class);
            license.check("BSM");
            // The input is taken by index 0, while the two outputs are looked up by the names
            // "success" and "exception".
            InputPort inputPort = context.getInputPort(0);
            OutputPort successPort = context.getOutputPort("success");
            OutputPort exceptionPort = context.getOutputPort("exception");

            NotificationDispatcher notificationDispatcher = getNotificationDispatcher(context);
            ExceptionMonitorSettings settings = (ExceptionMonitorSettings) context.getSettings();
            assert settings != null;
            // Replace the configured conditions with their saved versions.
            List<Condition> conditions = settings.getConditions().stream().map(condition -> condition.updateFromSaved(conditionPersistenceProvider))
                .collect(Collectors.toList());
            // The saved versions are collected into a new list before the settings list is
            // cleared, so clearing cannot affect the stream. Refilling the same list means both
            // the monitor built next and the notification loop further down see the saved
            // conditions.
            settings.getConditions().clear();
            settings.getConditions().addAll(conditions);
            ExceptionMonitor monitor = new ExceptionMonitor(settings);
            ScriptFactory scriptFactory = context.getInterface(ScriptFactory.class);
            // Options and the script factory must be set before initialize is called.
            monitor.setOptions(context.getOptions());
            monitor.setScriptFactory(scriptFactory);
            monitor.initialize();

            DataMapFactory dataMapFactory = context.getInterface(DataMapFactory.class);
            GroupingStrategy strategy;
            String groupFieldName = settings.getGroupFieldName();
            // A group field that is null, empty or only whitespace selects the default strategy;
            // otherwise the trimmed name is used, so " region " groups on "region".
            if (groupFieldName != null && groupFieldName.trim().length() > 0) {
                strategy = new MultipleGroupingStrategy(dataMapFactory, groupFieldName.trim());
            } else {
                strategy = new DefaultGroupingStrategy();
            }
            strategy.setJobId(context.get("JobNum"));
            strategy.setDataflowName(context.get("DataflowName"));
            String userName;
            // A non-blank assignTo is used untrimmed; otherwise the current user is used. This
            // name is also the fallback assignee for condition stale notifications below.
            if (settings.getAssignTo() != null && !settings.getAssignTo().trim().isEmpty()) {
                userName = settings.getAssignTo();
            } else {
                userName = context.get("CurrentUser");
            }
            strategy.setUsername(userName);
            strategy.setStageLabel(context.get("StageLabel"));
            strategy.setNotificationDispatcher(notificationDispatcher);
            strategy.setDataDomainPersistenceManager(dataDomainPersistenceProvider);
            strategy.setQualityMetricPersistenceProvider(qualityMetricPersistenceProvider);
            strategy.setRevalidateAction(settings.getRevalidateAction());
            strategy.setExceptionSecurity(exceptionSecurity);
            strategy.setProductSecurityManager(productSecurityManager);
            strategy.setLockFactory(lockFactory);
            // The last flags tell the strategy to persist only when this is not a preview run.
            ExceptionMonitorResults exceptionMonitorResults = strategy.captureExceptions(inputPort, successPort, exceptionPort, monitor, settings,
                !context.isPreview(), exceptionProvider);
            // Preview runs stop here: nothing is saved, no KPI is checked and nothing is
            // scheduled.
            if (!context.isPreview()) {
                if (exceptionProvider.getDoReporting()) {  // when reporting is enabled, save results and check KPIs
                    saveExceptionMonitorResults(exceptionMonitorResults, context);
                    checkKPIs(exceptionMonitorResults, context);
                }
                boolean hasExceptions;
                Collection<ConditionExceptionResults> conditionExceptionResultsList = exceptionMonitorResults.getConditionExceptionResults();
                Set<String> conditionsFound = new HashSet<>();
                Set<String> domainsFound = new HashSet<>();
                Set<String> metricsFound = new HashSet<>();
                // Only conditions with at least one exception contribute. The sets remove
                // duplicates, so a domain or metric shared by several failing conditions is
                // scheduled once per run.
                for (ConditionExceptionResults conditionExceptionResults : conditionExceptionResultsList) {
                    if (conditionExceptionResults.getExceptionCount() > 0) {
                        conditionsFound.add(conditionExceptionResults.getCondition().getName());
                        domainsFound.add(conditionExceptionResults.getCondition().getDomain());
                        metricsFound.add(conditionExceptionResults.getCondition().getMetric());
                    }
                }
                // This is true whenever any result entry exists, even if every count is zero; in
                // that case the three sets are empty and the loops below do nothing.
                hasExceptions = conditionExceptionResultsList.size() > 0;
                if (hasExceptions) {
                    // Conditions are matched by name. Each stale notification of a failing
                    // condition is scheduled and assigned to the condition's own assignTo, or to
                    // the stage user when that is blank.
                    for (Condition condition : settings.getConditions()) {
                        if (conditionsFound.contains(condition.getName())) {
                            List<StaleNotificationContext> notificationContexts = condition.getStaleNotifications();
                            for (StaleNotificationContext notificationContext : notificationContexts) {
                                String assignTo = condition.getAssignTo();
                                if (StringUtil.isBlank(assignTo)) {
                                    assignTo = userName;
                                }
                                scheduleTask(context, notificationContext, assignTo, condition.getDomain(), condition.getMetric());
                            }
                        }
                    }
                    // A domain-level notification is scheduled only when the domain exists, has a
                    // notification and a start interval above zero. It carries no user name and a
                    // null metric.
                    for (String domain : domainsFound) {
                        PersistentDataDomain dataDomain = dataDomainPersistenceProvider.getDataDomain(domain);
                        if (dataDomain != null) {
                            ConditionNotification notification = dataDomain.notification;
                            if (notification != null && dataDomain.notification.getStartInterval() > 0) {
                                scheduleNotificationTasks(context, dataDomain.notification, domain, null);
                            }
                        }
                    }
                    // The metric-level case mirrors the domain loop, passing a null domain and the
                    // metric name.
                    for (String metric : metricsFound) {
                        PersistentQualityMetric qualityMetric = qualityMetricPersistenceProvider.getQualityMetric(metric);
                        if (qualityMetric != null) {
                            ConditionNotification notification = qualityMetric.notification;
                            if (notification != null && qualityMetric.notification.getStartInterval() > 0) {
                                scheduleNotificationTasks(context, qualityMetric.notification, null, metric);
                            }
                        }
                    }
                }
            }
        } catch (StageException exe) {
            // A StageException is rethrown unchanged so it is not wrapped twice; any other
            // exception is wrapped in a new StageException.
            throw exe;
        } catch (Exception e) {  // NOSONAR
            throw new StageException(e);
        }
    }

    // Builds a fresh stale context from a domain or metric notification. Stale destinations are
    // preferred, and the general destinations are used when the stale list is null or empty.
    // Subject and message always come from the stale variants.
    private void scheduleNotificationTasks(StageContext context, ConditionNotification notification, String domain, String metric)
        throws ScheduleException, StageException {
        StaleNotificationContext staleNotificationContext = new StaleNotificationContext();
        List<String> destinations = notification.getStaleDestinations();
        if (destinations == null || destinations.size() == 0) {
            destinations = notification.getDestinations();
        }
        staleNotificationContext.setDestinations(destinations);
        staleNotificationContext.setHostName(notification.getHostName());
        staleNotificationContext.setPort(notification.getPort());
        staleNotificationContext.setStartInterval(notification.getStartInterval());
        staleNotificationContext.setInterval(notification.getInterval());
        staleNotificationContext.setRepeatCount(notification.getRepeatCount());
        staleNotificationContext.setSubject(notification.getStaleSubject());
        staleNotificationContext.setMessage(notification.getStaleMessage());
        scheduleTask(context, staleNotificationContext, null, domain, metric);
    }

    // Synchronized on the stage instance, so concurrent runs of the same instance do not
    // interleave their updates with the purge. The log date is today at local midnight; a run at
    // 14:35:10.250 logs the same day at 00:00:00.000. One update is written per condition result,
    // then rows older than the configured number of months are purged.
    private synchronized void saveExceptionMonitorResults(ExceptionMonitorResults exceptionMonitorResults, StageContext context) {
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.clear(Calendar.MINUTE);
        today.clear(Calendar.SECOND);
        today.clear(Calendar.MILLISECOND);

        String jobId = context.get("JobNum");
        Date logDate = today.getTime();
        for (ConditionExceptionResults conditionExceptionResults : exceptionMonitorResults.getConditionExceptionResults()) {
            exceptionMonitorConditionResultsPersistenceProvider
                .update(context.get("DataflowName"), jobId, context.get("StageLabel"), conditionExceptionResults, logDate);
        }
        exceptionMonitorConditionResultsPersistenceProvider.purgeExceptionMonitorConditionResults(exceptionProvider.getKeepDQPerformanceMonths());
    }

    private NotificationDispatcher getNotificationDispatcher(StageContext context) {
        return context.getInterface(NotificationDispatcher.class);
    }

    // Writes the run's identity fields and the given domain and metric onto the context, replacing
    // any earlier values. For condition notifications this changes the condition's own context
    // objects. The first callback time is now plus startInterval seconds, so 3600 means one hour
    // from now; multiplying by 1000L keeps the product in long arithmetic.
    private void scheduleTask(StageContext context, StaleNotificationContext staleNotificationContext, String userName, String domain, String metric)
        throws StageException, ScheduleException {
        staleNotificationContext.setUserName(userName);
        staleNotificationContext.setDataflowName(context.get("DataflowName"));
        staleNotificationContext.setStageLabel(context.get("StageLabel"));
        staleNotificationContext.setJobId(context.get("JobNum"));
        staleNotificationContext.setDomain(domain);
        staleNotificationContext.setMetric(metric);
        Date startDate = new Date(new Date().getTime() + staleNotificationContext.getStartInterval() * 1000L);
        staleRecordNotificationManager.addNotificationCallback(staleNotificationContext, startDate);
    }

    // Called only after saveExceptionMonitorResults in execute, so the rows of this run are
    // already stored when the count queries run.
    private void checkKPIs(ExceptionMonitorResults exceptionMonitorResults, StageContext context) {
        List<KpiConfiguration> kpiConfigurations = getAffectedKPIs(exceptionMonitorResults, context);
        for (KpiConfiguration kpiConfiguration : kpiConfigurations) {
            if (doesKpiConfigurationRequireNotification(kpiConfiguration)) {
                sendKpiNotification(kpiConfiguration, context);
            }
        }
    }

    // The metric filter is always added, and the domain filter whenever a domain is set. Stage
    // label applies only when a dataflow is set, and condition name only when a stage label is
    // set. So a KPI with a stage label but no dataflow filters only by metric and domain.
    private void addKPIfilterOptions(KpiConfiguration kpiConfiguration, List<FilterOption> filterOptions) {
        FilterOption filterOption = new FilterOption();
        filterOption.setFieldName("metric");
        filterOption.setOperator(FilterOption.Operator.equal);
        filterOption.setValue(kpiConfiguration.metric);
        filterOptions.add(filterOption);
        if (!isStringNullOrEmpty(kpiConfiguration.domain)) {
            filterOption = new FilterOption();
            filterOption.setFieldName("domain");
            filterOption.setOperator(FilterOption.Operator.equal);
            filterOption.setValue(kpiConfiguration.domain);
            filterOptions.add(filterOption);
        }
        if (!isStringNullOrEmpty(kpiConfiguration.dataflowName)) {
            filterOption = new FilterOption();
            filterOption.setFieldName("dataflowName");
            filterOption.setOperator(FilterOption.Operator.equal);
            filterOption.setValue(kpiConfiguration.dataflowName);
            filterOptions.add(filterOption);
            if (!isStringNullOrEmpty(kpiConfiguration.stageLabel)) {
                filterOption = new FilterOption();
                filterOption.setFieldName("stageLabel");
                filterOption.setOperator(FilterOption.Operator.equal);
                filterOption.setValue(kpiConfiguration.stageLabel);
                filterOptions.add(filterOption);
                if (!isStringNullOrEmpty(kpiConfiguration.conditionName)) {
                    filterOption = new FilterOption();
                    filterOption.setFieldName("conditionName");
                    filterOption.setOperator(FilterOption.Operator.equal);
                    filterOption.setValue(kpiConfiguration.conditionName);
                    filterOptions.add(filterOption);
                }
            }
        }
    }

    // The current window is everything with jobRunDate at or after now minus one period, narrowed
    // by the KPI's scope filters.
    private List<PersistentExceptionMonitorConditionResults> getCurrentCounts(KpiConfiguration kpiConfiguration) {
        QuerySettings querySettings = new QuerySettings();
        long period = getKPIPeriodInMillis(kpiConfiguration);
        Date fromDate = new Date(new Date().getTime() - period);
        FilterOption dateFilterOption;
        dateFilterOption = new FilterOption();
        dateFilterOption.setFieldName("jobRunDate");
        dateFilterOption.setOperator(FilterOption.Operator.greaterEqual);
        dateFilterOption.setValue(fromDate);
        List<FilterOption> filterOptions = new ArrayList<>();
        filterOptions.add(dateFilterOption);
        addKPIfilterOptions(kpiConfiguration, filterOptions);
        querySettings.setQueryFields(filterOptions);
        return exceptionMonitorConditionResultsPersistenceProvider.getExceptionMonitorResults(querySettings);
    }

    // Returns the KPI period length in milliseconds.
    private long getKPIPeriodInMillis(KpiConfiguration kpiConfiguration) {
        // The base is one day, 86,400,000 ms. "Week" gives 604,800,000 ms and "Month" a fixed 30
        // days, 2,592,000,000 ms; the multiplication happens in long because period is long. Any
        // other unit falls back to one day, and a null periodUnit throws NullPointerException from
        // the string switch.
        long period = 24 * 60 * 60 * 1000;
        switch (kpiConfiguration.periodUnit) {
            case "Week":
                period *= 7;
                break;
            case "Month":
                period *= 30;
                break;
            default:
                break;
        }
        return period;
    }

    // The previous window is the period just before the current one, from now minus two periods
    // (inclusive) to now minus one period (exclusive). For "Week" that is from 14 days ago up to 7
    // days ago, so the two windows do not overlap.
    private List<PersistentExceptionMonitorConditionResults> getPreviousCounts(KpiConfiguration kpiConfiguration) {
        QuerySettings querySettings = new QuerySettings();
        long period = getKPIPeriodInMillis(kpiConfiguration);
        Date fromDate = new Date(new Date().getTime() - 2 * period);
        Date toDate = new Date(new Date().getTime() - 1 * period);
        FilterOption dateFromFilterOption = new FilterOption();
        dateFromFilterOption.setFieldName("jobRunDate");
        dateFromFilterOption.setOperator(FilterOption.Operator.greaterEqual);
        dateFromFilterOption.setValue(fromDate);
        FilterOption dateToFilterOption = new FilterOption();
        dateToFilterOption.setFieldName("jobRunDate");
        dateToFilterOption.setOperator(FilterOption.Operator.less);
        dateToFilterOption.setValue(toDate);
        List<FilterOption> filterOptions = new ArrayList<>();
        filterOptions.add(dateFromFilterOption);
        filterOptions.add(dateToFilterOption);
        addKPIfilterOptions(kpiConfiguration, filterOptions);
        querySettings.setQueryFields(filterOptions);
        return exceptionMonitorConditionResultsPersistenceProvider.getExceptionMonitorResults(querySettings);
    }

    // A thresholdPercent of 0 selects variance mode, which compares this period's exception rate
    // with the previous period's; only this mode queries the previous period. Any other threshold
    // compares the current rate with a fixed percentage.
    private boolean doesKpiConfigurationRequireNotification(KpiConfiguration kpiConfiguration) {
        long previousRecordsCount = 0;
        long previousExceptionsCount = 0;
        if (kpiConfiguration.thresholdPercent == 0) {
            List<PersistentExceptionMonitorConditionResults> previousPeriodResults = getPreviousCounts(kpiConfiguration);
            for (PersistentExceptionMonitorConditionResults results : previousPeriodResults) {
                previousRecordsCount += results.recordCount;
                previousExceptionsCount += results.exceptionCount;
            }
        }
        List<PersistentExceptionMonitorConditionResults> currentPeriodResults = getCurrentCounts(kpiConfiguration);
        long currentRecordsCount = 0;
        long currentExceptionsCount = 0;
        for (PersistentExceptionMonitorConditionResults results : currentPeriodResults) {
            currentRecordsCount += results.recordCount;
            currentExceptionsCount += results.exceptionCount;
        }
        if (kpiConfiguration.thresholdPercent == 0) {
            // The rates are compared by cross-multiplying instead of dividing, and both record
            // counts must be above zero. Example: 50 of 1000 before and 130 of 2000 now with
            // variance 20 gives 130 × 1000 = 130000 > 50 × 2000 × 1.2 = 120000, so a notification
            // is sent.
            return previousRecordsCount > 0 && currentRecordsCount > 0 &&
                (currentExceptionsCount * previousRecordsCount > previousExceptionsCount * currentRecordsCount * (1.0 + kpiConfiguration.variancePercent / 100.0));
        } else {
            // The comparison is strict: with threshold 10 and 500 records, 60 exceptions notify
            // (60 > 50) but 50 do not.
            return currentExceptionsCount > currentRecordsCount * (kpiConfiguration.thresholdPercent / 100.0);
        }
    }

    // Any custom message comes first, followed by a blank line. Labels are padded so the values
    // line up, and dataflow, stage and condition are nested the same way as the query filters. The
    // last line shows the threshold when it is above zero, otherwise the variance, and has no
    // trailing newline.
    private String getKpiNotificationMessage(KpiConfiguration kpiConfiguration) {
        String message = kpiConfiguration.message != null ? kpiConfiguration.message + "\n\n" : "";
        message += "name:        " + kpiConfiguration.id + "\n";
        if (!isStringNullOrEmpty(kpiConfiguration.metric)) {
            message += "metric:      " + kpiConfiguration.metric + "\n";
        }
        if (!isStringNullOrEmpty(kpiConfiguration.dataflowName)) {
            message += "dataflow:    " + kpiConfiguration.dataflowName + "\n";
            if (!isStringNullOrEmpty(kpiConfiguration.stageLabel)) {
                message += "stage:       " + kpiConfiguration.stageLabel + "\n";
                if (!isStringNullOrEmpty(kpiConfiguration.conditionName)) {
                    message += "condition:   " + kpiConfiguration.conditionName + "\n";
                }
            }
        }
        if (!isStringNullOrEmpty(kpiConfiguration.domain)) {
            message += "data domain: " + kpiConfiguration.domain + "\n";
        }
        if (kpiConfiguration.thresholdPercent > 0) {
            message += "threshold:   " + kpiConfiguration.thresholdPercent + "%";
        } else {
            message += "variance:    " + kpiConfiguration.variancePercent + "%";
        }
        return message;
    }

    // Destinations are resolved against the product's user list, and nothing is sent when none
    // resolve. A null subject is sent as empty. A dispatch failure is only logged as a warning, so
    // a KPI notification that cannot be sent does not fail the stage.
    private void sendKpiNotification(KpiConfiguration kpiConfiguration, StageContext context) {
        NotificationDispatcher notificationDispatcher = getNotificationDispatcher(context);
        NotificationMessage notificationMessage = new NotificationMessage();
        List<String> destinations = NotificationUtils.getDestinations(kpiConfiguration.destinations, productSecurityManager.listUsers());
        if (destinations.size() > 0) {
            notificationMessage.setDestinations(destinations);
            notificationMessage.setSubject(kpiConfiguration.subject != null ? kpiConfiguration.subject : "");
            notificationMessage.setMessage(getKpiNotificationMessage(kpiConfiguration));
            try {
                notificationDispatcher.send(notificationMessage);
            } catch (NotificationDispatcherException e) {
                log.warn("Unable to send notification: " + e.getMessage(), e);
            }
        }
    }

    // Every condition result is visited, including those with zero exceptions, and the KPIs for
    // its metric are fetched. Duplicates are removed with contains, which relies on
    // KpiConfiguration equality. A KPI rejected for one condition can still be added for a later
    // one.
    private List<KpiConfiguration> getAffectedKPIs(ExceptionMonitorResults exceptionMonitorResults, StageContext context) {
        List<KpiConfiguration> kpiConfigurations = new ArrayList<>();
        for (ConditionExceptionResults conditionExceptionResults : exceptionMonitorResults.getConditionExceptionResults()) {
            List<KpiConfiguration> kpiConfigurationsForMetric =
                kpiPersistenceProvider.getKPIsForMetric(conditionExceptionResults.getCondition().getMetric());
            for (KpiConfiguration kpiConfiguration : kpiConfigurationsForMetric) {
                if (!kpiConfigurations.contains(kpiConfiguration)) {
                    // A KPI is skipped when any scope field it sets differs from this run. The
                    // stage label is compared only when a dataflow is set, and the condition name
                    // only when a stage label is set. A KPI for dataflow "A" and stage "S" is
                    // skipped when it runs in dataflow "A", stage "T".
                    if ((!isStringNullOrEmpty(kpiConfiguration.domain) && !kpiConfiguration.domain.equals(conditionExceptionResults.getCondition().getDomain()))
                        || (!isStringNullOrEmpty(kpiConfiguration.dataflowName) && (!kpiConfiguration.dataflowName.equals(context.get("DataflowName")) ||
                        (!isStringNullOrEmpty(kpiConfiguration.stageLabel) && (!kpiConfiguration.stageLabel.equals(context.get("StageLabel")) ||
                            (!isStringNullOrEmpty(kpiConfiguration.conditionName) && !kpiConfiguration.conditionName
                                .equals(conditionExceptionResults.getCondition().getName()))))))) {
                        // KPI is scoped to a different domain, dataflow, stage or condition
                    } else {
                        kpiConfigurations.add(kpiConfiguration);
                    }
                }
            }
        }
        return kpiConfigurations;
    }

    // A string of only whitespace counts as non-empty here, unlike the trimmed checks in execute.
    private boolean isStringNullOrEmpty(String val) {
        return val == null || val.isEmpty();
    }
}
