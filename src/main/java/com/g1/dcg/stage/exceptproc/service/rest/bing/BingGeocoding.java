package com.g1.dcg.stage.exceptproc.service.rest.bing;

import com.g1.dcg.stage.exceptproc.service.rest.GeocodeResponse;

import org.springframework.web.client.RestTemplate;

/**
 * Static helpers that build a Locations URL and map the reply to a GeocodeResponse.
 */
public class BingGeocoding {
    private static final String BASE_URL = System.getProperty("geocoding.locations.url", "http://dev.virtualearth.net/REST/v1/Locations");

    /**
     * The query is trimmed but not URL-encoded, so characters such as '&' or '#' alter the
     * request. A null query throws NullPointerException.
     */
    public static GeocodeResponse geocode(String query) {
        String url = BASE_URL + "?q=" + query.trim() + "&key=YOUR_BING_MAPS_KEY";
        
        RestTemplate restTemplate = new RestTemplate();
        BingGeocodeResponse result = restTemplate.getForObject(url, BingGeocodeResponse.class);
    	
        // A null body from getForObject makes this line throw NullPointerException.
        GeocodeResponse gr = result.toGeocodeResponse();

    	return gr;
    }

    public static GeocodeResponse reverseGeocode(double latitude, double longitude) {
        String url = BASE_URL + "/" + latitude + "," + longitude + "?includeEntyityType=Address&key=YOUR_BING_MAPS_KEY";

        RestTemplate restTemplate = new RestTemplate();
        BingGeocodeResponse result = restTemplate.getForObject(url, BingGeocodeResponse.class);
    	
        GeocodeResponse gr = result.toGeocodeResponse();

    	return gr;
    }
}
