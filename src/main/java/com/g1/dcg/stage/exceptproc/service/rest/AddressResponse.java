/*
 * Carries one geocoded address through plain getters and setters; latitude and longitude are boxed
 * Doubles that stay null until set, unlike primitives.
 */
package com.g1.dcg.stage.exceptproc.service.rest;

/**
 * One address of a geocode result: its display name and coordinates.
 */
public class AddressResponse {
	private String displayName;
	private Double latitude;
	private Double longitude;

	public String getDisplayName() {
		return displayName;
	}
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	public Double getLatitude() {
		return latitude;
	}
	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}
	public Double getLongitude() {
		return longitude;
	}
	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}
}
