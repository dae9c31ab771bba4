package com.g1.dcg.stage.exceptproc.service;

import java.util.Date;
import java.util.Map;

/**
 * One saved version of an exception record: its "major.minor" label, who changed it and when,
 * the comment and owner at that time, and the record data when the data changed (null when only
 * metadata changed). A major version starts a new major number.
 */
public class ExceptionVersion {

    /**
     * Text such as "1.3", not parsed here. Sorted as strings, "10.0" comes before "9.0".
     */
    private String version;
    private String comment;
    private Date lastModified;
    private String lastModifiedBy;
    private String username;
    /**
     * Null for a metadata-only version, which is not the same as an empty data map.
     */
    private Map<String, Object> data;
    /**
     * True for a version such as "2.0" that follows "1.3" by starting a new major number.
     */
    private boolean majorVersion;

    public ExceptionVersion() {
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public Date getLastModified() {
        return lastModified;
    }

    public void setLastModified(Date lastModified) {
        this.lastModified = lastModified;
    }

    public String getLastModifiedBy() {
        return lastModifiedBy;
    }

    public void setLastModifiedBy(String lastModifiedBy) {
        this.lastModifiedBy = lastModifiedBy;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public void setData(Map<String, Object> data) {
        this.data = data;
    }

    public boolean getMajorVersion() {
        return majorVersion;
    }

    public void setMajorVersion(boolean majorVersion) {
        this.majorVersion = majorVersion;
    }
}
