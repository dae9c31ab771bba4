/*
 * Stored BSM_stale_notification_tasks entity with a task id key, the task's
 * StaleNotificationContext and its start date; the id is set by the caller, not generated.
 */
package com.g1.dcg.stage.exceptproc.monitor;

import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.api.persistence.NodeEntity;
import com.pb.spectrum.api.persistence.Property;

import java.io.Serializable;
import java.util.Date;

@NodeEntity(name = "BSM_stale_notification_tasks")
public class PersistentStaleNotificationTask implements Serializable {
    @Id
    public String taskId;

    @Property
    public StaleNotificationContext context;
    
    @Property
    public Date startDate;
}
