// Stand-in for the host platform; the class comment says what it replaces.
package com.pb.spectrum.api.notifications;

/**
 * Stand-in for the host platform's notification service: sends a message to its destinations.
 */
public interface NotificationDispatcher {
    void send(NotificationMessage message) throws NotificationDispatcherException;
}
