/*
 * Reads and updates settings through the single resource path /settings: GET returns the current
 * settings and POST accepts a JSON list of Setting objects. Both delegate to the injected
 * ExceptionManager and wrap its return value with the inherited asResponse. Runtime failures are
 * logged and rethrown.
 */
package com.g1.dcg.stage.exceptproc.service.rest;

import com.g1.dcg.manager.Manager;
import com.g1.dcg.stage.exceptproc.service.ExceptionManager;
import com.g1.dcg.stage.exceptproc.service.Setting;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Path("/settings")
@Manager
public class SettingsRestService extends AbstractRestService {

	private static final Log log = LogFactory.getLog(ProgressRestService.class);
	
	private ExceptionManager exceptMgr;
	public void setExceptionManager(ExceptionManager em) {
		exceptMgr = em;
	}
	
	@GET
	@Path("")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getSettings() {
		try {
			return asResponse(exceptMgr.getSettings());
		} catch (RuntimeException re) {
			log.warn("Exception getting setting", re);
			throw re;
		}
	}

	@POST
	@Path("")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response updateSettings(List<Setting> settings) {
		try {
			return asResponse(exceptMgr.updateSettings(settings));
		} catch (RuntimeException re) {
			log.warn("Exception updating settings", re);
			throw re;
		}
	}
}
