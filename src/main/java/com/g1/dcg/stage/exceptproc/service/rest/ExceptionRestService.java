/*
 * Maps the exception-record API onto ExceptionManager: listing, counting and grouping duplicates,
 * field metadata, version history, adding and updating records, collection numbers, and per-user
 * dataflows and filter options. Selections travel as JSON POST bodies, and identifiers such as
 * username, dataflow, stage label and job id travel as path segments. Every result passes through
 * asResponse, so it is never cached. Runtime errors are logged as warnings and rethrown;
 * ExceptionManagerException propagates without logging.
 */
package com.g1.dcg.stage.exceptproc.service.rest;

import com.g1.dcg.manager.Manager;
import com.g1.dcg.stage.exceptproc.service.ExceptionManager;
import com.g1.dcg.stage.exceptproc.service.ExceptionManagerException;
import com.g1.dcg.stage.exceptproc.service.ExceptionRecord;
import com.g1.dcg.stage.exceptproc.service.ExceptionSelection;
import com.g1.dcg.stage.exceptproc.service.FilterOption;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Path("/exception")
@Manager
public class ExceptionRestService extends AbstractRestService {
	
	private static final Log log = LogFactory.getLog(ExceptionRestService.class);

	private ExceptionManager exceptMgr;
	public void setExceptionManager(ExceptionManager em) {
		this.exceptMgr = em;
	}
	
	@POST
	@Path("/list")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response listExceptionsWithMetadataUsingTimestamps(ExceptionSelection selection) throws ExceptionManagerException {
		try{
			return asResponse(exceptMgr.listJsonExceptions(selection));
	
		} catch (RuntimeException e) {
			log.warn("Exception getting list of exceptions", e);
			throw e;
		}
	}

	@POST
	@Path("/listDuplicates")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response listDuplicates(ExceptionSelection selection) throws ExceptionManagerException {
		try{
			return asResponse(exceptMgr.listDuplicateExceptions(selection));
	
		} catch (RuntimeException e) {
			log.warn("Exception getting list of exceptions", e);
			throw e;
		}
	}
	
	@POST
	@Path("/list/count")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response listExceptionsCount(ExceptionSelection selection) throws ExceptionManagerException {
		try{
			return asResponse(exceptMgr.getListExceptionsCount(selection));
	
		} catch (RuntimeException e) {
			log.warn("Exception getting count of exceptions", e);
			throw e;
		}
	}
	
	@GET
	@Path("/metadata/{dataflowName}/{stageLabel}/")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getExceptionFieldMetadata(@PathParam("dataflowName") String dataflowName, @PathParam("stageLabel") String stageLabel) throws ExceptionManagerException {
		try{
			return asResponse(exceptMgr.getPortalFieldMetadata(dataflowName, stageLabel));
	
		} catch (RuntimeException e) {
			log.warn("Exception getting field metadata", e);
			throw e;
		}
	}
	
	@GET
	@Path("/{id}/versions")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getVersionHistory(@PathParam("id") String id) throws ExceptionManagerException {
		try{
			return asResponse(exceptMgr.getVersionHistory(id));
	
		} catch (RuntimeException e) {
			log.warn("Exception getting list of exceptions", e);
			throw e;
		}
	}

	@POST
	@Path("/list/duplicates/{username}/{dataflow}/{stageLabel}/")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response getDuplicateGroup(@PathParam("username") String username, @PathParam("dataflow") String dataflow, @PathParam("stageLabel") String stageLabel, FilterOption duplicatesKey) throws ExceptionManagerException {
		try{
			return asResponse(exceptMgr.listDuplicateExceptions(username, dataflow, stageLabel, "", duplicatesKey));
	
		} catch (RuntimeException e) {
			log.warn("Exception getting group of exceptions", e);
			throw e;
		}
	}

	@POST
	@Path("/list/duplicates/{username}/{dataflow}/{stageLabel}/{jobId}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response getDuplicateGroup(@PathParam("username") String username, @PathParam("dataflow") String dataflow, @PathParam("stageLabel") String stageLabel, @PathParam("jobId") String jobId, FilterOption duplicatesKey) throws ExceptionManagerException {
		try{
			return asResponse(exceptMgr.listDuplicateExceptions(username, dataflow, stageLabel, jobId, duplicatesKey));
	
		} catch (RuntimeException e) {
			log.warn("Exception getting group of exceptions", e);
			throw e;
		}
	}
	
	@POST
	@Path("/add")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response addExceptions(List<ExceptionRecord> exceptions) throws ExceptionManagerException {
		try{

			// Returns addExceptions' result rather than echoing the posted records.
			return asResponse(exceptMgr.addExceptions(exceptions));

		} catch (RuntimeException e) {
			log.warn("Exception saving exceptions", e);
			throw e;
		}
	}
	
	@POST
	@Path("/update")
	@Consumes(MediaType.APPLICATION_JSON)
	public void updateExceptions(List<ExceptionRecord> exceptions) throws ExceptionManagerException {
		try{

			exceptMgr.updateExceptions(exceptions);

		} catch (RuntimeException e) {
			log.warn("Exception saving exceptions", e);
			throw e;
		}
	}
	
	@POST
	@Path("/updateDuplicates")
	@Consumes(MediaType.APPLICATION_JSON)
	public void updateDuplicateExceptions(List<ExceptionRecord> exceptions) throws ExceptionManagerException {
		try{

			exceptMgr.updateDuplicateExceptions(exceptions);

		} catch (RuntimeException e) {
			log.warn("Exception saving exceptions", e);
			throw e;
		}
	}
	
	@GET
	@Path("/collectionNumber")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getNextCollectionNumber() throws ExceptionManagerException {
		try{
			// Returns whatever getNextCollectionNumber yields; whether reading it changes the
			// counter is up to ExceptionManager.
			return asResponse(exceptMgr.getNextCollectionNumber());
	
		} catch (RuntimeException e) {
			log.warn("Exception getting next collection number", e);
			throw e;
		}
	}

	@POST
	@Path("/collectionNumber/{toValue}")
	public void resetCollectionNumber(@PathParam("toValue") long toValue) throws ExceptionManagerException {
		try{
			exceptMgr.resetCollectionNumber(toValue);
	
		} catch (RuntimeException e) {
			log.warn("Exception resetting next collection number", e);
			throw e;
		}
	}
	
	@GET
	@Path("/dataflows/{username}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response dataflowStages(@PathParam("username") String username) throws ExceptionManagerException {
		try{
			return asResponse(exceptMgr.getDataflows(username));
	
		} catch (RuntimeException e) {
			log.warn("Exception getting list of fields", e);
			throw e;
		}
	}

	@GET
	@Path("/filterOptions/{username}/{dataflow}/{stageLabel}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response filterOptions(@PathParam("username") String username, @PathParam("dataflow") String dataflow, @PathParam("stageLabel") String stageLabel) throws ExceptionManagerException {
		try{
			return asResponse(exceptMgr.getFilterOptions(username, dataflow, stageLabel));
	
		} catch (RuntimeException e) {
			log.warn("Exception getting list of fields", e);
			throw e;
		}
	}
	
	
}
