package com.g1.dcg.stage.exceptproc.jaxb;

import java.io.Serializable;

/**
 * Common contract for the two condition bindings, ConditionCollection.Condition and ConditionXML.
 * It extends Serializable, so every implementation and the types of its fields must also be
 * serializable.
 */
public interface ConditionDef extends Serializable {

    /**
     * Gets the value of the name property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public abstract String getName();

    /**
     * Sets the value of the name property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public abstract void setName(String value);

    /**
     * Gets the value of the metric property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public abstract String getMetric();

    /**
     * Sets the value of the metric property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public abstract void setMetric(String value);

    /**
     * Gets the value of the domain property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public abstract String getDomain();

    /**
     * Sets the value of the domain property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public abstract void setDomain(String value);

    /**
     * Gets the value of the script property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public abstract String getScript();

    /**
     * Sets the value of the script property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public abstract void setScript(String value);

    /**
     * Gets the value of the viewData property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public abstract String getViewData();

    /**
     * Sets the value of the viewData property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public abstract void setViewData(String value);

    /**
     * Gets the value of the assignTo property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public abstract String getAssignTo();

    /**
     * Sets the value of the assignTo property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public abstract void setAssignTo(String value);

    /**
     * Gets the value of the notification property.
     * 
     * @return
     *     possible object is
     *     {@link ConditionNotificationXML }
     *     
     */
    public abstract ConditionNotificationXML getNotification();

    /**
     * Sets the value of the notification property.
     * 
     * @param value
     *     allowed object is
     *     {@link ConditionNotificationXML }
     *     
     */
    public abstract void setNotification(ConditionNotificationXML value);

    /**
     * These stale-notification and saved-flag accessors are required of every implementation.
     * Adding an accessor here means adding it to both condition classes.
     */
    public abstract StaleNotificationCollection getStaleNotifications();

    public abstract void setStaleNotifications(StaleNotificationCollection value);

    /**
     * Uses the get prefix for a boolean, which matches the isSavedCondition field in both
     * implementations.
     */
    public abstract boolean getIsSavedCondition();

    public abstract void setIsSavedCondition(boolean value);

}
