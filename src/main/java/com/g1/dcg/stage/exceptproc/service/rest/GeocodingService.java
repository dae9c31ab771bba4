/*
 * Exposes forward and reverse geocoding as JSON GET endpoints under /geocoding. Each endpoint
 * hands its path values to a static BingGeocoding call and wraps the result with the inherited
 * asResponse. Any RuntimeException is logged as a warning and rethrown unchanged, so the caller
 * still sees the failure.
 */
package com.g1.dcg.stage.exceptproc.service.rest;

import com.g1.dcg.manager.Manager;
import com.g1.dcg.stage.exceptproc.service.rest.bing.BingGeocoding;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Path("/geocoding")
@Manager
public class GeocodingService extends AbstractRestService {

    private static final Log log = LogFactory.getLog(GeocodingService.class);

	@GET
	@Path("/geocode/{searchString}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response geocode(@PathParam("searchString") String searchString) {
		try {
			return asResponse(BingGeocoding.geocode(searchString));
		} catch (RuntimeException re) {
			log.warn("Exception getting geocode", re);
			throw re;
		}
	}

	@GET
	@Path("/reverseGeocode/{latitude}/{longitude}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response reverseGeocode(@PathParam("latitude") String lat, @PathParam("longitude") String lon) {
		try {
			// Both coordinates are parsed with Double.valueOf before the lookup. Values such as
			// "51.5" and "-0.12" become doubles, while "abc" throws NumberFormatException, which
			// the catch below logs and rethrows.
			return asResponse(BingGeocoding.reverseGeocode(Double.valueOf(lat), Double.valueOf(lon)));
		} catch (RuntimeException re) {
			log.warn("Exception getting reverse geocode", re);
			throw re;
		}
	}

}
