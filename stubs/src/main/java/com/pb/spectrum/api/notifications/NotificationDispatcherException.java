// Stand-in for the host platform; the class comment says what it replaces.
package com.pb.spectrum.api.notifications;

/**
 * Stand-in for the host platform's notification service: a message that could not be sent.
 */
public class NotificationDispatcherException extends Exception {
    private static final long serialVersionUID = 1L;

    public NotificationDispatcherException(String message) {
        super(message);
    }
}
