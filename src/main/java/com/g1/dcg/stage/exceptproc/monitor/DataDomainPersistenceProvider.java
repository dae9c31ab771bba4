/*
 * Remote-callable lookup of a data domain by name. Per its annotation, it is served by the named
 * bean on configuration nodes, point-to-point and synchronously. DataDomainPersistenceManager
 * implements it.
 */
package com.g1.dcg.stage.exceptproc.monitor;

import com.pb.spectrum.api.remoting.MessageType;
import com.pb.spectrum.api.remoting.NodeFilter;
import com.pb.spectrum.api.remoting.RemoteManager;

/**
 * The data domain store provider, remotable over Spectrum
 *
 */
@RemoteManager(beanName="ExceptionWorkflow_dataDomainPersistenceManager",nodeType= NodeFilter.Configuration, destinationType=MessageType.PointToPoint, async=false)
public interface DataDomainPersistenceProvider {
     PersistentDataDomain getDataDomain(String name);
}
