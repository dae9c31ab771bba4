// Stand-in for the host platform; the class comment says what it replaces.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the host platform's geocoding service (the Locations API the module calls): a small
 * HTTP server on a loopback port that answers "Locations?q=text" with the gazetteer entries whose
 * name contains the text, and "Locations/lat,lon" with the entry nearest that point, in the JSON
 * shape BingGeocodeResponse reads.
 */
public class Locations {

    private final List<Object[]> places = new ArrayList<>();
    private HttpServer server;

    public Locations() throws IOException {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                Locations.class.getResourceAsStream("/gazetteer.tsv"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                if (line.isBlank() || line.startsWith("#")) {
                    continue;
                }
                String[] parts = line.split("\t");
                places.add(new Object[] {parts[0], Double.valueOf(parts[1]), Double.valueOf(parts[2])});
            }
        }
    }

    /** Starts on a free loopback port; returns the base URL of the Locations resource. */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/REST/v1/Locations", this::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/REST/v1/Locations";
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        List<Object[]> found = new ArrayList<>();
        int status = 200;
        try {
            String path = exchange.getRequestURI().getPath();
            String point = path.substring("/REST/v1/Locations".length()).replaceFirst("^/", "");
            if (!point.isEmpty()) {
                String[] latLon = point.split(",");
                double lat = Double.parseDouble(latLon[0]);
                double lon = Double.parseDouble(latLon[1]);
                // A point lookup returns the single nearest gazetteer entry, and a text query only
                // matches entry names by substring, where the real service geocodes addresses.
                places.stream().min(Comparator.comparingDouble(p -> distance(p, lat, lon))).ifPresent(found::add);
            } else {
                String text = parameter(exchange.getRequestURI().getRawQuery(), "q").toLowerCase(Locale.ROOT);
                for (Object[] place : places) {
                    if (!text.isEmpty() && ((String) place[0]).toLowerCase(Locale.ROOT).contains(text)) {
                        found.add(place);
                    }
                }
            }
        } catch (RuntimeException e) {
            status = 400;
        }
        List<Object> resources = new ArrayList<>();
        for (Object[] place : found) {
            Map<String, Object> resource = new LinkedHashMap<>();
            resource.put("name", place[0]);
            // Each resource carries only a name and a point, while the real service's resources
            // also carry fields such as an address and a bounding box.
            resource.put("point", Map.of("type", "Point", "coordinates", List.of(place[1], place[2])));
            resources.add(resource);
        }
        Map<String, Object> resourceSet = new LinkedHashMap<>();
        resourceSet.put("estimatedTotal", resources.size());
        resourceSet.put("resources", resources);
        Map<String, Object> reply = new LinkedHashMap<>();
        // Credentials are always reported valid and no key parameter is read, whereas the real
        // service checks the key sent with each request and reports failed authentication.
        reply.put("authenticationResultCode", "ValidCredentials");
        reply.put("resourceSets", List.of(resourceSet));
        byte[] body = new ObjectMapper().writeValueAsBytes(reply);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String parameter(String rawQuery, String name) {
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8).trim();
                }
            }
        }
        return "";
    }

    private static double distance(Object[] place, double lat, double lon) {
        double dLat = (Double) place[1] - lat;
        double dLon = ((Double) place[2] - lon) * Math.cos(Math.toRadians(lat));
        return dLat * dLat + dLon * dLon;
    }
}
