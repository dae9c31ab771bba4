/*
 * Builds and updates exception metadata as a plain HashMap from String to Object, using the
 * capitalized keys declared here; the class has only static helpers and cannot be instantiated.
 * createMetadata seeds a map with a timestamp and an empty condition list, and addMatchedCondition
 * appends one string map per condition to that list.
 */
package com.g1.dcg.stage.exceptproc;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Metadata for exception records.  This is a map used to leverage the machine-readability of DCM.
 */
public class ExceptionMetadataMap {
    public static final String EXCEPTION_METADATA_FIELD = "ExceptionMetadata";
    public static final String EXCEPTION_READ_ONLY_FIELDS = "ReadOnlyFields";
    public static final String EXCEPTION_DATA_TYPES = "DataTypes";

    public static final String RECORD_TYPE       = "RecordType";
    public static final String JOB_ID            = "JobId";
    public static final String DATAFLOW_NAME     = "DataflowName";
    public static final String USER_NAME         = "Username";
    public static final String TIME_STAMP        = "Timestamp";
    public static final String STAGE_LABEL       = "StageLabel";
    public static final String GROUP_COLUMN      = "GroupColumn";
    public static final String REVALIDATE_ACTION = "RevalidateActions";

    public static final String MATCHED_CONDITIONS = "MatchedConditions";
    public static final String CONDITION_NAME     = "Name";
    public static final String CONDITION_METRIC   = "Metric";
    public static final String CONDITION_DOMAIN   = "Domain";
    public static final String CONDITION_ASSIGN_TO = "AssignTo";


    private ExceptionMetadataMap() {
    }

    public static Map<String, Object> createMetadata() {
        Map<String, Object> metadata = new HashMap<String, Object>();
        // Stored as a boxed Long of epoch milliseconds.
        metadata.put(TIME_STAMP, new Date().getTime());
        metadata.put(MATCHED_CONDITIONS, new ArrayList<Map<String, String>>());
        return metadata;
    }

    public static List<Map<String, String>> getConditions(Map<String, Object> metadata) {
        // Unchecked cast: returns null when the key is missing, and throws ClassCastException when
        // the stored value is not a List.
        return (List<Map<String, String>>) metadata.get(MATCHED_CONDITIONS);
    }

    public static void addMatchedCondition(Map<String, Object> metadata, String name, String metric, String domain, String assignTo) {
        Map<String, String> conditionMap = new HashMap<String, String>();
        conditionMap.put(CONDITION_NAME, name);
        conditionMap.put(CONDITION_METRIC, metric);
        conditionMap.put(CONDITION_DOMAIN, domain);
        // A null, empty or whitespace-only assignee is left out entirely, while name, metric and
        // domain are stored even when null.
        if (assignTo != null && !assignTo.trim().isEmpty()) {
            conditionMap.put(CONDITION_ASSIGN_TO, assignTo);
        }

        // Creates the list for maps not built by createMetadata; the cast below needs the stored
        // value to be an ArrayList, so any other List type throws ClassCastException.
        if (!metadata.containsKey(MATCHED_CONDITIONS)) {
            metadata.put(MATCHED_CONDITIONS, new ArrayList<Map<String, String>>());
        }

        ((ArrayList<Map<String, String>>) metadata.get(MATCHED_CONDITIONS)).add(conditionMap);
    }

}
