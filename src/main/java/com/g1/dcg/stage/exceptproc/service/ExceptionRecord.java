package com.g1.dcg.stage.exceptproc.service;

import com.g1.dcg.stage.exceptproc.ExceptionMetadata;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * One exception record: its id, its metadata (status, owner, origin, matched conditions, data
 * types) and its field data by field name.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ExceptionRecord", propOrder = {"id", "metadata", "data"})
public class ExceptionRecord implements Serializable {

    private String id;

    private ExceptionMetadata metadata;

    // Starts empty, so getData returns null only after setData(null).
    private Map<String, Object> data = new HashMap<>();

    public ExceptionRecord() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public ExceptionMetadata getMetadata() {
        return metadata;
    }

    public void setMetadata(ExceptionMetadata metadata) {
        this.metadata = metadata;
    }

    /**
     * Returns the live map, so callers can change the record's data through it.
     */
    public Map<String, Object> getData() {
        return data;
    }

    public void setData(Map<String, Object> data) {
        this.data = data;
    }

    /**
     * Overwrites the data with the fields of a record row. The row's "ExceptionMetadata" and
     * "DataTypes" entries are not data and are left out; fields the row does not carry are kept.
     */
    public void updateData(Map<String, Object> row) {
        // A null row throws NullPointerException.
        for (Map.Entry<String, Object> entry : row.entrySet()) {
            // The constant-first equals keeps a null key from throwing; a null key is copied like
            // any other. A null value overwrites the stored value rather than being skipped.
            if (!"ExceptionMetadata".equals(entry.getKey()) && !"DataTypes".equals(entry.getKey())) {
                data.put(entry.getKey(), entry.getValue());
            }
        }
    }
}
