package com.g1.dcg.stage.exceptproc.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * The notification element of a condition: recipients, subject and message templates, host and
 * port for the editor link and the schedule of the stale-record reminder (intervals in seconds),
 * as a stale notification has them, plus the hit threshold and the texts of the reminder.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ConditionNotificationXML", propOrder = {
    "threshold",
    "staleSubject",
    "staleMessage"
})
public class ConditionNotificationXML extends StaleNotificationXML {

    // JAXB writes these three elements after the inherited ones. An absent threshold element
    // leaves 0, the int default.
    protected int threshold;
    // Reminder texts; each stays null when its element is absent.
    protected String staleSubject;
    protected String staleMessage;

    public ConditionNotificationXML() {
    }

    public int getThreshold() {
        return threshold;
    }

    public void setThreshold(int threshold) {
        this.threshold = threshold;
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
