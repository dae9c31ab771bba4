/*
 * Serves progress data as JSON GET endpoints under /progress: overall, for all users, for one
 * user, for all dataflows and for one user's dataflows. Every method reads a periodType string and
 * a periods count from the query string and passes them to the matching ExceptionManager method.
 * Where the path carries a username, that is passed too. Results go through the inherited
 * asResponse, and runtime failures are logged as warnings and rethrown.
 */
package com.g1.dcg.stage.exceptproc.service.rest;

import com.g1.dcg.manager.Manager;
import com.g1.dcg.stage.exceptproc.service.ExceptionManager;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Path("/progress")
@Manager
public class ProgressRestService extends AbstractRestService {

	private static final Log log = LogFactory.getLog(ProgressRestService.class);
	
	private ExceptionManager exceptMgr;
	public void setExceptionManager(ExceptionManager em) {
		exceptMgr = em;
	}
	
	@GET
	@Path("/")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getProgressData(@QueryParam("periodType") String periodType, @QueryParam("periods") int periods) {
		try {
			return asResponse(exceptMgr.getProgressData(periodType, periods));
		} catch (RuntimeException re) {
			log.warn("Exception getting users performance data", re);
			throw re;
		}
	}
	
	@GET
	@Path("/users")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getUserProgressData(@QueryParam("periodType") String periodType, @QueryParam("periods") int periods) {
		try {
			return asResponse(exceptMgr.getUsersProgressData(periodType, periods));
		} catch (RuntimeException re) {
			log.warn("Exception getting users performance data", re);
			throw re;
		}
	}

	@GET
	@Path("/users/{username}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getUsersProgressData(@PathParam("username") String username, @QueryParam("periodType") String periodType, @QueryParam("periods") int periods) {
		try {
			// Calls the same manager method name as the all-users endpoint above, but uses the
			// three-argument overload with the username from the path first.
			return asResponse(exceptMgr.getUsersProgressData(username, periodType, periods));
		} catch (RuntimeException re) {
			log.warn("Exception getting users performance data", re);
			throw re;
		}
	}

	@GET
	@Path("/dataflows")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getDataflowsProgressData (@QueryParam("periodType") String periodType, @QueryParam("periods") int periods) {
		try {
			return asResponse(exceptMgr.getDataflowsProgressData(periodType, periods));
		} catch (RuntimeException re) {
			log.warn("Exception getting users performance data", re);
			throw re;
		}
	}

	@GET
	@Path("/dataflows/{username}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getDataflowsProgressData (@PathParam("username") String username, @QueryParam("periodType") String periodType, @QueryParam("periods") int periods) {
		try {
			return asResponse(exceptMgr.getUserDataflowsProgressData(username, periodType, periods));
		} catch (RuntimeException re) {
			log.warn("Exception getting users performance data", re);
			throw re;
		}
	}

}
