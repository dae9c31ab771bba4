/*
 * Holds a geocoding result as a list of address responses plus an estimated total, read and
 * written only through its plain getters and setters.
 */
package com.g1.dcg.stage.exceptproc.service.rest;

import java.util.List;

public class GeocodeResponse {
	private List<AddressResponse> addresses;
	private int estimatedTotal;
	public void setAddresses(List<AddressResponse> addresses) {
		this.addresses = addresses;
	}
	public List<AddressResponse> getAddresses() {
		return addresses;
	}
	public int getEstimatedTotal() {
		return estimatedTotal;
	}
	public void setEstimatedTotal(int estimatedTotal) {
		this.estimatedTotal = estimatedTotal;
	}
}
