/*
 * Persisted display settings for one stage of a dataflow, keyed by dataflow name and stage label.
 * The settings cover column order, hidden and read-only columns, column-to-lookup names, field
 * definitions and an embedded revalidate action. The key's two parts are also stored as plain
 * properties.
 */
package com.g1.dcg.stage.exceptproc.service.repo;

import com.g1.dcg.stage.exceptproc.jaxb.Field;
import com.g1.dcg.stage.exceptproc.monitor.RevalidateAction;
import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.api.persistence.NodeEntity;
import com.pb.spectrum.api.persistence.Property;
import com.pb.spectrum.api.persistence.Relationship;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

@NodeEntity(name = "BSM_stage_metadata")
public class PersistentStageMetadata implements Serializable {
	
	/**
	 * Composite key; dataflowName and stageLabel repeat its parts as separate properties.
	 */
	@Id
	public StageMetadataKey key;	
	@Property
	public String dataflowName;
	@Property
	public String stageLabel;
	@Property
	public Map<String, Integer> columnOrder;
	@Property
	public List<String> hiddenColumns;
	@Property
	public Map<String, String> columnLookups;	
	@Property
	public List<Field> fields;
	@Property
	public List<String> readOnlyFields;
	@Relationship(lifecycle = Relationship.Lifecycle.EMBEDDED)
	public RevalidateAction revalidateAction;
	
	public PersistentStageMetadata() {
	}

	/**
	 * metadataKey must be non-null because its parts are read. The copied dataflowName and
	 * stageLabel match the key when built, but later writes to either side are not propagated.
	 */
	public PersistentStageMetadata(StageMetadataKey metadataKey, Map<String, Integer> columnOrder, List<String> hiddenColumns, Map<String, String> columnLookups, List<Field> fields, List<String> readOnlyFields, RevalidateAction revalidateAction) {
		this.key = metadataKey;
		this.dataflowName = metadataKey.dataflowName;
		this.stageLabel = metadataKey.stageLabel;
		this.columnOrder = columnOrder;
		this.hiddenColumns = hiddenColumns;
		this.columnLookups = columnLookups;
		this.fields = fields;
		this.readOnlyFields = readOnlyFields;
		this.revalidateAction = revalidateAction;
	}
}
