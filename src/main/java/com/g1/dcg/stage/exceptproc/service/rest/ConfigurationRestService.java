/*
 * Gives CRUD endpoints over lookups, data domains, quality metrics, search tools and KPI
 * configuration, each handed to the matching manager that the container injects through setters.
 * Reads come back through asResponse and are therefore never cached. Saves of domains, metrics,
 * search tools and KPIs return what the manager returns. Lookup saves and deletes return nothing.
 * Each method catches only RuntimeException, logs a warning naming the operation and rethrows it,
 * so the container still maps it to an error response.
 */
package com.g1.dcg.stage.exceptproc.service.rest;

import com.g1.dcg.manager.Manager;
import com.g1.dcg.stage.exceptproc.monitor.DataDomainPersistenceManager;
import com.g1.dcg.stage.exceptproc.monitor.KpiConfiguration;
import com.g1.dcg.stage.exceptproc.monitor.PersistentDataDomain;
import com.g1.dcg.stage.exceptproc.monitor.PersistentQualityMetric;
import com.g1.dcg.stage.exceptproc.monitor.QualityMetricPersistenceManager;
import com.g1.dcg.stage.exceptproc.service.ConfigurationManager;
import com.g1.dcg.stage.exceptproc.service.ExceptionManagerException;
import com.g1.dcg.stage.exceptproc.service.repo.LookupPersistenceManager;
import com.g1.dcg.stage.exceptproc.service.repo.LookupValue;
import com.g1.dcg.stage.exceptproc.service.repo.PersistentSearchTool;
import com.g1.dcg.stage.exceptproc.service.repo.SearchToolsPersistenceManager;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Path("/configuration")
@Manager
public class ConfigurationRestService extends AbstractRestService {
	
	private static final Log log = LogFactory.getLog(ConfigurationRestService.class);
	
	/**
	 * Each manager field is set by its setter; an endpoint whose manager was never set fails with
	 * a NullPointerException, which is logged and rethrown like any other runtime error.
	 */
	private ConfigurationManager configurationManager;
	public void setConfigurationManager(ConfigurationManager cm) {
		this.configurationManager = cm;
	}

	private LookupPersistenceManager lookupMgr;
	public void setLookupPersistenceManager(LookupPersistenceManager lookupMgr) {
		this.lookupMgr = lookupMgr;
	}
	
	private DataDomainPersistenceManager domainMgr;
	public void setDataDomainPersistenceManager(DataDomainPersistenceManager domainMgr) {
		this.domainMgr = domainMgr;
	}
	
	private QualityMetricPersistenceManager metricMgr;
	public void setQualityMetricPersistenceManager(QualityMetricPersistenceManager metricMgr) {
		this.metricMgr = metricMgr;
	}

	private SearchToolsPersistenceManager searchToolsMgr;
	public void setSearchToolsPersistenceManager(SearchToolsPersistenceManager searchToolsMgr) {
		this.searchToolsMgr = searchToolsMgr;
	}
	
	@GET
	@Path("/lookup/names")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getLookupNames() {
		try{
			// The list of lookup names is returned as is, serialized as JSON.
			List<String> names = lookupMgr.getLookupNames();
			return asResponse(names);
	
		} catch (RuntimeException e) {
			log.warn("Exception getting list of lookups", e);
			throw e;
		}
	}
	
	@GET
	@Path("/lookup/values/{name}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getLookupValues(@PathParam("name") String name) {
		try{
			// The lookup name comes from the path and is included in the warning when the call
			// fails.
			List<LookupValue> values = lookupMgr.getLookupValues(name);
			return asResponse(values);
	
		} catch (RuntimeException e) {
			log.warn("Exception getting lookup values for lookup " + name, e);
			throw e;
		}
	}

	@POST
	@Path("/lookup/{name}")
	@Consumes(MediaType.APPLICATION_JSON)
	public void saveLookup(@PathParam("name") String name, List<LookupValue> values) {
		try{

			lookupMgr.persist(name, values);

		} catch (RuntimeException e) {
			log.warn("Exception saving lookup " + name, e);
			throw e;
		}
	}
	
	@DELETE
	@Path("/lookup/{name}")
	public void deleteLookup(@PathParam("name") String name) {
		try{

			lookupMgr.delete(name);

		} catch (RuntimeException e) {
			log.warn("Exception deleting lookup " + name, e);
			throw e;
		}
	}
	
	@GET
	@Path("/domains")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getDataDomains() {
		try{
			// Returns every stored data domain in one list.
			List<PersistentDataDomain> domains = domainMgr.getAllDataDomains();
			return asResponse(domains);
	
		} catch (RuntimeException e) {
			log.warn("Exception getting list of data domains", e);
			throw e;
		}
	}

	
	@POST
	@Path("/domain")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response saveDataDomain(PersistentDataDomain domain) {
		try{

			// The response holds persist's return value, not the posted object, so any changes the
			// manager makes are visible to the caller.
			return asResponse(domainMgr.persist(domain));

		} catch (RuntimeException e) {
			log.warn("Exception saving data domains", e);
			throw e;
		}
	}
	
	@DELETE
	@Path("/domain/{name}")
	public void deleteDataDomain(@PathParam("name") String name) {
		try{

			domainMgr.deleteDataDomain(name);

		} catch (RuntimeException e) {
			log.warn("Exception deleting data domain", e);
			throw e;
		}
	}

	
	@GET
	@Path("/domain/{name}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getDataDomain(@PathParam("name") String name) {
		try{
			// Whatever getDataDomain returns for the name is serialized directly.
			return asResponse(domainMgr.getDataDomain(name));
	
		} catch (RuntimeException e) {
			log.warn("Exception getting data domain", e);
			throw e;
		}
	}
	
	@GET
	@Path("/metrics")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getQualityMetrics() {
		try{
			// Returns every stored quality metric in one list.
			List<PersistentQualityMetric> metrics = metricMgr.getAllQualityMetrics();
			return asResponse(metrics);
	
		} catch (RuntimeException e) {
			log.warn("Exception getting list of quality metrics", e);
			throw e;
		}
	}

	@POST
	@Path("/metric")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response saveQualityMetric(PersistentQualityMetric metric) {
		try{

			// As with domains, the client receives persist's return value.
			return asResponse(metricMgr.persist(metric));

		} catch (RuntimeException e) {
			log.warn("Exception saving quality metric", e);
			throw e;
		}
	}

	@DELETE
	@Path("/metric/{name}")
	public void deleteQualityMetric(@PathParam("name") String name) {
		try{

			// Metrics are deleted by the name in the path.
			metricMgr.deleteQualityMetric(name);

		} catch (RuntimeException e) {
			log.warn("Exception deleting quality metric", e);
			throw e;
		}
	}

	@GET
	@Path("/metric/{name}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getQualityMetric(@PathParam("name") String name) {
		try{
			// Whatever getQualityMetric returns for the name is serialized directly.
			return asResponse(metricMgr.getQualityMetric(name));
	
		} catch (RuntimeException e) {
			log.warn("Exception getting quality metric", e);
			throw e;
		}
	}
	
	@GET
	@Path("/searchTools")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getSearchTools() {
		try{
			// Returns the whole search-tools list in one response.
			return asResponse(searchToolsMgr.getSearchTools());
	
		} catch (RuntimeException e) {
			log.warn("Exception getting search tools", e);
			throw e;
		}
	}

	@POST
	@Path("/searchTools")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response getSearchTools(List<PersistentSearchTool> searchTools) {
		try{

			return asResponse(searchToolsMgr.updateSearchTools(searchTools));

		} catch (RuntimeException e) {
			log.warn("Exception updating search tools", e);
			throw e;
		}
	}
	
	@GET
	@Path("/kpis")
	@Produces(MediaType.APPLICATION_JSON)
	public Response listKpis() {
		try{
			// KPI configuration lives in ConfigurationManager, not in a persistence manager like
			// the other sections.
			return asResponse(configurationManager.getKPIs());
	
		} catch (RuntimeException e) {
			log.warn("Exception getting list of kpis", e);
			throw e;
		}
	}
	
	@GET
	@Path("/kpi/options")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getKpiDefinitionOptions() {
		try{
			// Returns the options a client can use when defining a KPI.
			return asResponse(configurationManager.getKpiDefinitionOptions());
	
		} catch (RuntimeException e) {
			log.warn("Exception getting kpi options", e);
			throw e;
		}
	}

	@POST
	@Path("/kpis")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response saveKpi(final List<KpiConfiguration> kpis) throws ExceptionManagerException {
		try{

			// The whole posted list goes to saveKPIs in one call, and its result is returned.
			return asResponse(configurationManager.saveKPIs(kpis));

		} catch (RuntimeException e) {
			log.warn("Exception saving KPI", e);
			throw e;
		}
	}
	
}
