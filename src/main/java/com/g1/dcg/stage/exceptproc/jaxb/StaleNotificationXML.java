package com.g1.dcg.stage.exceptproc.jaxb;

import java.io.Serializable;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * One staleNotification element of a condition: a reminder about records still open, with its
 * schedule (start delay and interval in seconds, repeat count), recipients, subject and message,
 * and host and port for the editor link.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "StaleNotificationXML", propOrder = {
    "startInterval",
    "interval",
    "repeatCount",
    "subject",
    "message",
    "destinations",
    "hostName",
    "port"
})
public class StaleNotificationXML implements Serializable {

    // Seconds. An absent element leaves 0; a repeat count of 0 means a single run.
    protected int startInterval;
    protected int interval;
    protected int repeatCount;
    protected String subject;
    protected String message;
    // User names or e-mail addresses, one destinations element each.
    protected List<String> destinations;
    protected String hostName;
    // Kept as text, so "8080" round-trips unchanged and no number parsing can fail here.
    protected String port;

    public StaleNotificationXML() {
    }

    public int getStartInterval() {
        return startInterval;
    }

    public void setStartInterval(int startInterval) {
        this.startInterval = startInterval;
    }

    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public int getRepeatCount() {
        return repeatCount;
    }

    public void setRepeatCount(int repeatCount) {
        this.repeatCount = repeatCount;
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

    // Returns the list itself, not a copy, so changes through it reach this object.
    public List<String> getDestinations() {
        return destinations;
    }

    // Stores the given list without copying, so the caller's later changes show here.
    public void setDestinations(List<String> destinations) {
        this.destinations = destinations;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }
}
