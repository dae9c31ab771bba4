/*
 * Holds one monitoring condition: its name, domain, metric, script, assignee, an optional
 * notification and a list of stale-notification settings. The ConditionDef constructor calls init,
 * which copies each field across. It builds a ConditionNotification only when the XML has one, and
 * it adds one StaleNotificationContext for each non-null stale entry. updateFromSaved can swap in
 * the stored version of a condition flagged as saved, looked up by name through a
 * ConditionPersistenceProvider; otherwise the condition keeps itself.
 */
package com.g1.dcg.stage.exceptproc.monitor;

import com.g1.dcg.stage.exceptproc.jaxb.ConditionDef;
import com.g1.dcg.stage.exceptproc.jaxb.ConditionNotificationXML;
import com.g1.dcg.stage.exceptproc.jaxb.ConditionXML;
import com.g1.dcg.stage.exceptproc.jaxb.StaleNotificationXML;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The abstracted Condition object
 */
public class Condition implements Serializable {
    
    private String name;
    private String domain;
    private String metric;
    private String script;
	private String assignTo; 
    private ConditionNotification notification;
    /**
     * Created lazily by getStaleNotifications, so this field can be null until the first read or
     * add; always go through the getter.
     */
    private List<StaleNotificationContext> staleNotifications;
    /**
     * When true, updateFromSaved looks this condition up by name in the condition store.
     */
    private boolean isSavedCondition;
    
    /**
     * Leaves every field unset, so the notification is null and the stale list is created on first
     * access; callers fill the rest through the setters.
     */
    public Condition(){
        
    }

    /**
     * conditionXML must be non-null, because its getters are called without a check.
     */
    private void init(ConditionDef conditionXML){
        
        setName(conditionXML.getName());
        setIsSavedConditions(conditionXML.getIsSavedCondition());
        setDomain(conditionXML.getDomain());
        setMetric(conditionXML.getMetric());
        setScript(conditionXML.getScript());
        setAssignTo(conditionXML.getAssignTo());
        
        // With no notification element, notification stays null rather than becoming an empty
        // ConditionNotification, so readers of getNotification must handle null.
        ConditionNotificationXML conditionNotificationXML = conditionXML.getNotification();
        if(conditionNotificationXML != null){
            ConditionNotification conditionNotification = new ConditionNotification();
            
            conditionNotification.setDestinations(conditionNotificationXML.getDestinations());
            conditionNotification.setMessage(conditionNotificationXML.getMessage());
            conditionNotification.setSubject(conditionNotificationXML.getSubject());
            conditionNotification.setThreshold(conditionNotificationXML.getThreshold());
            conditionNotification.setHostName(conditionNotificationXML.getHostName());
            conditionNotification.setPort(conditionNotificationXML.getPort());
            conditionNotification.setStartInterval(conditionNotificationXML.getStartInterval());
            conditionNotification.setInterval(conditionNotificationXML.getInterval());
            conditionNotification.setRepeatCount(conditionNotificationXML.getRepeatCount());
            conditionNotification.setStaleSubject(conditionNotificationXML.getStaleSubject());
            conditionNotification.setStaleMessage(conditionNotificationXML.getStaleMessage());
            
            setNotification(conditionNotification);
        }

        // A missing stale-notifications wrapper leaves the list empty, and null entries inside it
        // are skipped.
        if(conditionXML.getStaleNotifications() != null){
            List<StaleNotificationXML> staleNotificationXMLs = conditionXML.getStaleNotifications().getNotification();
            for(StaleNotificationXML notificationXML : staleNotificationXMLs){
                if(notificationXML != null){
                    StaleNotificationContext notification = new StaleNotificationContext();

                    notification.setStartInterval(notificationXML.getStartInterval());
                    notification.setInterval(notificationXML.getInterval());
                    notification.setRepeatCount(notificationXML.getRepeatCount());
                    notification.setSubject(notificationXML.getSubject());
                    notification.setMessage(notificationXML.getMessage());
                    notification.setDestinations(notificationXML.getDestinations());
                    notification.setHostName(notificationXML.getHostName());
                    notification.setPort(notificationXML.getPort());

                    // Added through the getter so that the list is created on the first add.
                    getStaleNotifications().add(notification);
                }
            }
        }
    }

    public Condition(ConditionDef conditionXML){
        init(conditionXML);
    }

    /**
     * Returns a new Condition built from the stored XML only when the saved flag is set and the
     * store returns a condition with a non-null script. In every other case it returns this. For
     * example, if the flag is true but the store has no entry under the name, the result is this.
     * Any exception thrown during the lookup or the build is printed, and this is returned.
     */
    public Condition updateFromSaved(ConditionPersistenceProvider conditionPersistenceProvider){
        Condition condition = null;

        try {
            if(isSavedCondition) {
                // The lookup key is this condition's current name, so it must match the name the
                // condition was stored under.
                ConditionXML conditionXML = conditionPersistenceProvider.getCondition(this.getName());
                // A stored entry without a script is ignored, and the current definition is kept.
                if(conditionXML != null && conditionXML.getScript() != null)
                    condition = new Condition(conditionXML);
            }
        }catch (Exception doNothing)  {doNothing.printStackTrace();}

        // This object is never modified here, so callers must use the returned instance to pick up
        // the saved definition.
        return condition != null ? condition : this;
    }

    /**
     * Returns the name of the condition
     *
     * @return Name
     */
    public String getName() {
        return name;
    }

    public void setName(String name){
        this.name = name;
    }

    /**
     * Returns the name of the attached data domain
     *
     * @return Domain
     */
    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain){
        this.domain = domain;
    }

    /**
     * Returns the name of the attached metric
     *
     * @return Metric
     */
    public String getMetric() {
        return metric;
    }

    public void setMetric(String metric){
        this.metric = metric;
    }

    /**
     * Returns the conditional monitor script
     *
     * @return Script
     */
    public String getScript() {
        return script;
    }

    public void setScript(String script){
        this.script = script;  
    }
    
	/**
	 * Returns the pre-defined assignee name
	 * 
	 * @return AssignTo
	 */
	public String getAssignTo() {
		return assignTo;
	}

	public void setAssignTo(String assignTo){
		this.assignTo = assignTo;
	}

    /**
     * Returns the notification settings
     *
     * @return ConditionNotification
     */
    public ConditionNotification getNotification() {
        return notification;
    }

    public void setNotification(ConditionNotification notification){
        this.notification = notification;
    }

    /**
     * Returns the stale notification settings
     *
     * @return StaleNotificationContext
     */
    public List<StaleNotificationContext> getStaleNotifications() {
        // Creates the list on first call, so this method never returns null.
        if(staleNotifications == null)
            staleNotifications = new ArrayList<StaleNotificationContext>();

        return staleNotifications;
    }


    public boolean getIsSavedConditions() {
        return isSavedCondition;
    }

    public void setIsSavedConditions(boolean isSavedCondition){
        this.isSavedCondition= isSavedCondition;
    }
}
