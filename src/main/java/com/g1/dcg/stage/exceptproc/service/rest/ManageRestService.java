/*
 * Offers administrative REST endpoints under /manage for exception records. These cover status and
 * dataflow counts, users, jobs eligible for update or delete, reassignment, deletion, job counts
 * and field lists. Each method is a thin pass-through to the injected ExceptionManager and wraps
 * returned values with the inherited asResponse for JSON output. The error handling is the same
 * throughout: a RuntimeException is logged as a warning and rethrown. Any exception that is not a
 * RuntimeException leaves the method without being logged here. The manager field has to be set
 * via setExceptionManager before requests arrive.
 */
package com.g1.dcg.stage.exceptproc.service.rest;

import com.g1.dcg.manager.Manager;
import com.g1.dcg.stage.exceptproc.service.ExceptionManager;
import com.g1.dcg.stage.exceptproc.service.ExceptionManagerException;
import com.g1.dcg.stage.exceptproc.service.ExceptionSelection;

import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Path("/manage")
@Manager
public class ManageRestService extends AbstractRestService {

	private static final Log log = LogFactory.getLog(ManageRestService.class);

	private ExceptionManager exceptMgr;
	/**
	 * Setter used to inject the manager. Until it runs, exceptMgr is null and every endpoint would
	 * fail with a NullPointerException.
	 */
	public void setExceptionManager(ExceptionManager em) {
		exceptMgr = em;
	}

	@GET
	@Path("/counts/users")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getAllUserStatusCounts() {
		try {
			return asResponse(exceptMgr.getAllUserCounts());
		} catch (RuntimeException re) {
			log.warn("Exception getting user counts", re);
			throw re;
		}
	}

	@GET
	@Path("/select/options/{username}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getSelectOptions(@PathParam("username") String username) {
		try {
			// The options come back as a map from string keys to lists of strings for the given
			// username, serialized as a JSON object of arrays.
			Map<String, List<String>> options = exceptMgr.getSelectionOptions(username);
			return asResponse(options);
		} catch (RuntimeException re) {
			log.warn("Exception getting user's selection options", re);
			throw re;
		}
	}

	@GET
	@Path("/counts/dataflow")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getAllDataflowCounts() {
		try {
			return asResponse(exceptMgr.getAllDataflowCounts());
		} catch (RuntimeException re) {
			log.warn("Exception getting dataflow stage counts", re);
			throw re;
		}
	}

	@GET
	@Path("/counts/dataflow/user/{username}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getUserDataflowCounts (@PathParam("username") String username) throws ExceptionManagerException {
		try {
			return asResponse(exceptMgr.getUserDataflowCounts(username));
		} catch (RuntimeException re) {
			log.warn("Exception getting user counts", re);
			throw re;
		}
	}

	@GET
	@Path("/users")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getAllUsers() {
		try {
			return asResponse(exceptMgr.getAllUsers());
		} catch (RuntimeException re) {
			log.warn("Exception getting users account info", re);
			throw re;
		}
	}

	@GET
	@Path("/updateJobs")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getJobsWithExceptionsForUpdate() {
		try {
			return asResponse(exceptMgr.getJobsWithUpdatableExceptions());
		} catch (RuntimeException re) {
			log.warn("Exception getting users account info", re);
			throw re;
		}
	}

	@GET
	@Path("/deleteJobs")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getJobsWithExceptionsForDelete() {
		try {
			return asResponse(exceptMgr.getJobsWithDeletableExceptions());
		} catch (RuntimeException re) {
			log.warn("Exception getting users account info", re);
			throw re;
		}
	}

	@POST
	@Path("/reassign/{username}")
	@Consumes(MediaType.APPLICATION_JSON)
	public void reassignExceptions(@PathParam("username") String username, ExceptionSelection selection, @QueryParam("maximum") int maximum) throws ExceptionManagerException {
		try {
			exceptMgr.assignExceptionRecords(selection, username, maximum);
		} catch (RuntimeException re) {
			log.warn("Exception reassigning exceptions", re);
			throw re;
		}
	}

	@POST
	@Path("/count/reassign")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response listExceptionsCount(ExceptionSelection selection) throws ExceptionManagerException {
		try {
			return asResponse(exceptMgr.getListExceptionsCount(selection));
		} catch (RuntimeException re) {
			log.warn("Exception getting count of exceptions", re);
			throw re;
		}
	}

	@DELETE
	@Path("/delete/{dataflowName}")
	public void deleteExceptions(@PathParam("dataflowName") String dataflowName, @QueryParam("excludeReportData") boolean excludeReportData) throws ExceptionManagerException {
		try {
			exceptMgr.deleteJobExceptions(dataflowName, null, excludeReportData);
		} catch (RuntimeException re) {
			log.warn("Exception deleting exceptions", re);
			throw re;
		}
	}

	@DELETE
	@Path("/delete/{dataflowName}/{jobId}")
	public void deleteExceptions(@PathParam("dataflowName")String dataflowName, @PathParam("jobId") String jobId, @QueryParam("excludeReportData") boolean excludeReportData) throws ExceptionManagerException {
		try {
			exceptMgr.deleteJobExceptions(dataflowName, jobId, excludeReportData);
		} catch (RuntimeException re) {
			log.warn("Exception deleting exceptions", re);
			throw re;
		}
	}

	@GET
	@Path("/count/job/{dataflowName}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response getJobCount(@PathParam("dataflowName") String dataflowName) throws ExceptionManagerException {
		try {
			return asResponse(exceptMgr.getJobCount(dataflowName, null));
		} catch (RuntimeException re) {
			log.warn("Exception getting next collection number", re);
			throw re;
		}
	}

	@GET
	@Path("/count/job/{dataflowName}/{jobId}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response getJobCount(@PathParam("dataflowName") String dataflowName, @PathParam("jobId") String jobId) throws ExceptionManagerException {
		try {
			return asResponse(exceptMgr.getJobCount(dataflowName, jobId));
		} catch (RuntimeException re) {
			log.warn("Exception getting next collection number", re);
			throw re;
		}
	}

	@GET
	@Path("/fields/{dataflowName}/{stageLabel}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response listFields(@PathParam("dataflowName") String dataflow, @PathParam("stageLabel") String stage) throws ExceptionManagerException {
		try {
			return asResponse(exceptMgr.listFields(dataflow, stage));
		} catch (RuntimeException re) {
			log.warn("Exception getting list of fields", re);
			throw re;
		}
	}

}
