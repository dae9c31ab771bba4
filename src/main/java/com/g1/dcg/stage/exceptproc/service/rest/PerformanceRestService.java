/*
 * Provides exception trend report endpoints under /performance. One GET returns the available
 * report options, and one POST builds report data from settings sent by the client. Both delegate
 * to the injected ExceptionManager and wrap its results with the inherited asResponse. Runtime
 * failures are logged as warnings and rethrown.
 */
package com.g1.dcg.stage.exceptproc.service.rest;

import com.g1.dcg.manager.Manager;
import com.g1.dcg.stage.exceptproc.monitor.ExceptionTrendReportSettings;
import com.g1.dcg.stage.exceptproc.service.ExceptionManager;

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

@Path("/performance")
@Manager
public class PerformanceRestService extends AbstractRestService {

    private static final Log log = LogFactory.getLog(PerformanceRestService.class);

    private ExceptionManager exceptMgr;
    public void setExceptionManager(ExceptionManager em) {
        exceptMgr = em;
    }

    @GET
    @Path("/trendReport/options")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getExceptionTrendReportOptions() {
        try {
            return asResponse(exceptMgr.getExceptionTrendReportOptions());
        } catch (RuntimeException re) {
            log.warn("Exception getting trend report options", re);
            throw re;
        }

    }

    @POST
    @Path("/trendReport")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getExceptionTrendReportData(Map<String,String> settings) {
        try {
            // The JSON body arrives as a flat map of string keys to string values. It is handed to
            // a fresh ExceptionTrendReportSettings through setSettings, and only then is the
            // manager asked for the report data.
            ExceptionTrendReportSettings trendReportSettings = new ExceptionTrendReportSettings();
            trendReportSettings.setSettings(settings);
            return asResponse(exceptMgr.getExceptionTrendReportData(trendReportSettings));
        } catch (RuntimeException re) {
            log.warn("Exception getting trend report data", re);
            throw re;
        }
    }

}
