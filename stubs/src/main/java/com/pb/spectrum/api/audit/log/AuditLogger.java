// Stand-in for the host platform; the class comment says what it replaces.
package com.pb.spectrum.api.audit.log;

/**
 * Stand-in for the host platform's audit log.
 */
public interface AuditLogger {
    void log(String moduleName, Level level, LogEvent event);

    enum Level {
        INFO
    }
}
