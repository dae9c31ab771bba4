// Stand-in for the host platform; the class comment says what it replaces.
package com.pb.spectrum.api.persistence.model;

import java.io.Serializable;
import java.util.Map;

/**
 * Stand-in for the host platform's repository API: a stored value made of a schema (field name to type) and the data.
 */
public class DataBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private Map<String, String> schema;
    private Map<String, Object> data;

    public DataBean(Map<String, String> schema, Map<String, Object> data) {
        this.schema = schema;
        this.data = data;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public Map<String, String> getSchema() {
        return schema;
    }
}
