/*
 * Stored BSM_QualityMetric entity keyed by metric name with a ConditionNotification;
 * QualityMetricPersistenceManager seeds its defaults with a null notification.
 */
package com.g1.dcg.stage.exceptproc.monitor;

import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.api.persistence.NodeEntity;
import com.pb.spectrum.api.persistence.Property;

import java.io.Serializable;

@NodeEntity(name = "BSM_QualityMetric")
public class PersistentQualityMetric implements Serializable {
	@Id
	public String name;

	@Property
	public ConditionNotification notification;

	public PersistentQualityMetric() {
	}

	public PersistentQualityMetric(String name, ConditionNotification notification) {
		this.name = name;
		this.notification = notification;
	}
}
