/*
 * Turns a stream of records into exception output. An implementation is first given job, dataflow,
 * user and stage identifiers, plus its security, locking, notification and persistence
 * collaborators, through the setters. Then captureExceptions reads the input port, writes each
 * record to the success or exception port, and returns the counts it collected.
 */
package com.g1.dcg.stage.exceptproc.monitor;

import com.g1.dcg.stage.InputPort;
import com.g1.dcg.stage.OutputPort;
import com.g1.dcg.stage.StageException;
import com.g1.dcg.stage.exceptproc.service.ExceptionManagerException;
import com.g1.dcg.stage.exceptproc.service.ExceptionProvider;
import com.g1.dcg.stage.exceptproc.service.ExceptionSecurity;
import com.pb.spectrum.api.notifications.NotificationDispatcher;
import com.pb.spectrum.api.persistence.lock.LockFactory;
import com.pb.spectrum.api.security.ProductSecurityManager;

public interface GroupingStrategy {
    /**
     * Type codes for exception metadata; interface fields are implicitly static and final.
     * MultipleGroupingStrategy tags rows that raise an exception with TYPE_GROUP_EXCEPTION and
     * builds group metadata with TYPE_GROUP_NON_EXCEPTION.
     */
    public static int TYPE_EXCEPTION = 1;
    public static int TYPE_GROUP_EXCEPTION = 2;
    public static int TYPE_GROUP_NON_EXCEPTION = 3;

    void setJobId(String value);
    void setDataflowName(String value);
    void setUsername(String value);
    void setStageLabel(String value);
    void setRevalidateAction(RevalidateAction revalidateAction);
    public void setLockFactory(LockFactory lockFactory);
    public void setExceptionSecurity(ExceptionSecurity exceptionSecurity);
    public void setProductSecurityManager(ProductSecurityManager productSecurityManager);
    /**
     * Evaluates each record against the monitor's conditions; when sendNotifications is false,
     * triggered conditions raise no notification.
     */
    public ExceptionMonitorResults captureExceptions(InputPort inputPort, OutputPort successPort, OutputPort exceptionPort, ExceptionMonitor exceptionMonitor, ExceptionMonitorSettings exceptionMonitorSettings, boolean sendNotifications, ExceptionProvider exceptionProvider) throws StageException, ExceptionManagerException;
    void setNotificationDispatcher(NotificationDispatcher notificationDispatcher);
    void setDataDomainPersistenceManager(DataDomainPersistenceProvider dataDomainPersistenceManager);
    void setQualityMetricPersistenceProvider(QualityMetricPersistenceProvider qualityMetricPersistenceProvider);
}
