/*
 * Read-only mapping of an exception record node that exposes only its identity, approval flags,
 * comment and the user, dataflow, stage and job it belongs to.
 */
package com.g1.dcg.stage.exceptproc.service.repo;

import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.api.persistence.NodeEntity;
import com.pb.spectrum.api.persistence.Property;

@NodeEntity(name = "BSM_exception_record", readOnly = true)
public class ExceptionApproval {
    @Id public String exceptionId;
    @Property public boolean isApproved;
    @Property public boolean isGroupNonException;
    @Property public String comment;
    @Property public String jobId;
    @Property public String dataflowName;
    @Property public String stageLabel;
    @Property public String username;
}
