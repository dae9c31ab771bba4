package standin;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.pb.spectrum.api.audit.log.AuditLogger;
import com.pb.spectrum.api.audit.log.LogEvent;

/**
 * Stand-in for the host platform's audit log: writes each event to the log.
 */
public class AuditLog implements AuditLogger {
    private static final Log log = LogFactory.getLog(AuditLog.class);

    @Override
    public void log(String moduleName, Level level, LogEvent event) {
        log.info("[" + moduleName + "] " + level + " " + event);
    }
}
