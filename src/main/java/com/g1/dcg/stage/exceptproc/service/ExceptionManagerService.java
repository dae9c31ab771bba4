/*
 * Exposes the exception, condition, lookup, data-domain and quality-metric managers as one SOAP
 * web service and JMX resource by forwarding each operation to a delegate. Five setters, hidden
 * from the web service, fill the delegate fields; most public operations then pass their arguments
 * straight through. getAllCounts copies nested counters into wrapper objects, and
 * deleteUserProgressData parses a month count. No state is kept besides the delegates, so each
 * setter must run before any operation that uses its delegate.
 */
package com.g1.dcg.stage.exceptproc.service;

import com.g1.dcg.manager.Manager;
import com.g1.dcg.stage.exceptproc.jaxb.ConditionXML;
import com.g1.dcg.stage.exceptproc.jaxb.Field;
import com.g1.dcg.stage.exceptproc.monitor.DataDomainPersistenceManager;
import com.g1.dcg.stage.exceptproc.monitor.QualityMetricPersistenceManager;
import com.g1.dcg.stage.exceptproc.service.repo.LookupPersistenceManager;
import com.pb.spectrum.api.security.AccountInfo;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;

import org.apache.commons.lang.StringUtils;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedOperationParameter;
import org.springframework.jmx.export.annotation.ManagedOperationParameters;
import org.springframework.jmx.export.annotation.ManagedResource;

/** This class defines and exposes key manager services such as the ExceptionManager and AdministrationManager*/
@WebService(serviceName = "ExceptionManagerService")

@Manager
@ManagedResource(objectName = "com.pb.spectrum.bsm:service=ExceptionManager", description = "Exception Manager")
public class ExceptionManagerService 
{
	/**
	 * Each delegate stays null until its setter runs, and the operations dereference them without
	 * a check.
	 */
	private ExceptionManager exceptMgr;
    private AdministrationManager adminMgr;
    private LookupPersistenceManager lookupMgr;
    private DataDomainPersistenceManager domainMgr;
    private QualityMetricPersistenceManager metricMgr;
    
    
	/**
	 * Excluded from the web service, so it is not published as a SOAP operation; the other four
	 * setters are excluded the same way.
	 */
	@WebMethod(exclude=true)
	public void setLookupPersistenceManager(LookupPersistenceManager lookupMgr) {
		this.lookupMgr = lookupMgr;
	}

	@WebMethod(exclude=true)
	public void setDataDomainPersistenceManager(DataDomainPersistenceManager domainMgr) {
		this.domainMgr = domainMgr;
	}

	@WebMethod(exclude=true)
	public void setQualityMetricPersistenceManager(QualityMetricPersistenceManager metricMgr) {
		this.metricMgr = metricMgr;
	}


    @WebMethod(exclude=true)
    public void setExceptionManager(ExceptionManager em) 
    {
        exceptMgr = em;
    }
    
    
    
    @WebMethod(exclude=true)
    public void setAdministrationManager(AdministrationManager adminMgr) {
    	this.adminMgr = adminMgr;
    }
	
    
	/**
	 * Forwards the batch to ExceptionProvider.addExceptions and returns whatever list the delegate
	 * returns.
	 */
	@WebMethod  
	public List<ExceptionRecord> addExceptions(
			@WebParam(name="exceptions") List<ExceptionRecord> exceptions)
	{
                return exceptMgr.addExceptions(exceptions);
	}
	
	/**
	 * Shares its JMX description with listAllExceptionsAllFields; the two differ only in the
	 * withTemplate flag, here true, which the ExceptionManager contract ties to template expansion
	 * of the fields.
	 */
	@ManagedOperation(description = "List All Exceptions")
	@ManagedOperationParameters( {
			@ManagedOperationParameter(name = "startsWith", description = "Record number to start with"),
			@ManagedOperationParameter(name = "size", description = "Max records to return (0 for all)") })
	@WebMethod  
	public List<ExceptionRecord> listAllExceptions(
			@WebParam(name="startsWith") long startsWith, 
			@WebParam(name="size") long size) throws ExceptionManagerException
	{
		return exceptMgr.listExceptions(startsWith, size, true);
	}
	
	/**
	 * Passes withTemplate false, so fields come back without template expansion, the form the
	 * contract says saves processing time.
	 */
	@ManagedOperation(description = "List All Exceptions")
	@ManagedOperationParameters( {
			@ManagedOperationParameter(name = "startsWith", description = "Record number to start with"),
			@ManagedOperationParameter(name = "size", description = "Max records to return (0 for all)") })
	@WebMethod  
	public List<ExceptionRecord> listAllExceptionsAllFields(
			@WebParam(name="startsWith") long startsWith, 
			@WebParam(name="size") long size) throws ExceptionManagerException
	{
		return exceptMgr.listExceptions(startsWith, size, false);
	}

	@WebMethod  
	public List<ExceptionRecord> listExceptionsAllFields(
			@WebParam(name="querySetting") QuerySettings qs) throws ExceptionManagerException
	{
		return exceptMgr.listFormattedExceptions(qs);
	}
	
	@WebMethod
	public List<Field> listFieldSettings(@WebParam(name="dataflowName") String dataflowName, @WebParam(name="stageLabel") String stageLabel) throws ExceptionManagerException
	{
		return exceptMgr.listFieldSettings(dataflowName, stageLabel);		
	}
	
	@WebMethod
	public Collection<AccountInfo> getAllUsers()
	{
		return exceptMgr.getAllUsers();
	}

	/**
	 * Copies the delegate's property-to-value-to-counter map into plain wrappers for the response:
	 * each AtomicLong is read once with longValue, so the result is a snapshot and later
	 * increments are not reflected. For propertyNames {status} and a delegate result {status:
	 * {Open: 3, Closed: 1}}, the return holds map {status: MapWrapper whose map is {Open: 3L,
	 * Closed: 1L}}.
	 */
	@WebMethod
	public MapCountsWrapper getAllCounts(@WebParam(name="querySetting") QuerySettings qs, 
										   @WebParam(name="propertyName") String[] propertyNames)
	{
		Map<String, Map<String, AtomicLong>> map = exceptMgr.getAllCounts(qs, propertyNames);
		HashMap<String, MapWrapper> ret = new HashMap<String, MapWrapper>();
		for (String key : map.keySet())
		{
			HashMap<String, Long> valueCounts = new HashMap<String, Long>();
			// A property whose inner map is empty still gets an entry, holding a MapWrapper with
			// an empty map.
			for (String value : map.get(key).keySet())
			{
				valueCounts.put(value, map.get(key).get(value).longValue());
			}
			MapWrapper wrapper = new MapWrapper();
			wrapper.map = valueCounts;
			ret.put(key, wrapper);
		}
		MapCountsWrapper wrapper = new MapCountsWrapper();
		wrapper.map = ret;
		return wrapper;
	}
	
	/**
	 * Marked for JMX but excluded from the web service, so resetting the collection number is
	 * available only as a managed operation.
	 */
	@ManagedOperation(description = "Resets the auto-collection number")
	@ManagedOperationParameter(name = "value", description = "Value to reset number to")
	@WebMethod(exclude=true)
	public void resetCollectionNumber(long value)
	{
		exceptMgr.resetCollectionNumber(value);
	}
	
	/**
	 * Published both as a JMX operation and a web method; jobId, described as optional, is passed
	 * on exactly as received, null included.
	 */
	@ManagedOperation(description = "Delete Data Quality Performance Data")
	@ManagedOperationParameters( {
			@ManagedOperationParameter(name = "dataflow", description = "name of Dataflow to delete data for"),
			@ManagedOperationParameter(name = "jobId", description = "optional Job Id to delete data for") })
	@WebMethod
	public void deleteExceptionTrendReportData(@WebParam(name="dataflow") String dataflow, @WebParam(name="jobId") String jobId) throws ExceptionManagerException {
		exceptMgr.deleteExceptionTrendReportData(dataflow, jobId);
	}

	/**
	 * All three arguments reach the delegate untouched; the ExceptionManager contract treats an
	 * empty username as all users.
	 */
	@ManagedOperation(description = "Resets the User Counts")
	@ManagedOperationParameters( {
			@ManagedOperationParameter(name = "username", description = "name of user whose counts need resetting"),
			@ManagedOperationParameter(name = "dataflow", description = "optional name of Dataflow to reset counts for"),
			@ManagedOperationParameter(name = "jobId", description = "optional Job Id to reset counts for") })
	@WebMethod
	public void resetUserCounts(@WebParam(name="username") String username, @WebParam(name="dataflow") String dataflow, @WebParam(name="jobId") String jobId) {
		exceptMgr.resetUserCounts(username, dataflow, jobId);
	}
	
	/**
	 * Condition operations forward by name to the AdministrationManager; saving returns the
	 * ConditionXML the delegate gives back.
	 */
	@WebMethod
	public ConditionXML saveCondition(@WebParam(name="name") String name, @WebParam(name="condition") ConditionXML condition) {
		return adminMgr.saveCondition(name, condition);
	}
	
	@WebMethod
	public ConditionXML getCondition(String name) {
		return adminMgr.getCondition(name);
	}

	/**
	 * Exposed both over JMX and as a web method; the name is passed through as given.
	 */
	@ManagedOperation(description = "Delete a Condition")
	@ManagedOperationParameters( {
			@ManagedOperationParameter(name = "name", description = "name of Condition") })
	@WebMethod
    public void deleteCondition(String name) {
    	adminMgr.deleteCondition(name);
    }

	@ManagedOperation(description = "List saved Condition (Names)")
	@WebMethod
    public List<String> getSavedConditionNames() {
    	return adminMgr.getSavedConditionNames();
    }
	
	/**
	 * Clears the override for one dataflow and stage pair by forwarding both labels to the
	 * exception manager.
	 */
	@ManagedOperation(description = "Delete a Security Override")
	@ManagedOperationParameters( {
			@ManagedOperationParameter(name = "dataflow", description = "name of dataflow"),
			@ManagedOperationParameter(name = "stageLabel", description = "name of stage") })
	@WebMethod
	public void clearSecurityOverride(@WebParam(name="dataflow") String dataflow, @WebParam(name="stageLabel") String stageLabel) {
		exceptMgr.clearSecurityOverride(dataflow, stageLabel);
	}
	
	/**
	 * The lookup, data domain and quality metric listings each read from their own delegate, so
	 * each needs its own setter to have run first.
	 */
	@ManagedOperation(description = "Get a list of Lookups")
	@ManagedOperationParameters({})
	@WebMethod
    public List<String> getLookups() {
    	return lookupMgr.getLookupNames();
    }
	
	@ManagedOperation(description = "Get a list of data domains")
	@ManagedOperationParameters({})
	@WebMethod
    public List<String> getDataDomainNames() {
    	return domainMgr.getAllDataDomainNames();
    }
	
	@ManagedOperation(description = "Get a list of quality metrics")
	@ManagedOperationParameters({})
	@WebMethod
    public List<String> getQualityMetricNames() {
    	return metricMgr.getAllQualityMetricNames();
    }
	
	/** Deletes user progress data, keeping the given number of months (6 when blank) */
	@ManagedOperation(description = "Delete User Progress data")
	@ManagedOperationParameters( { @ManagedOperationParameter(name = "months", description = "number of months data to keep") })
	@WebMethod
    public void deleteUserProgressData(@WebParam(name="months") String months) {
        // A blank string (null, empty or whitespace) falls back to 6 months; any other text is
        // parsed, so 12 keeps 12 months, while non-numeric text such as six makes Integer.valueOf
        // throw NumberFormatException before the delegate is called.
        int monthsToKeep = StringUtils.isBlank(months) ? 6 : Integer.valueOf(months);
        exceptMgr.deleteUserPerformanceData(monthsToKeep );
    }
    
	/**
	 * Forwards to getDoReporting declared on ExceptionProvider, which ExceptionManager extends.
	 */
	@WebMethod
	public boolean getDoReporting() {
		return exceptMgr.getDoReporting();
	}
	
	/**
	 * Takes no arguments; the whole call is deleteExceptionVersions on the exception manager.
	 */
	@ManagedOperation(description = "Delete Orphaned Exception Versions by JobId")
	@WebMethod
	public void deleteOrphanedExceptionVersions() {
		exceptMgr.deleteExceptionVersions();
	}
}
