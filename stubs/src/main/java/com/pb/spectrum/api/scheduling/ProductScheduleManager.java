// Stand-in for the host platform; the class comment says what it replaces.
package com.pb.spectrum.api.scheduling;

import java.io.Serializable;

/**
 * Stand-in for the host platform's scheduler: runs named callbacks on a schedule.
 */
public interface ProductScheduleManager {
    ScheduleCallback getScheduleCallback(String callbackName) throws ScheduleException;

    String scheduleCallback(String callbackName, ScheduleCondition when, Serializable context) throws ScheduleException;

    void deleteScheduledCallback(String scheduleId) throws ScheduleException;
}
