/*
 * Static entry points that call the locations REST service over HTTP. Each call builds a URL,
 * fetches the JSON into BingGeocodeResponse with a fresh RestTemplate, and returns its
 * GeocodeResponse conversion.
 */
package com.g1.dcg.stage.exceptproc.service.rest.bing;

import com.g1.dcg.stage.exceptproc.service.rest.GeocodeResponse;

import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriUtils;

public class BingGeocoding {
    /**
     * Read once when the class loads, so a system property set later has no effect.
     */
    private static final String BASE_URL = System.getProperty("geocoding.locations.url", "http://dev.virtualearth.net/REST/v1/Locations");

    /**
     * The query is trimmed and URL-encoded, so characters such as '&' or '#' stay part of the
     * text. A null query throws NullPointerException.
     */
    public static GeocodeResponse geocode(String query) {
        String url = BASE_URL + "?q=" + UriUtils.encode(query.trim(), StandardCharsets.UTF_8) + "&key=YOUR_BING_MAPS_KEY";
        
        RestTemplate restTemplate = new RestTemplate();
        // Passing a URI keeps RestTemplate from encoding the already-encoded query a second time.
        BingGeocodeResponse result = restTemplate.getForObject(URI.create(url), BingGeocodeResponse.class);
    	
        GeocodeResponse gr = result.toGeocodeResponse();

    	return gr;
    }

    public static GeocodeResponse reverseGeocode(double latitude, double longitude) {
        // The coordinates go into the path as Double.toString text, so 47.6 and -122.3 give
        // "/47.6,-122.3".
        String url = BASE_URL + "/" + latitude + "," + longitude + "?includeEntyityType=Address&key=YOUR_BING_MAPS_KEY";

        RestTemplate restTemplate = new RestTemplate();
        // The String form is treated as a URI template, which is harmless here because the URL
        // holds no braces.
        BingGeocodeResponse result = restTemplate.getForObject(url, BingGeocodeResponse.class);
    	
        GeocodeResponse gr = result.toGeocodeResponse();

    	return gr;
    }
}
