package com.g1.dcg.stage.exceptproc.service;

import com.pb.spectrum.api.audit.log.LogEvent;

import java.util.List;

/**
 * Manages settings for the stage and facilitates sending of audit information to the Audit subsystem.
 */
public interface SettingsManager {

    /**
     * List configuration settings.
     * @return list of configuration settings
     */
    List<Setting> getSettings();

    /**
     * Update configuration settings.
     * @param settings the new settings
     * @return list of settings
     */
    List<Setting> updateSettings(List<Setting> settings);

    /**
     * Whether auditing is enabled. If enabled, any jobs processed will send auditing information to the audit subsystem.
     * @see #audit(LogEvent)
     * @return true if enabled
     */
    boolean getDoAuditing();

    /**
     * Whether reporting is enabled.
     * @return true if enabled
     */
    boolean getDoReporting();

    /**
     * Whether tracking of resolution of DQExceptions for each job is enabled.
     * @return true if enabled
     */
    boolean getDoTrackingProgress();

    /**
     * Number of months to keep statistics on DQ performance for each job.
     * @return the number of months
     */
    int getKeepDQPerformanceMonths();

    /**
     * Send auditing information to the audit subsystem.
     * @param logEvent audit information
     */
    void audit(LogEvent logEvent);
}
