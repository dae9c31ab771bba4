/*
 * Remote-callable lookup of a stored condition's XML by name. Per its annotation, it is served by
 * the named bean on configuration nodes, point-to-point and synchronously.
 * ConditionPersistenceManager implements it.
 */
package com.g1.dcg.stage.exceptproc.monitor;

import com.g1.dcg.stage.exceptproc.jaxb.ConditionXML;
import com.pb.spectrum.api.remoting.MessageType;
import com.pb.spectrum.api.remoting.NodeFilter;
import com.pb.spectrum.api.remoting.RemoteManager;

/**
 * The condition store provider, remotable over Spectrum
 *
 */
@RemoteManager(beanName="ExceptionWorkflow_conditionPersistenceManager",nodeType= NodeFilter.Configuration, destinationType=MessageType.PointToPoint, async=false)
public interface ConditionPersistenceProvider {
     ConditionXML getCondition(String name);
}
