/*
 * Gives static access to a product service manager and a data map factory held by one registered
 * instance. The constructor stores itself as the shared instance, and its setters must be called
 * before createDataMap or invokeService is used; otherwise those methods throw
 * ServiceInvokerException. Creating a second instance replaces the first after logging a warning.
 */
package com.g1.dcg.stage.exceptproc.service;

import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.DataMapFactory;
import com.pb.spectrum.api.product.service.ProductServiceException;
import com.pb.spectrum.api.product.service.ProductServiceManager;
import com.pb.spectrum.api.product.service.ProductServiceResponse;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utility class for invoking services from other modules
 */
public class ServiceInvokerManager
{
	private ProductServiceManager productServiceManager = null;
	private DataMapFactory	dataMapFactory = null;
	/**
	 * Last constructed instance; both static methods read it.
	 */
	private static ServiceInvokerManager instance = null;
	private static final Log log = LogFactory.getLog(ServiceInvokerManager.class);
	
	public ServiceInvokerManager() {
		if (instance != null) {
			log.warn("ServiceInvokerManager is being reinitialized.");
		}
		ServiceInvokerManager.instance = this;
	}
	
	public void setProductServiceManager(ProductServiceManager mgr) {
		this.productServiceManager = mgr;
	}
	
	public void setDataMapFactory(DataMapFactory dataMapFactory) {
		this.dataMapFactory = dataMapFactory;
	}
	
	public static DataMap createDataMap()
		throws ServiceInvokerException
	{
		if (ServiceInvokerManager.instance == null)
			throw new ServiceInvokerException("ServiceInvokerManager not initialized.");
		
		if (ServiceInvokerManager.instance.dataMapFactory == null)
			throw new ServiceInvokerException("ServiceInvokerManager has null DataMapFactory.");
			
		return ServiceInvokerManager.instance.dataMapFactory.create();
	}
	
	public static List<DataMap> invokeService(String serviceName, List<DataMap> dataMaps)
		throws ServiceInvokerException
	{
		if (ServiceInvokerManager.instance == null)
			throw new ServiceInvokerException("ServiceInvokerManager not initialized.");
		
		if (ServiceInvokerManager.instance.productServiceManager == null)
			throw new ServiceInvokerException("ServiceInvokerManager has null ServiceGateway.");
		
		try {
			ProductServiceResponse serviceResponse = ServiceInvokerManager.instance.productServiceManager.invokeService(serviceName, dataMaps);
			String error = serviceResponse.getError();
			// A non-null error in the response becomes an exception that names the service, so
			// callers only receive data maps from successful calls.
			if (error != null) {
				throw new ServiceInvokerException("Call to service (" + serviceName + ") returned error: " + error);
			}
			return serviceResponse.getDataMaps();
		}
		catch (ProductServiceException e) {
			// Service failures are rethrown as ServiceInvokerException with the original as the
			// cause, so callers handle a single exception type.
			throw new ServiceInvokerException(e.getMessage(), e);
		}
	}
}
