/*
 * Stored BSM_KPI entity keyed by id, holding a metric name and its KpiConfiguration;
 * KpiPersistenceManager queries it by metric.
 */
package com.g1.dcg.stage.exceptproc.monitor;

import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.api.persistence.NodeEntity;
import com.pb.spectrum.api.persistence.Property;

@NodeEntity(name = "BSM_KPI")
public class PersistentKPI {
	@Id
	public String id;

	@Property
	public String metric;

	@Property
	public KpiConfiguration kpiConfiguration;
}
