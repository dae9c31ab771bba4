/*
 * Stores one version of an exception, tied to that exception by exceptionId, and converts it back
 * into an ExceptionVersion. The constructor takes jobId and dataflowName from the parent
 * exception's metadata and everything else from the version. When the version carries data, the
 * constructor stores it with a schema derived from that metadata. Reading back restores the
 * version number, comment, modifier, username and major flag, plus the data only if some was
 * stored, minus any hidden fields. exceptionId, timestamp, jobId and dataflowName are written for
 * lookup and are not copied back.
 */
package com.g1.dcg.stage.exceptproc.service.repo;

import com.g1.dcg.stage.exceptproc.ExceptionMetadata;
import com.g1.dcg.stage.exceptproc.service.ExceptionVersion;
import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.api.persistence.Index;
import com.pb.spectrum.api.persistence.Indexes;
import com.pb.spectrum.api.persistence.NodeEntity;
import com.pb.spectrum.api.persistence.Property;
import com.pb.spectrum.api.persistence.Relationship;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Indexed on exceptionId, dataflowName and jobId, the fields that locate the versions of an
 * exception.
 */
@NodeEntity(name = "BSM_exception_versions")
@Indexes({ @Index(fields="exceptionId"), @Index(fields="dataflowName"), @Index(fields="jobId") })
public class PersistentExceptionVersion {
	
	// The key is generated on save, so many versions can share one exceptionId.
	@Id(autoGenerate=true)
	public String id;
	@Property	
	public String exceptionId;
	@Property
	public long timestamp;
	@Property
	public String jobId;
	@Property
	public String dataflowName;
	@Property
	public String versionNo;
	@Property
	public String comment;
	@Property
	public Date modified;
	@Property
	public String modifiedBy;
	@Property
	public String username;
	@Relationship(lifecycle = Relationship.Lifecycle.EMBEDDED)
	public ExceptionDataBean changes;
	@Property
	public boolean majorVersion;

	public PersistentExceptionVersion() {
	}
		
	public PersistentExceptionVersion(String exceptionId, ExceptionVersion exceptionVersion, ExceptionMetadata exceptionMetadata) {
		super();
		// getLastModified must be non-null. Its epoch milliseconds become timestamp, and the same
		// Date is also kept in modified.
		this.timestamp = exceptionVersion.getLastModified().getTime();
		this.exceptionId = exceptionId;
		this.dataflowName = exceptionMetadata.getDataflowName();
		this.jobId = exceptionMetadata.getJobId();
		this.versionNo = exceptionVersion.getVersion();
		this.comment = exceptionVersion.getComment();
		this.modified = exceptionVersion.getLastModified();
		this.modifiedBy = exceptionVersion.getLastModifiedBy();
		this.username = exceptionVersion.getUsername();
		Map<String, Object> exceptionData = exceptionVersion.getData();
		// A version without data leaves changes null; getExceptionVersion then leaves the returned
		// version's data unset.
		if(exceptionData != null) {
			Map<String, String> schema = ExceptionDataBean.getExceptionSchema(exceptionMetadata, exceptionData);
			Map<String, Object> data = ExceptionDataBean.getData(exceptionData);
			this.changes = new ExceptionDataBean(schema, data);
		}
		this.majorVersion = exceptionVersion.getMajorVersion();
	}

	public ExceptionVersion getExceptionVersion() {
		return getExceptionVersion(new ArrayList<String>());
	}

	// Only the stored data is filtered by fieldsToHide; every other property is copied as is.
	public ExceptionVersion getExceptionVersion(List<String> fieldsToHide) {
		ExceptionVersion exceptionVersion = new ExceptionVersion();
		exceptionVersion.setVersion(this.versionNo);
		exceptionVersion.setComment(this.comment);
		if(this.changes != null) {
			exceptionVersion.setData(ExceptionDataBean.getFieldDataFromSchemaData(this.changes.getData(), fieldsToHide));
		}
		exceptionVersion.setLastModified(this.modified);
		exceptionVersion.setLastModifiedBy(this.modifiedBy);
		exceptionVersion.setUsername(this.username);
		exceptionVersion.setMajorVersion(this.majorVersion);
		return exceptionVersion;
	}		
}
