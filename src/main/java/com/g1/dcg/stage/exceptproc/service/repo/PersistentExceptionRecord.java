/*
 * Converts an ExceptionRecord into a persisted entity and back. The constructor copies metadata
 * into flat properties, some of them indexed. It derives isGroupNonException from the record type
 * and wraps the row data, with a schema built from it, in an embedded ExceptionDataBean. Matched
 * conditions are kept as an embedded list. Converting back rebuilds ExceptionMetadata from those
 * properties and takes data types from the stored schema. The data comes back either in its
 * supported form or as field data with chosen fields removed.
 */
package com.g1.dcg.stage.exceptproc.service.repo;

import com.g1.dcg.stage.exceptproc.ConditionMetadata;
import com.g1.dcg.stage.exceptproc.ExceptionMetadata;
import com.g1.dcg.stage.exceptproc.service.ExceptionRecord;
import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.api.persistence.Index;
import com.pb.spectrum.api.persistence.Indexes;
import com.pb.spectrum.api.persistence.NodeEntity;
import com.pb.spectrum.api.persistence.Property;
import com.pb.spectrum.api.persistence.Relationship;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Stored as node type BSM_exception_record, with one single-field index per listed property so
 * filters on those fields can use it.
 */
@NodeEntity(name = "BSM_exception_record")
@Indexes({ @Index(fields="username"), @Index(fields="dataflowName"), @Index(fields="stageLabel"), @Index(fields="jobId"), @Index(fields="isApproved"), @Index(fields="isGroupNonException"), @Index(fields="timestamp"), @Index(fields="comment") })
public class PersistentExceptionRecord implements Serializable {

	// Primary key, taken from ExceptionRecord.getId and restored unchanged on conversion back.
	@Id
	public String exceptionId;
	@Relationship(lifecycle = Relationship.Lifecycle.EMBEDDED)
	public List<ConditionMetadata> conditions;
	@Relationship(lifecycle = Relationship.Lifecycle.EMBEDDED)
	public ExceptionDataBean data;
	@Property
	public String status;
	@Property
	public boolean isApproved;
	@Property
	public String recordtype;
	@Property
	public boolean isGroupNonException;
	@Property
	public String comment;
	@Property
	public String jobId;
	@Property
	public String dataflowName;
	@Property
	public String username;
	@Property
	public long timestamp;
	@Property
	public String stageLabel;
	@Property
	public String groupColumn;
	@Property
	public String lastModifiedBy;
	@Property
	public Date lastModified;
	@Property
	public String copiedFromId;
	

	public PersistentExceptionRecord() {
	}

	// The metadata and its record type must be non-null, since the record type's equals method is
	// called below.
	public PersistentExceptionRecord(ExceptionRecord exceptionRecord) {
		super();
		this.exceptionId = exceptionRecord.getId();
		ExceptionMetadata exceptionMetadata = exceptionRecord.getMetadata();
		this.status = exceptionMetadata.getStatus();
		this.isApproved = exceptionMetadata.getApproved();
		this.recordtype = exceptionMetadata.getRecordtype();
		this.comment = exceptionMetadata.getComment();
		this.jobId = exceptionMetadata.getJobId();
		this.dataflowName = exceptionMetadata.getDataflowName();
		this.username = exceptionMetadata.getUsername();
		this.timestamp = exceptionMetadata.getTimestamp();
		this.stageLabel = exceptionMetadata.getStageLabel();
		this.groupColumn = exceptionMetadata.getGroupColumn();
		this.lastModifiedBy = exceptionMetadata.getLastModifiedBy();
		this.lastModified = exceptionMetadata.getLastModified();
		this.copiedFromId = exceptionMetadata.getCopiedFromId();
		// True only for the two record types groupNonException and bestOfBreed, and false for any
		// other value; a null record type throws NullPointerException.
		this.isGroupNonException = recordtype.equals("groupNonException") || recordtype.equals("bestOfBreed");
		// The schema is built from both the metadata and the row data and is stored beside the
		// converted data, so data types can be recovered when reading back.
		Map<String, String> schema = ExceptionDataBean.getExceptionSchema(exceptionRecord.getMetadata(), exceptionRecord.getData());
		Map<String, Object> data = ExceptionDataBean.getData(exceptionRecord.getData());
		this.data = new ExceptionDataBean(schema, data);
		this.conditions = exceptionMetadata.getMatchedConditions() ;
	}

	// Returns every field, with no hidden fields and no formatting.
	public ExceptionRecord getExceptionRecord() {
		return getExceptionRecord(new ArrayList<String>(), false);
	}

	// Same as getExceptionRecord, except that the data comes from getAllSupportedData instead of
	// the raw field data.
	public ExceptionRecord getFormattedExceptionRecord() {
		return getExceptionRecord(new ArrayList<String>(), true);
	}

	// Removes the named fields from both the metadata's data types and the returned data.
	public ExceptionRecord getExceptionRecord(List<String> fieldsToHide) {
		return getExceptionRecord(fieldsToHide, false);
	}
	
	// Both data and conditions are dereferenced, so both must be non-null. isGroupNonException is
	// not copied back because it is derived from the record type.
	private ExceptionRecord getExceptionRecord(List<String> fieldsToHide, boolean formatUnsupported) {
		ExceptionMetadata exceptionMetadata = new ExceptionMetadata();
		exceptionMetadata.setStatus(status);
		exceptionMetadata.setApproved(isApproved);
		exceptionMetadata.setRecordtype(recordtype);
		exceptionMetadata.setComment(comment);
		exceptionMetadata.setJobId(jobId);
		exceptionMetadata.setDataflowName(dataflowName);
		exceptionMetadata.setUsername(username);
		exceptionMetadata.setTimestamp(timestamp);
		exceptionMetadata.setStageLabel(stageLabel);
		exceptionMetadata.setGroupColumn(groupColumn);
		exceptionMetadata.setLastModifiedBy(lastModifiedBy);
		exceptionMetadata.setLastModified(lastModified);
		// Data types come from the stored schema minus fieldsToHide, so a hidden field disappears
		// from the metadata as well as from the data.
		exceptionMetadata.setDataTypes(ExceptionDataBean.getDataTypesFromSchema(data.getSchema(), fieldsToHide));
		exceptionMetadata.setCopiedFromId(copiedFromId);
		// Conditions are added one by one to the new metadata through addMatchedCondition.
		conditions.forEach( exceptionMetadata::addMatchedCondition );
		ExceptionRecord exceptionRecord = new ExceptionRecord();
		exceptionRecord.setMetadata(exceptionMetadata);
		// In the formatted branch fieldsToHide is not applied to the data;
		// getFormattedExceptionRecord passes an empty list.
		if(formatUnsupported)
			exceptionRecord.setData(data.getAllSupportedData());
		else
			exceptionRecord.setData(ExceptionDataBean.getFieldDataFromSchemaData(data.getData(), fieldsToHide));
		exceptionRecord.setId(exceptionId);
		return exceptionRecord;
	}

}
