/*
 * Deserialized geocoding reply that converts itself into the service-neutral GeocodeResponse. Only
 * the first resource set is read: its estimated total is copied, and each resource becomes an
 * address with a display name, latitude and longitude.
 */
package com.g1.dcg.stage.exceptproc.service.rest.bing;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.g1.dcg.stage.exceptproc.service.rest.GeocodeResponse;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class BingGeocodeResponse {
	private String authenticationResultCode;
	private List<AddressResponseSet> resourceSets;
	
	public BingGeocodeResponse() {
	}
	
	public String getAuthenticationResultCode() {
		return authenticationResultCode;
	}

	public List<AddressResponseSet> getResourceSets() {
		return resourceSets;
	}
	
	public void setResourcesSet(List<AddressResponseSet> resourcesSet) {
		resourceSets = resourcesSet;
	}

	public GeocodeResponse toGeocodeResponse() {
		GeocodeResponse gr = new GeocodeResponse();
		// With no resource sets, the result is an empty GeocodeResponse whose address list is
		// never set.
		if (resourceSets != null && resourceSets.size() > 0) {
			gr.setEstimatedTotal(resourceSets.get(0).getEstimatedTotal());
			List<com.g1.dcg.stage.exceptproc.service.rest.AddressResponse> addrList = new ArrayList<com.g1.dcg.stage.exceptproc.service.rest.AddressResponse>();
			gr.setAddresses(addrList);
			// The first set must carry a resources list, and each resource needs a point with at
			// least two coordinates.
			for (AddressResponse addr : resourceSets.get(0).getResources()) {
				com.g1.dcg.stage.exceptproc.service.rest.AddressResponse address = new com.g1.dcg.stage.exceptproc.service.rest.AddressResponse();
				address.setDisplayName(addr.getName());
				// Coordinates are read positionally, so [47.6, -122.3] gives latitude 47.6 and
				// longitude -122.3.
				address.setLatitude(addr.getPoint().getCoordinates().get(0));
				address.setLongitude(addr.getPoint().getCoordinates().get(1));
				addrList.add(address);
			}			
		}
		
		return gr;
	}
}
