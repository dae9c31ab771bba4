/*
 * Jackson target for one resource set: the estimated match count and the list of location
 * resources; unknown JSON properties are skipped.
 */
package com.g1.dcg.stage.exceptproc.service.rest.bing;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AddressResponseSet {
	private int estimatedTotal;
	private List<AddressResponse> resources;

	public int getEstimatedTotal() {
		return estimatedTotal;
	}

	public List<AddressResponse> getResources() {
		return resources;
	}
}
