/*
 * Jackson target for one location resource: a display name and a point holding its coordinates;
 * extra JSON properties are ignored.
 */
package com.g1.dcg.stage.exceptproc.service.rest.bing;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AddressResponse {
	private String name;
	private Point point;
	
	public AddressResponse() {
	}
		
	public String getName() {
		return name;
	}

	public Point getPoint() {
		return point;
	}
}
