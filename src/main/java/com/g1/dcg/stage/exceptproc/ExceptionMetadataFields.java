/*
 * String keys for exception metadata entries. The sixteen camel-case keys from status to
 * copiedFromId repeat, one for one, the field names of ExceptionMetadata, so renaming a bean field
 * means changing its key here too.
 */
package com.g1.dcg.stage.exceptproc;

/**
 * These are keys that are written to the exception metadata map.  Only those needed by DS should be placed here.
 * Fields needed by the DCM should go ExceptionMetadataMap.
 */
public class ExceptionMetadataFields {
    public static final String STATUS                         = "status";
    public static final String RECORD_TYPE                    = "recordtype";
    public static final String COMMENT                        = "comment";
    public static final String JOB_ID                         = "jobId";
    public static final String DATAFLOW_NAME                  = "dataflowName";
    public static final String USERNAME                       = "username";
    public static final String TIMESTAMP                      = "timestamp";
    public static final String STAGE_LABEL                    = "stageLabel";
    public static final String GROUP_COLUMN                   = "groupColumn";
    public static final String IS_APPROVED                    = "isApproved";
    public static final String MATCHED_CONDITIONS             = "matchedConditions";
    public static final String LAST_MODIFIED_BY               = "lastModifiedBy";
    public static final String LAST_MODIFIED                  = "lastModified";
    public static final String DATA_TYPES                     = "dataTypes";
    public static final String REVALIDATE_ACTION              = "revalidateAction";
    public static final String COPIED_FROM_ID                 = "copiedFromId";
    /**
     * Matches the name of the derived check ExceptionMetadata.isGroupNonException rather than a
     * stored field.
     */
    public static final String IS_GROUP_NON_EXCEPTION         = "isGroupNonException";
    /**
     * domain and metric use the same lower-case names as the condition elements in ConditionXML.
     */
    public static final String DOMAIN 						  = "domain";
    public static final String METRIC   					  = "metric";

    /**
     * The metadata: prefix keeps these apart from the plain keys above, even where the rest of the
     * key, as with jobId and timestamp, is the same.
     */
    public static final String METADATA_JOB_ID                = "metadata:jobId";
    public static final String METADATA_TIMESTAMP             = "metadata:timestamp";
    public static final String METADATA_EXCEPTION_ID          = "metadata:exceptionId";

    /**
     * Keys under an Exception. prefix; the last-modified time has a string form and a milliseconds
     * form under separate keys.
     */
    public static final String EXCEPTION_COMMENT              = "Exception.Comment";
    public static final String EXCEPTION_LAST_MODIFIED_BY     = "Exception.LastModifiedBy";
    public static final String EXCEPTION_LAST_MODIFIED_STRING = "Exception.LastModifiedString";
    public static final String EXCEPTION_LAST_MODIFIED_MILLISECONDS = "Exception.LastModifiedMilliseconds";
}
