// Stand-in for the host platform; the class comment says what it replaces.
package standin;

import java.io.Serializable;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.DisposableBean;

import com.pb.spectrum.api.scheduling.ProductScheduleManager;
import com.pb.spectrum.api.scheduling.ScheduleCallback;
import com.pb.spectrum.api.scheduling.ScheduleCondition;
import com.pb.spectrum.api.scheduling.ScheduleException;

/**
 * Stand-in for the host platform's scheduler: runs callbacks, module beans found by their bean id,
 * first at the start date and then every interval seconds, repeatCount more times (0 runs once).
 */
public class Scheduler implements ProductScheduleManager, DisposableBean {
    private static final Log log = LogFactory.getLog(Scheduler.class);

    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(2);
    private final Map<String, Future<?>> schedules = new ConcurrentHashMap<>();
    private BeanFactory callbacks;

    /** Where the callbacks are found: the module's beans. */
    public void setCallbacks(BeanFactory callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public ScheduleCallback getScheduleCallback(String callbackName) throws ScheduleException {
        if (callbacks == null || !callbacks.containsBean(callbackName)) {
            throw new ScheduleException("No schedule callback named " + callbackName);
        }
        return callbacks.getBean(callbackName, ScheduleCallback.class);
    }

    @Override
    public String scheduleCallback(String callbackName, ScheduleCondition when, Serializable context)
            throws ScheduleException {
        ScheduleCallback callback = getScheduleCallback(callbackName);
        String id = UUID.randomUUID().toString();
        long delay = Math.max(0, when.getStartDate().getTime() - System.currentTimeMillis());
        AtomicInteger left = new AtomicInteger(when.getRepeatCount() + 1);
        Runnable firing = () -> {
            if (left.getAndDecrement() <= 0) {
                deleteScheduledCallback(id);
                return;
            }
            try {
                callback.callback(context);
            } catch (RuntimeException e) {
                log.warn("Schedule " + id + " failed", e);
            }
        };
        schedules.put(id, when.getRepeatCount() == 0
                ? executor.schedule(firing, delay, TimeUnit.MILLISECONDS)
                : executor.scheduleAtFixedRate(firing, delay, when.getInterval() * 1000L, TimeUnit.MILLISECONDS));
        return id;
    }

    @Override
    public void deleteScheduledCallback(String scheduleId) {
        Future<?> schedule = schedules.remove(scheduleId);
        if (schedule != null) {
            schedule.cancel(false);
        }
    }

    @Override
    public void destroy() {
        executor.shutdownNow();
    }
}
