package com.g1.dcg.stage.exceptproc.service.rest.bing;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * Holds a point's coordinate list, read elsewhere by index as latitude then longitude.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Point {
	private List<Double> coordinates;
	
	public Point() {
	}

	public List<Double> getCoordinates() {
		return coordinates;
	}
}
