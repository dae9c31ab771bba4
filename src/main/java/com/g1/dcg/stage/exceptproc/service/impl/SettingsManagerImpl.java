/*
 * Reads and writes four named settings through the persistence manager, storing each value as a
 * string with a data type tag and converting it back on read. When nothing is stored, the three
 * flags default to true and the month count to 6. updateSettings stores each supplied non-null
 * setting and then returns a fresh read. It also emits audit events when the auditing flag is
 * switched off or on, timed so that audit(), which checks the stored flag, still records them.
 */
package com.g1.dcg.stage.exceptproc.service.impl;

import com.g1.dcg.stage.exceptproc.service.Setting;
import com.g1.dcg.stage.exceptproc.service.SettingsManager;
import com.g1.dcg.stage.exceptproc.service.repo.PersistentSetting;
import com.g1.dcg.stage.exceptproc.service.repo.SettingsPersistenceManager;
import com.pb.spectrum.api.audit.log.AuditLogger;
import com.pb.spectrum.api.audit.log.LogEvent;

import java.util.ArrayList;
import java.util.List;

public class SettingsManagerImpl implements SettingsManager {

    /**
     * Module name and event type under which every audit event from this class is logged.
     */
    private static final String AUDIT_MODULE_NAME = "Business Steward";
    private static final String AUDIT_TYPE = "Audit";

    private SettingsPersistenceManager settingsPersistenceManager;
    /**
     * While this is null, audit() logs nothing.
     */
    AuditLogger auditLogger;

    public void setSettingsPersistenceManager(SettingsPersistenceManager settingsPersistenceManager) {
        this.settingsPersistenceManager = settingsPersistenceManager;
    }
    
        public void setAuditLogger(AuditLogger auditLogger) {
        this.auditLogger = auditLogger;
    }

    @Override
    public List<Setting> getSettings() {
        List<Setting> settings = new ArrayList<>();

        settings.add(getOrCreateDefaultSetting(
                settingsPersistenceManager.getSetting("doAuditing"),
                "doAuditing"));
        settings.add(getOrCreateDefaultSetting(
                settingsPersistenceManager.getSetting("doReporting"),
                "doReporting"));
        settings.add(getOrCreateDefaultSetting(
                settingsPersistenceManager.getSetting("doTrackingProgress"),
                "doTrackingProgress"));
        settings.add(getOrCreateDefaultSetting(
                settingsPersistenceManager.getSetting("keepDQPerformanceMonths"),
                "keepDQPerformanceMonths"));

        return settings;
    }

    @Override
    public List<Setting> updateSettings(List<Setting> settings) {
        // Set when auditing goes from off to on, so the On event is logged only after the new
        // value is stored and audit() finds auditing enabled.
        Boolean logAuditSwitchedOn = false;
        LogEvent logEvent;
        for (Setting setting : settings) {
            // Settings with a null value are skipped entirely: they are neither stored nor
            // audited.
            if (setting.value != null) {
                if ("doAuditing".equals(setting.key)) {
                    Boolean oldIsAuditing = getDoAuditing();
                    Boolean newIsAuditing = (Boolean) setting.value;
                    if (newIsAuditing != oldIsAuditing) {
                        // The Off event is logged before the new value is stored, while audit()
                        // still reads auditing as enabled; logging it afterwards would suppress
                        // it.
                        if (newIsAuditing == false) {
                            logEvent = new LogEvent(null, AUDIT_TYPE, "Update");
                            logEvent.additionalData("BSM Auditing", "Off");
                            audit(logEvent);
                        } else {
                            logAuditSwitchedOn = true;
                        }
                    }
                }
                // Every non-null setting is stored, including unknown keys, which a newly created
                // PersistentSetting leaves with no type or value.
                PersistentSetting persistentSetting = settingsPersistenceManager.getSetting(setting.key);
                persistentSetting = updateOrCreateSetting(persistentSetting, setting.key, setting.value);
                settingsPersistenceManager.persist(persistentSetting);
                if (logAuditSwitchedOn) {
                    logEvent = new LogEvent(null, AUDIT_TYPE, "Update");
                    logEvent.additionalData("BSM Auditing", "On");
                    audit(logEvent);
                    logAuditSwitchedOn = false;
                }
            }
        }

        // Re-reads from storage so the caller gets the stored, converted values with defaults.
        return getSettings();
    }

    /**
     * Known keys get a boolean or integer type tag and a String.valueOf value; any other key's
     * setting is returned unchanged.
     */
    private PersistentSetting updateOrCreateSetting(PersistentSetting setting, String key, Object value) {
        if (setting == null) {
            setting = new PersistentSetting(key, null, null);
        }

        switch (key) {
            case "doAuditing":
            case "doReporting":
            case "doTrackingProgress":
                setting.dataType = "boolean";
                setting.value = String.valueOf(value);
                break;
            case "keepDQPerformanceMonths":
                setting.dataType = "integer";
                setting.value = String.valueOf(value);
                break;
            default:
                // Unhandled
                break;
        }

        return setting;
    }

    private Setting getOrCreateDefaultSetting(PersistentSetting persistentSetting, String key) {
        Object value = persistentSetting != null ? persistentSetting.value : null;
        String dataType = persistentSetting != null ? persistentSetting.dataType : null;
        switch (key) {
            case "doAuditing":
            case "doReporting":
            case "doTrackingProgress":
                dataType = "boolean";
                // A stored string other than "true" in any case reads as false, and a missing
                // setting reads as true; a non-numeric month string makes parseInt throw
                // NumberFormatException.
                value = value != null ? Boolean.parseBoolean((String) value) : true;
                break;
            case "keepDQPerformanceMonths":
                dataType = "integer";
                value = value != null ? Integer.parseInt((String) value) : 6;
                break;
            default:
                // Unhandled
                break;
        }

        return new Setting(key, value, dataType);
    }

    @Override
    public boolean getDoAuditing() {
        PersistentSetting setting = settingsPersistenceManager.getSetting("doAuditing");

        // A missing setting means auditing is on, the same default getSettings reports.
        return setting != null ? Boolean.parseBoolean(setting.value) : true;
    }

    @Override
    public boolean getDoReporting() {
        PersistentSetting setting = settingsPersistenceManager.getSetting("doReporting");

        return setting != null ? Boolean.parseBoolean(setting.value) : true;
    }

    @Override
    public boolean getDoTrackingProgress() {
        PersistentSetting setting = settingsPersistenceManager.getSetting("doTrackingProgress");

        return setting != null ? Boolean.parseBoolean(setting.value) : true;
    }

    @Override
    public int getKeepDQPerformanceMonths() {
        PersistentSetting setting = settingsPersistenceManager.getSetting("keepDQPerformanceMonths");

        // Six months is used when nothing is stored.
        return setting != null ? Integer.parseInt(setting.value) : 6;
    }
    
    @Override
    public void audit(LogEvent logEvent) {
        // Logs only when a logger is set and the stored auditing flag is on; the non-short-circuit
        // & reads the flag from storage even when the logger is null.
        if (this.auditLogger != null & getDoAuditing())
            this.auditLogger.log(AUDIT_MODULE_NAME, AuditLogger.Level.INFO, logEvent);
    }

}
