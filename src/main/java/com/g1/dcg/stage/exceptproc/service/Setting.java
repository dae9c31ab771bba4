/*
 * A settings entry made of a key, an untyped value and a data type name. The constants are the
 * keys for auditing, reporting, progress tracking and DQ performance retention.
 */
package com.g1.dcg.stage.exceptproc.service;

public class Setting {
    public static final String
        SETTING_DO_AUDITING = "doAuditing",
        SETTING_DO_REPORTING = "doReporting",
        SETTING_DO_TRACK_PROGRESS = "doTrackingProgress",
        SETTING_KEEP_DQ_PERFORMANCE_MONTHS = "keepDQPerformanceMonths";

    public String key;
    public Object value;
    public String dataType;

    public Setting() {}

    public Setting(String key, Object value, String dataType) {
        this.key = key;
        this.value = value;
        this.dataType = dataType;
    }
}
