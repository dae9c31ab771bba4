package com.g1.dcg.stage.exceptproc.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{}condition" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "conditionCollection", propOrder = {
"condition"
})
public class ConditionCollection {

    // Marked required, but it can still be null until the list is first read, because getCondition
    // creates it on demand.
    @XmlElement(required = true)
    protected List<Condition> condition;

    /**
     * Gets the value of the condition property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the condition property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getCondition().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Condition }
     * 
     * 
     */
    public List<Condition> getCondition() {
        // Lazy creation means getCondition never returns null, even when the list was never set or
        // no condition elements were unmarshalled.
        if (condition == null) {
            condition = new ArrayList<Condition>();
        }
        return this.condition;
    }

    /**
     * <p>Java class anonymous complex type for anonymous complex type.
     * 
     * <p>The following schema fragment specifies the expected content contained within this class.
     * 
     * <pre>
     * &lt;complexType>
     *   &lt;complexContent>
     *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
     *       &lt;sequence>
     *         &lt;element ref="{}name"/>
     *         &lt;element ref="{}metric"/>
     *         &lt;element ref="{}domain"/>
     *         &lt;element ref="{}script"/>
     *         &lt;element ref="{}viewData"/>
     *         &lt;element ref="{}assignTo"/>
     *         &lt;element ref="{}notification"/>
     *         &lt;element ref="{}staleNotifications"/>
     *         &lt;element ref="{}isSavedCondition"/>
     *       &lt;/sequence>
     *     &lt;/restriction>
     *   &lt;/complexContent>
     * &lt;/complexType>
     * </pre>
     * 
     * 
     */
	@XmlRootElement(name = "condition")
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = {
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
    public static class Condition  implements ConditionDef {

		// Schema-bound form of a condition. It has the same fields and element order as
		// ConditionXML, and both implement ConditionDef, so code can accept either one.
		@XmlElement(required = true)
	    protected String name;
		// Metric, domain, assignTo, notification and staleNotifications are optional and may be
		// null after unmarshalling.
		protected String metric;
		protected String domain;
		@XmlElement(required = true)
	    protected String script;
		@XmlElement(required = true)
	    protected String viewData;
	    protected String assignTo;
	    protected ConditionNotificationXML notification;
	    protected StaleNotificationCollection staleNotifications;
	    // A primitive, so when the element is missing it reads as false, never null.
	    protected boolean isSavedCondition;

	    /**
	     * Gets the value of the name property.
	     * 
	     * @return
	     *     possible object is
	     *     {@link String }
	     *     
	     */
	    public String getName() {
	        return name;
	    }

	    /**
	     * Sets the value of the name property.
	     * 
	     * @param value
	     *     allowed object is
	     *     {@link String }
	     *     
	     */
	    public void setName(String value) {
	        this.name = value;
	    }

	    /**
	     * Gets the value of the metric property.
	     * 
	     * @return
	     *     possible object is
	     *     {@link String }
	     *     
	     */
	    public String getMetric() {
	        return metric;
	    }

	    /**
	     * Sets the value of the metric property.
	     * 
	     * @param value
	     *     allowed object is
	     *     {@link String }
	     *     
	     */
	    public void setMetric(String value) {
	        this.metric = value;
	    }

	    /**
	     * Gets the value of the domain property.
	     * 
	     * @return
	     *     possible object is
	     *     {@link String }
	     *     
	     */
	    public String getDomain() {
	        return domain;
	    }

	    /**
	     * Sets the value of the domain property.
	     * 
	     * @param value
	     *     allowed object is
	     *     {@link String }
	     *     
	     */
	    public void setDomain(String value) {
	        this.domain = value;
	    }

	    /**
	     * Gets the value of the script property.
	     * 
	     * @return
	     *     possible object is
	     *     {@link String }
	     *     
	     */
	    public String getScript() {
	        return script;
	    }

	    /**
	     * Sets the value of the script property.
	     * 
	     * @param value
	     *     allowed object is
	     *     {@link String }
	     *     
	     */
	    public void setScript(String value) {
	        this.script = value;
	    }

	    /**
	     * Gets the value of the viewData property.
	     * 
	     * @return
	     *     possible object is
	     *     {@link String }
	     *     
	     */
	    public String getViewData() {
	        return viewData;
	    }

	    /**
	     * Sets the value of the viewData property.
	     * 
	     * @param value
	     *     allowed object is
	     *     {@link String }
	     *     
	     */
	    public void setViewData(String value) {
	        this.viewData = value;
	    }

	    /**
	     * Gets the value of the assignTo property.
	     * 
	     * @return
	     *     possible object is
	     *     {@link String }
	     *     
	     */
	    public String getAssignTo() {
	        return assignTo;
	    }

	    /**
	     * Sets the value of the assignTo property.
	     * 
	     * @param value
	     *     allowed object is
	     *     {@link String }
	     *     
	     */
	    public void setAssignTo(String value) {
	        this.assignTo = value;
	    }

	    /**
	     * Gets the value of the notification property.
	     * 
	     * @return
	     *     possible object is
	     *     {@link ConditionNotificationXML }
	     *     
	     */
	    public ConditionNotificationXML getNotification() {
	        return notification;
	    }

	    /**
	     * Sets the value of the notification property.
	     * 
	     * @param value
	     *     allowed object is
	     *     {@link ConditionNotificationXML }
	     *     
	     */
	    public void setNotification(ConditionNotificationXML value) {
	        this.notification = value;
	    }

	    public StaleNotificationCollection getStaleNotifications() {
	        return staleNotifications;
	    }

	    public void setStaleNotifications(StaleNotificationCollection value) {
	        this.staleNotifications = value;
	    }

	    public boolean getIsSavedCondition() {
	        return isSavedCondition;
	    }

	    public void setIsSavedCondition(boolean value) {
	        this.isSavedCondition = value;
	    }

        
    }


}
