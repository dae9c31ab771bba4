package com.g1.dcg.stage.exceptproc.service;

import java.io.Serializable;

/**
 * One sort key of a query: a field name and its direction. Names starting with "metadata:" or
 * "Exception." name record-level fields; any other name is a data field.
 */
public class SortField implements Serializable {

    private String fieldname;
    private boolean ascending;

    /**
     * For deserialization. The name is then null and the direction is descending, since a boolean
     * defaults to false.
     */
    public SortField() {
    }

    public SortField(String fieldname, boolean ascending) {
        this.fieldname = fieldname;
        this.ascending = ascending;
    }

    public String getFieldname() {
        return fieldname;
    }

    public void setFieldname(String fieldname) {
        this.fieldname = fieldname;
    }

    public boolean isAscending() {
        return ascending;
    }

    public void setAscending(boolean ascending) {
        this.ascending = ascending;
    }
}
