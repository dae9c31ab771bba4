/*
 * Remote interface to KpiPersistenceManager, called synchronously and point to point on a
 * Configuration node; only the per-metric KPI lookup is exposed.
 */
package com.g1.dcg.stage.exceptproc.monitor;

import com.pb.spectrum.api.remoting.MessageType;
import com.pb.spectrum.api.remoting.NodeFilter;
import com.pb.spectrum.api.remoting.RemoteManager;

import java.util.List;

@RemoteManager(beanName = "ExceptionWorkflow_kpiPersistenceManager", nodeType = NodeFilter.Configuration, destinationType = MessageType.PointToPoint, async = false)
public interface KpiPersistenceProvider {
    List<KpiConfiguration> getKPIsForMetric(String name);
}
