/*
 * Holds the metadata of one exception record as a serializable JAXB bean with field access: every
 * field is bound as an XML element in the order fixed by propOrder, and plain getters and setters
 * read and write it. The record type string drives the two group checks, and toString renders
 * every field for logging. Matched conditions build up in a list that starts empty and grows
 * through addMatchedCondition or through the live list returned by getMatchedConditions.
 */
package com.g1.dcg.stage.exceptproc;

import com.g1.dcg.stage.exceptproc.monitor.RevalidateAction;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Helper object that stores metadata about an exception that can be leveraged by DS stages and the DCM.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ExceptionMetadata", propOrder = {"status", "recordtype", "comment", "jobId",
		"dataflowName", "username", "timestamp", "stageLabel",
		"groupColumn", "isApproved", "matchedConditions",
		"lastModifiedBy", "lastModified", "dataTypes", "revalidateAction", "copiedFromId"})
@XmlRootElement(name = "ExceptionMetadata")
public class ExceptionMetadata implements Serializable {

    @XmlElement(required = true)
    private String status;

    // Primitive, so it is false until set and is always written out; note the getter is
    // getApproved, not isApproved.
    @XmlElement(required = true)
    private boolean isApproved;

    @XmlElement(required = true)
    private String recordtype;

    @XmlElement(required = true)
    private String comment;

    @XmlElement(required = true)
    private String jobId;

    @XmlElement(required = true)
    private String dataflowName;

    @XmlElement(required = true)
    private String username;

    // Defaults to the creation time in epoch milliseconds, so an instance that is never given a
    // timestamp still carries one; an element present in unmarshalled XML replaces it.
    @XmlElement(required = true)
    private long timestamp = new java.util.Date().getTime();

    @XmlElement(required = true)
    private String stageLabel;

    // Optional; toString prints it as an empty string when null.
    @XmlElement(required = false)
    private String groupColumn;

    @XmlElement(required = false)
    private String lastModifiedBy;

    @XmlElement(required = false)
    private Date lastModified;

    // Written as a wrapper element named after the field holding one condition element per entry;
    // it starts empty so addMatchedCondition never meets a null list.
    @XmlElementWrapper
    @XmlElement(name = "condition")
    private List<ConditionMetadata> matchedConditions = new ArrayList<>();

    // Starts as an empty map, but setDataTypes stores whatever map it is given, including null.
    @XmlElement(required = false)
    private Map<String, String> dataTypes = new HashMap<>();

    @XmlElement(required = false)
    private RevalidateAction revalidateAction;

    @XmlElement(required = false)
    private String copiedFromId;


    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getRecordtype() {
        return recordtype;
    }

    public void setRecordtype(String recordtype) {
        this.recordtype = recordtype;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public String getDataflowName() {
        return dataflowName;
    }

    public void setDataflowName(String dataflowName) {
        this.dataflowName = dataflowName;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getStageLabel() {
        return stageLabel;
    }

    public void setStageLabel(String stageLabel) {
        this.stageLabel = stageLabel;
    }

    public void setGroupColumn(String groupFieldName) {
        this.groupColumn = groupFieldName;
    }

    public String getGroupColumn() {
        return groupColumn;
    }

    // Returns the live list, so a caller that adds to or clears it changes this object directly.
    public List<ConditionMetadata> getMatchedConditions() {
        return matchedConditions;
    }

    public void addMatchedCondition(ConditionMetadata matchedCondition) {
        this.matchedConditions.add(matchedCondition);
    }

    public boolean getApproved() {
        return isApproved;
    }

    public void setApproved(boolean approved) {
        isApproved = approved;
    }

    public String getLastModifiedBy() {
        return lastModifiedBy;
    }

    public void setLastModifiedBy(String lastModifiedBy) {
        this.lastModifiedBy = lastModifiedBy;
    }

    public Date getLastModified() {
        return lastModified;
    }

    public void setLastModified(Date lastModified) {
        this.lastModified = lastModified;
    }

    public Map<String, String> getDataTypes() {
        return dataTypes;
    }

    public void setDataTypes(Map<String, String> dataTypes) {
        this.dataTypes = dataTypes;
    }

    // True when the record type is any one of three exact, case-sensitive values:
    // groupNonException, bestOfBreed or toBeRemoved. Because equals is called on the literals, a
    // null record type gives false rather than throwing.
    public boolean isGroupNonException() {
        return "groupNonException".equals(getRecordtype()) || "bestOfBreed".equals(getRecordtype()) || "toBeRemoved".equals(getRecordtype());
    }

    // Only the exact value groupException matches; null or any other value gives false, and a
    // record can be neither group kind.
    public boolean isGroupException() {
        return "groupException".equals(getRecordtype());
    }

    public RevalidateAction getRevalidateAction() {
        return revalidateAction;
    }

    public void setRevalidateAction(RevalidateAction action) {
        this.revalidateAction = action;
    }

    public String getCopiedFromId() {
        return copiedFromId;
    }

    public void setCopiedFromId(String copiedFromId) {
        this.copiedFromId = copiedFromId;
    }

    @Override
    public String toString() {
        StringBuilder string = new StringBuilder();
        string.append("ExceptionMetadata [status=" + status);
        string.append(", recordtype=" + recordtype);
        string.append(", comment=" + comment);
        string.append(", jobId=" + jobId);
        string.append(", dataflowName=" + dataflowName);
        string.append(", username=" + username);
        string.append(", timestamp=" + timestamp);
        string.append(", stageLabel=" + stageLabel);
        // A null group column or copied-from id prints as an empty string, while other null fields
        // print as the word null.
        string.append(", groupColumn=" + (groupColumn != null ? groupColumn : ""));

        string.append(", isApproved=" + isApproved);
        string.append(", lastModified=" + lastModified);
        string.append(", lastModifiedBy=" + lastModifiedBy);

        // Each condition is rendered through the list's toString, which in turn calls toString on
        // each ConditionMetadata entry.
        string.append(", matchedConditions=(" + matchedConditions + ")]");
        string.append(", revalidateAction=(" + revalidateAction + ")]");
        string.append(", copiedFromId=" + (copiedFromId != null ? copiedFromId : ""));
        return string.toString();
    }

}
