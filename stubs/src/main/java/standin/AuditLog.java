// Stand-in for the host platform; the class comment says what it replaces.
package standin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.pb.spectrum.api.audit.log.AuditLogger;
import com.pb.spectrum.api.audit.log.LogEvent;

/**
 * Stand-in for the host platform's audit log: writes each event to the log and keeps it in its
 * trail.
 */
public class AuditLog implements AuditLogger {
    private static final Log log = LogFactory.getLog(AuditLog.class);

    /** The events written so far, one line each: module, level, event. */
    public final List<String> trail = new CopyOnWriteArrayList<>();

    @Override
    public void log(String moduleName, Level level, LogEvent event) {
        String line = "[" + moduleName + "] " + level + " " + event;
        log.info(line);
        trail.add(line);
    }
}
