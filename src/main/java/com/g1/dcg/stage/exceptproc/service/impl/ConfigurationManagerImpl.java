/*
 * Builds the option tree a KPI editor can choose from, and keeps the stored KPI definitions in
 * step with a submitted list. Option building reads condition results and saved KPIs through their
 * queries and merges each row into nested maps keyed by metric, dataflow and stage. Saving
 * validates and defaults each KPI, persists it, removes stored KPIs missing from the list, then
 * reads everything back. Both persistence managers must be injected before any call.
 */
package com.g1.dcg.stage.exceptproc.service.impl;

import com.g1.dcg.stage.exceptproc.monitor.DataflowKpiDefinitionOptions;
import com.g1.dcg.stage.exceptproc.monitor.ExceptionMonitorConditionResultsPersistenceManager;
import com.g1.dcg.stage.exceptproc.monitor.KpiConfiguration;
import com.g1.dcg.stage.exceptproc.monitor.KpiDefinitionOptions;
import com.g1.dcg.stage.exceptproc.monitor.KpiPersistenceManager;
import com.g1.dcg.stage.exceptproc.monitor.MetricKpiDefinitionOptions;
import com.g1.dcg.stage.exceptproc.monitor.PersistentExceptionMonitorConditionResults;
import com.g1.dcg.stage.exceptproc.monitor.PersistentKPI;
import com.g1.dcg.stage.exceptproc.monitor.StageKpiDefinitionOptions;
import com.g1.dcg.stage.exceptproc.service.ConfigurationManager;
import com.g1.dcg.stage.exceptproc.service.ExceptionManagerException;
import com.g1.dcg.stage.exceptproc.service.QuerySettings;
import com.g1.dcg.stage.exceptproc.service.SortField;
import com.pb.spectrum.api.persistence.Query;

import java.util.ArrayList;
import java.util.List;

public class ConfigurationManagerImpl implements ConfigurationManager {

    private ExceptionMonitorConditionResultsPersistenceManager exceptionMonitorConditionResultsPersistenceManager;

    private KpiPersistenceManager kpiPersistenceManager;

    public void setExceptionMonitorConditionResultsPersistenceManager(ExceptionMonitorConditionResultsPersistenceManager exceptionMonitorConditionResultsPersistenceManager) {
        this.exceptionMonitorConditionResultsPersistenceManager = exceptionMonitorConditionResultsPersistenceManager;
    }

    public void setKpiPersistenceManager(KpiPersistenceManager kpiPersistenceManager) {
        this.kpiPersistenceManager = kpiPersistenceManager;
    }

    @Override
    public KpiDefinitionOptions getKpiDefinitionOptions() {
        // Both sources merge into one tree, so a metric seen only in saved KPIs still appears
        // among the options.
        KpiDefinitionOptions options = new KpiDefinitionOptions();

        QuerySettings querySettings = new QuerySettings();
        List<SortField> sortFields = new ArrayList<>();
        // Sorting on jobRunDate fixes the order in which rows are merged. Duplicates are skipped,
        // so the order only affects the sequence in which values are appended to the lists.
        SortField dateSortField = new SortField("jobRunDate", false);
        sortFields.add(dateSortField);
        querySettings.setSortFields(sortFields);
        // try-with-resources closes the query even if merging a row throws.
        try (Query<PersistentExceptionMonitorConditionResults> query = exceptionMonitorConditionResultsPersistenceManager.getExceptionMonitorQuery(querySettings)) {
            for (PersistentExceptionMonitorConditionResults results : query.execute()) {
                buildKpiOptions(options, results.metric, results.dataflowName, results.stageLabel, results.domain, results.conditionName);
            }
        }
        for (KpiConfiguration kpiConfiguration : getKPIs()) {
            buildKpiOptions(options, kpiConfiguration.metric, kpiConfiguration.dataflowName, kpiConfiguration.stageLabel, kpiConfiguration.domain, kpiConfiguration.conditionName);
        }
        return options;
    }

    /**
     * Merges one row into the tree. A row with no metric is dropped. The domain is recorded on the
     * metric whether or not a dataflow is given. A stage entry needs a dataflow, and conditions
     * are recorded only on a stage. For example, metric m, dataflow d, no stage and domain x adds
     * x to m's domains and creates an empty entry for d under m.
     */
    private void buildKpiOptions(KpiDefinitionOptions options, String metric, String dataflow, String stage, String domain, String condition) {
        if (isStringNullOrEmpty(metric)) {
            return;
        }
        MetricKpiDefinitionOptions metricKpiDefinitionOptions;
        if (!options.options.containsKey(metric)) {
            metricKpiDefinitionOptions = new MetricKpiDefinitionOptions();
            options.options.put(metric, metricKpiDefinitionOptions);
        } else {
            metricKpiDefinitionOptions = options.options.get(metric);
        }
        // Checking contains before add keeps each domain once per metric, because the same domain
        // recurs across rows.
        if (!isStringNullOrEmpty(domain) && !metricKpiDefinitionOptions.domains.contains(domain)) {
            metricKpiDefinitionOptions.domains.add(domain);
        }

        if (!isStringNullOrEmpty(dataflow)) {
            DataflowKpiDefinitionOptions dataflowKpiDefinitionOptions;
            if (!metricKpiDefinitionOptions.dataflowOptions.containsKey(dataflow)) {
                dataflowKpiDefinitionOptions = new DataflowKpiDefinitionOptions();
                metricKpiDefinitionOptions.dataflowOptions.put(dataflow, dataflowKpiDefinitionOptions);
            } else {
                dataflowKpiDefinitionOptions = metricKpiDefinitionOptions.dataflowOptions.get(dataflow);
            }

            if (!isStringNullOrEmpty(stage)) {
                StageKpiDefinitionOptions stageKpiDefinitionOptions;
                if (!dataflowKpiDefinitionOptions.stageOptions.containsKey(stage)) {
                    stageKpiDefinitionOptions = new StageKpiDefinitionOptions();
                    dataflowKpiDefinitionOptions.stageOptions.put(stage, stageKpiDefinitionOptions);
                } else {
                    stageKpiDefinitionOptions = dataflowKpiDefinitionOptions.stageOptions.get(stage);
                }

                if (!isStringNullOrEmpty(domain) && !stageKpiDefinitionOptions.domains.contains(domain)) {
                    stageKpiDefinitionOptions.domains.add(domain);
                }
                // Each condition is kept once per stage, so a second row with the same stage and
                // condition adds nothing.
                if (!isStringNullOrEmpty(condition) && !stageKpiDefinitionOptions.conditions.contains(condition)) {
                    stageKpiDefinitionOptions.conditions.add(condition);
                }
            }
        }
    }

    /**
     * Validates the caller's own object and fills in its defaults, so the passed configuration is
     * changed even if persisting later fails. It throws before anything is stored when the id is
     * null or empty or there are no destinations.
     */
    private KpiConfiguration saveKPI(KpiConfiguration kpiConfiguration) throws ExceptionManagerException {
        if (isStringNullOrEmpty(kpiConfiguration.id)) {
            throw new ExceptionManagerException("Id (name) for KPI is required");
        }
        if (kpiConfiguration.destinations == null || kpiConfiguration.destinations.size() == 0) {
            throw new ExceptionManagerException("Destinations for KPI Notifications are required");
        }

        if (kpiConfiguration.message != null) {
            // Each lone carriage return becomes CRLF. A CRLF already in the message stays as it
            // is, so "a\rb" and "a\r\nb" both turn into "a\r\nb".
            kpiConfiguration.message = kpiConfiguration.message.replaceAll("\r(?!\n)", "\r\n");
        }

        PersistentKPI persistentKPI = new PersistentKPI();
        persistentKPI.id = kpiConfiguration.id;
        persistentKPI.metric = kpiConfiguration.metric;
        // A period count of zero, which includes an unset int field, is stored as 1. A missing or
        // empty unit becomes Month, so a blank period means one month.
        if(kpiConfiguration.periodCount == 0){
            kpiConfiguration.periodCount = 1;
        }
        if(kpiConfiguration.periodUnit == null||kpiConfiguration.periodUnit.isEmpty()){
            kpiConfiguration.periodUnit = "Month";
        }
        persistentKPI.kpiConfiguration = kpiConfiguration;
        persistentKPI = kpiPersistenceManager.persist(persistentKPI);
        KpiConfiguration returnKpi = persistentKPI.kpiConfiguration;
        // The id from the persisted record is copied onto the returned configuration.
        returnKpi.id = persistentKPI.id;
        return returnKpi;
    }

    @Override
    public List<KpiConfiguration> saveKPIs(List<KpiConfiguration> kpiConfigurations) throws ExceptionManagerException {
        // The stale set is worked out against the stored KPIs before anything is saved, matching
        // by KpiConfiguration's equals through contains.
        List<KpiConfiguration> existing = getKPIs();
        List<KpiConfiguration> toBeDeleted = new ArrayList<>();
        for (KpiConfiguration kpi : existing) {
            if (!kpiConfigurations.contains(kpi)) {
                toBeDeleted.add(kpi);
            }
        }
        for (KpiConfiguration kpiConfiguration : kpiConfigurations) {
            // KPIs are saved in list order. If one fails validation, the ones before it stay saved
            // and no removal runs, because the exception leaves the method.
            saveKPI(kpiConfiguration);
        }
        for (KpiConfiguration kpi : toBeDeleted) {
            kpiPersistenceManager.remove(kpi.id);
        }
        // Reads back from storage, so the result shows the saved defaults, ids and removals rather
        // than the submitted list.
        return getKPIs();
    }

    @Override
    public List<KpiConfiguration> getKPIs() {
        List<KpiConfiguration> kpis = new ArrayList<>();
        try (Query<PersistentKPI> query = kpiPersistenceManager.getKPIsQuery()) {
            for (PersistentKPI persistentKPI : query.execute()) {
                // Each stored configuration is returned with its id set from the persistent
                // record.
                KpiConfiguration kpiConfiguration = persistentKPI.kpiConfiguration;
                kpiConfiguration.id = persistentKPI.id;
                kpis.add(kpiConfiguration);
            }
        }
        return kpis;
    }

    private boolean isStringNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
