// Stand-in for the host platform; the class comment says what it replaces.
package standin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.pb.spectrum.api.notifications.NotificationDispatcher;
import com.pb.spectrum.api.notifications.NotificationMessage;

/**
 * Stand-in for the host platform's notification (mail) service: writes each message, with its
 * destinations and subject, to the log and keeps it in its outbox. No mail server is rebuilt.
 */
public class LogNotifications implements NotificationDispatcher {
    private static final Log log = LogFactory.getLog(LogNotifications.class);

    /** The messages sent so far. */
    public final List<NotificationMessage> outbox = new CopyOnWriteArrayList<>();

    @Override
    public void send(NotificationMessage message) {
        log.info("Notification " + message);
        outbox.add(message);
    }
}
