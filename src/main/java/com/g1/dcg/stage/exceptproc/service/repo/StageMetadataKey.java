/*
 * Composite key made of a dataflow name and a stage label, identifying one stored stage metadata
 * entry; both parts are persisted as properties.
 */
package com.g1.dcg.stage.exceptproc.service.repo;

import com.pb.spectrum.api.persistence.CompositeId;
import com.pb.spectrum.api.persistence.Property;

import java.io.Serializable;

@CompositeId
public class StageMetadataKey implements Serializable {
	@Property
	public String dataflowName;
	@Property
	public String stageLabel;

	public StageMetadataKey() {
	}

	public StageMetadataKey(String dataflowName, String stageLabel) {
		this.dataflowName = dataflowName;
		this.stageLabel = stageLabel;
	}
}
