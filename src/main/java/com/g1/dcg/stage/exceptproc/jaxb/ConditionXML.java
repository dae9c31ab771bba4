/*
 * Maps one condition definition to XML as a JAXB bean with field access, implementing ConditionDef
 * through plain getters and setters. Every field, annotated or not, becomes a child element in the
 * propOrder sequence, and the root element name follows the JAXB default derived from the class
 * name.
 */
package com.g1.dcg.stage.exceptproc.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ConditionXML", propOrder = {
    "name",
    "metric",
    "domain",
    "script",
    "viewData",
    "assignTo",
    "notification",
    "staleNotifications",
    "isSavedCondition"
})
public class ConditionXML implements ConditionDef {

    // name, script and viewData are marked required, which shows up in a generated schema.
    @XmlElement(required = true)
    protected String name;
    // metric, domain and assignTo are optional and read back as null when their elements are
    // absent.
    protected String metric;
    protected String domain;
    @XmlElement(required = true)
    protected String script;
    @XmlElement(required = true)
    protected String viewData;
    protected String assignTo;
    // Nested JAXB types; each stays null when its element is missing.
    protected ConditionNotificationXML notification;
    protected StaleNotificationCollection staleNotifications;
    // Primitive, so a missing element leaves it false.
    protected boolean isSavedCondition;

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String value) {
        this.name = value;
    }

    @Override
    public String getMetric() {
        return metric;
    }

    @Override
    public void setMetric(String value) {
        this.metric = value;
    }

    @Override
    public String getDomain() {
        return domain;
    }

    @Override
    public void setDomain(String value) {
        this.domain = value;
    }

    @Override
    public String getScript() {
        return script;
    }

    @Override
    public void setScript(String value) {
        this.script = value;
    }

    @Override
    public String getViewData() {
        return viewData;
    }

    @Override
    public void setViewData(String value) {
        this.viewData = value;
    }

    @Override
    public String getAssignTo() {
        return assignTo;
    }

    @Override
    public void setAssignTo(String value) {
        this.assignTo = value;
    }

    @Override
    public ConditionNotificationXML getNotification() {
        return notification;
    }

    @Override
    public void setNotification(ConditionNotificationXML value) {
        this.notification = value;
    }

    @Override
    public StaleNotificationCollection getStaleNotifications() {
        return staleNotifications;
    }

    @Override
    public void setStaleNotifications(StaleNotificationCollection value) {
        this.staleNotifications = value;
    }

    @Override
    public boolean getIsSavedCondition() {
        return isSavedCondition;
    }

    @Override
    public void setIsSavedCondition(boolean value) {
        this.isSavedCondition = value;
    }

}
