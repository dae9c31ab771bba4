/*
 * Jackson target for one geocoded address: its formatted text and its location point; unknown JSON
 * properties are ignored.
 */
package com.g1.dcg.stage.exceptproc.service.rest.bing;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Address {
	private String formattedAddress;
	private Point point;
	
	public Address() {
	}
			
	public Point getPoint() {
		return point;
	}

	public String getFormattedAddress() {
		return formattedAddress;
	}
}
