package com.g1.dcg.stage.exceptproc.service;

/**
 * What the portal shows of one field of a stage's records: name, data type, whether it is
 * read-only, its lookup and its column position (null when no order is stored).
 */
public class FieldMetadata {

    public String name;
    public String dataType;
    public boolean readOnly;
    public String lookupName;
    /**
     * Boxed, so null can mean no stored order. readOnly and lookupName keep their defaults until
     * set.
     */
    public Integer columnIndex;

    public FieldMetadata(String name, String dataType) {
        this.name = name;
        this.dataType = dataType;
    }
}
