// Stand-in for the host platform; the class comment says what it replaces.
package com.pb.spectrum.api.scheduling;

/**
 * Stand-in for the host platform's scheduler: a schedule that cannot be made or found.
 */
public class ScheduleException extends Exception {
    private static final long serialVersionUID = 1L;

    public ScheduleException(String message) {
        super(message);
    }
}
