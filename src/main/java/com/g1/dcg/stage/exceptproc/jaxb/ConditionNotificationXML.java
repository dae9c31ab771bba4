package com.g1.dcg.stage.exceptproc.jaxb;

import java.io.Serializable;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * The notification element of a condition: recipients, subject and message templates, the hit
 * threshold, host and port for the editor link, and the schedule and texts of the stale-record
 * reminder (intervals in seconds).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ConditionNotificationXML", propOrder = {
    "destinations",
    "subject",
    "message",
    "threshold",
    "hostName",
    "port",
    "startInterval",
    "interval",
    "repeatCount",
    "staleSubject",
    "staleMessage"
})
public class ConditionNotificationXML implements Serializable {

    // User names or e-mail addresses, one destinations element each.
    protected List<String> destinations;
    protected String subject;
    protected String message;
    protected int threshold;
    protected String hostName;
    protected String port;
    protected int startInterval;
    protected int interval;
    protected int repeatCount;
    protected String staleSubject;
    protected String staleMessage;

    public ConditionNotificationXML() {
    }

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

    public int getThreshold() {
        return threshold;
    }

    public void setThreshold(int threshold) {
        this.threshold = threshold;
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

    public String getStaleSubject() {
        return staleSubject;
    }

    public void setStaleSubject(String staleSubject) {
        this.staleSubject = staleSubject;
    }

    public String getStaleMessage() {
        return staleMessage;
    }

    public void setStaleMessage(String staleMessage) {
        this.staleMessage = staleMessage;
    }
}
