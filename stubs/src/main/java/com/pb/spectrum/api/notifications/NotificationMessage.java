// Stand-in for the host platform; the class comment says what it replaces.
package com.pb.spectrum.api.notifications;

import java.util.List;

/**
 * Stand-in for the host platform's notification service: a message, its destinations and subject.
 */
public class NotificationMessage {
    private List<String> destinations;
    private String subject;
    private String message;

    public List<String> getDestinations() {
        return destinations;
    }

    public void setDestinations(List<String> destinations) {
        this.destinations = destinations;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "to " + destinations + ": " + subject + "\n" + message;
    }
}
