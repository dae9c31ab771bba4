package com.g1.dcg.stage.exceptproc.service.rest;

import java.util.Date;

import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.Response;

public class AbstractRestService {
	
	/**
	 * Epoch instant, so an Expires header set to it is always in the past.
	 */
	private static final Date ALWAYS_EXPIRED = new Date(0);
	
	/**
	 * Wraps any payload in a 200 response whose headers tell browsers and proxies not to store or
	 * reuse it.
	 */
	protected static Response asResponse(Object object) {
		CacheControl cacheControl = new CacheControl();
		cacheControl.setNoStore(true);
		cacheControl.setMustRevalidate(true);
		cacheControl.setNoCache(true);
		return Response.ok(object)
		  .header("Pragma", "no-cache")
		  .expires(ALWAYS_EXPIRED)
		  .cacheControl(cacheControl)
		  .build();
	}
}
