/*
 * Read-only view of an exception record node that loads metadata, matched conditions and approval
 * state. getExceptionRecord turns this into an ExceptionRecord carrying only metadata and the id.
 */
package com.g1.dcg.stage.exceptproc.service.repo;

import com.g1.dcg.stage.exceptproc.ConditionMetadata;
import com.g1.dcg.stage.exceptproc.ExceptionMetadata;
import com.g1.dcg.stage.exceptproc.service.ExceptionRecord;
import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.api.persistence.NodeEntity;
import com.pb.spectrum.api.persistence.Property;
import com.pb.spectrum.api.persistence.Relationship;

import java.util.List;

@NodeEntity(name= "BSM_exception_record", readOnly = true)
public class ExceptionNoDataView {

    @Id public String exceptionId;

    @Relationship(lifecycle = Relationship.Lifecycle.EMBEDDED) public List<ConditionMetadata> conditions;
    @Property public String jobId;
    @Property public String dataflowName;
    @Property public String username;
    @Property public long timestamp;
    @Property public String stageLabel;
    @Property public String status;
    @Property public boolean isApproved;
    @Property public String recordtype;
    @Property public String groupColumn;
    @Property public boolean isGroupNonException;

    /**
     * Embedded record data, which getExceptionRecord does not copy.
     */
    @Relationship(lifecycle = Relationship.Lifecycle.EMBEDDED) private ExceptionDataBean data;

    /**
     * Copies each mapped property into a new ExceptionMetadata and attaches it with the exception
     * id. Iterating conditions requires that list to be non-null, otherwise the loop throws
     * NullPointerException.
     */
    public ExceptionRecord getExceptionRecord() {
        ExceptionMetadata exceptionMetadata = new ExceptionMetadata();
        exceptionMetadata.setStatus(this.status);
        exceptionMetadata.setJobId(this.jobId);
        exceptionMetadata.setDataflowName(this.dataflowName);
        exceptionMetadata.setUsername(this.username);
        exceptionMetadata.setStageLabel(this.stageLabel);
        exceptionMetadata.setGroupColumn(this.groupColumn);
        exceptionMetadata.setApproved(this.isApproved);
        exceptionMetadata.setRecordtype(this.recordtype);
        for (ConditionMetadata conditionMetadata : this.conditions) {
            exceptionMetadata.addMatchedCondition(conditionMetadata);
        }

        ExceptionRecord exceptionRecord = new ExceptionRecord();
        exceptionRecord.setMetadata(exceptionMetadata);
        exceptionRecord.setId(this.exceptionId);
        return exceptionRecord;
    }
}
