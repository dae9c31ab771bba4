/*
 * Reads and saves the web UI configuration through ClientConfigManager. GET returns whatever the
 * manager holds as an uncached response, and POST stores a JSON map of string keys to string
 * values. Runtime errors are logged as warnings and rethrown; checked ExceptionManagerException
 * passes through without logging.
 */
package com.g1.dcg.stage.exceptproc.service.rest;

import com.g1.dcg.manager.Manager;
import com.g1.dcg.stage.exceptproc.service.ClientConfigManager;
import com.g1.dcg.stage.exceptproc.service.ExceptionManagerException;

import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Path("/config")
@Manager
public class ConfigRestService extends AbstractRestService {
	
	private static final Log log = LogFactory.getLog(ConfigRestService.class);

	private ClientConfigManager clientConfigMgr;
	public void setClientConfigManager(ClientConfigManager ccm) {
		this.clientConfigMgr = ccm;
	}
	
	@GET
	@Path("/webuiConfig")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getClientConfig() {
		try{
			// Whatever getWebuiConfig returns is serialized as JSON.
			return asResponse(clientConfigMgr.getWebuiConfig());
	
		} catch (RuntimeException e) {
			log.warn("Exception getting client config", e);
			throw e;
		}
	}

	@POST
	@Path("/webuiConfig")
	@Consumes(MediaType.APPLICATION_JSON)
	public void saveClientConfig(final Map<String,String> config) throws ExceptionManagerException {
		try{

			clientConfigMgr.saveWebuiConfig(config);

		} catch (RuntimeException e) {
			log.warn("Exception saving KPI", e);
			throw e;
		}
	}
	
}
