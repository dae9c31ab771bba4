// Stand-in for the host platform; the class comment says what it replaces.
package com.pb.spectrum.api.scheduling;

import java.io.Serializable;

/**
 * Stand-in for the host platform's scheduler: what a schedule runs.
 */
public interface ScheduleCallback {
    void callback(Serializable context);
}
