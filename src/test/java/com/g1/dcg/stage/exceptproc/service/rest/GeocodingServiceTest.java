/*
 * Calls the geocoding routes on the running host and checks the first address of each reply: a
 * search by text, an ampersand kept inside the text, a reverse search by latitude and longitude,
 * and a latitude that is not a number.
 */
package com.g1.dcg.stage.exceptproc.service.rest;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;

import standin.RunningHost;

public class GeocodingServiceTest {

    @Test
    public void geocodeFindsThePlaceByText() throws Exception {
        // The text goes into the path, so its spaces are sent as %20.
        JsonNode reply = RunningHost.call("GET", "/geocoding/geocode/Downing Street".replace(" ", "%20"), null).json();
        assertEquals(1, reply.get("estimatedTotal").asInt());
        JsonNode address = reply.get("addresses").get(0);
        assertEquals("10 Downing Street, London SW1A 2AA, United Kingdom", address.get("displayName").asText());
        // Coordinates are compared within 1e-9.
        assertEquals(51.503396, address.get("latitude").asDouble(), 1e-9);
        assertEquals(-0.127640, address.get("longitude").asDouble(), 1e-9);

        // The whole text is sent, the ampersand included.
        reply = RunningHost.call("GET", "/geocoding/geocode/1%20%26%202%20Horse%20Guards", null).json();
        assertEquals(1, reply.get("estimatedTotal").asInt());
        assertEquals("1 & 2 Horse Guards Road, London SW1A 2HQ, United Kingdom", reply.get("addresses").get(0).get("displayName").asText());
    }

    @Test
    public void reverseGeocodeFindsTheNearestPlace() throws Exception {
        JsonNode reply = RunningHost.call("GET", "/geocoding/reverseGeocode/48.8584/2.2945", null).json();
        assertEquals("Champ de Mars, 5 Avenue Anatole France, 75007 Paris, France",
                reply.get("addresses").get(0).get("displayName").asText());
    }

    @Test
    public void reverseGeocodeRefusesALatitudeThatIsNotANumber() throws Exception {
        // A latitude that doesn't parse as a number gives 500.
        assertEquals(500, RunningHost.call("GET", "/geocoding/reverseGeocode/north/2.2945", null).status);
    }
}
