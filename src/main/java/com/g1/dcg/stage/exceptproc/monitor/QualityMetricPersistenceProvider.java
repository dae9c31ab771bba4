/*
 * Remote interface to QualityMetricPersistenceManager, called synchronously and point to point on
 * a Configuration node; only lookup by name is exposed.
 */
package com.g1.dcg.stage.exceptproc.monitor;

import com.pb.spectrum.api.remoting.MessageType;
import com.pb.spectrum.api.remoting.NodeFilter;
import com.pb.spectrum.api.remoting.RemoteManager;

@RemoteManager(beanName = "ExceptionWorkflow_qualityMetricPersistenceManager", nodeType = NodeFilter.Configuration, destinationType = MessageType.PointToPoint, async = false)
public interface QualityMetricPersistenceProvider {
	PersistentQualityMetric getQualityMetric(String name) ;
}
