/*
 * Exercises the host's configuration endpoints over REST through call: lookups, data domains,
 * quality metrics, search tools, KPIs and per-user web UI settings. Most tests save with a POST,
 * read back with a GET and often delete what they made at the end, leaving little behind in the
 * shared store. Several tests check values the service fills in by itself, or seeding that happens
 * when the store is empty.
 */
package com.g1.dcg.stage.exceptproc.service.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static standin.RunningHost.call;

import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.g1.dcg.stage.exceptproc.monitor.DataDomainPersistenceManager;

import standin.RunningHost;

public class ConfigurationJobsTest {

    @Test
    public void lookupsAreSavedListedAndDeletedUnderBothPaths() throws Exception {
        // Saving a lookup answers 204; it then shows up under the /configuration prefix too, with
        // its values in posted order.
        assertEquals(204, call("POST", "/lookup/Colours", List.of(
                Map.of("value", "R", "label", "Red"), Map.of("value", "G", "label", "Green")), null).status);
        assertTrue(call("GET", "/configuration/lookup/names", null).json().toString().contains("\"Colours\""));
        JsonNode values = call("GET", "/configuration/lookup/values/Colours", null).json();
        assertEquals("Green", values.get(1).get("label").asText());

        // A post replaces a lookup's values rather than adding to them, so only Blue remains.
        call("POST", "/configuration/lookup/Colours", List.of(Map.of("value", "B", "label", "Blue")), null);
        assertEquals("[{\"value\":\"B\",\"label\":\"Blue\"}]", call("GET", "/lookup/values/Colours", null).body);

        call("DELETE", "/lookup/Colours", null);
        assertFalse(call("GET", "/lookup/names", null).body.contains("\"Colours\""));
    }

    @Test
    public void domainsAreSeededThenSavedWithANotificationAndDeleted() throws Exception {
        assertTrue(call("GET", "/configuration/domains", null).body.contains("\"name\":\"Address\""));
        // The saved domain comes back in the answer, notification included.
        JsonNode saved = call("POST", "/configuration/domain", Map.of("name", "Vehicle", "notification",
                Map.of("destinations", List.of("steward"), "subject", "Vehicles", "threshold", 3)), null).json();
        assertEquals(3, saved.get("notification").get("threshold").asInt());
        JsonNode read = call("GET", "/configuration/domain/Vehicle", null).json();
        assertEquals("steward", read.get("notification").get("destinations").get(0).asText());

        // Deleting the domain removes it from the list.
        call("DELETE", "/configuration/domain/Vehicle", null);
        assertFalse(call("GET", "/configuration/domains", null).body.contains("Vehicle"));
    }

    @Test
    public void metricsAreSeededThenSavedAndDeleted() throws Exception {
        assertTrue(call("GET", "/configuration/metrics", null).body.contains("\"name\":\"Completeness\""));
        // A metric is saved with a notification, then read back by name.
        call("POST", "/configuration/metric", Map.of("name", "Timeliness",
                "notification", Map.of("destinations", List.of("admin"), "threshold", 10)), null);
        assertEquals(10, call("GET", "/configuration/metric/Timeliness", null).json()
                .get("notification").get("threshold").asInt());

        call("DELETE", "/configuration/metric/Timeliness", null);
        assertFalse(call("GET", "/configuration/metrics", null).body.contains("Timeliness"));
    }

    @Test
    public void seedingHappensOnlyIntoAnEmptyStore() throws Exception {
        // Asset is deleted and the manager is started again. Because the store still holds other
        // domains, Asset is not put back, while the seeded Account remains.
        call("DELETE", "/configuration/domain/Asset", null);
        RunningHost.get().getModuleContext().getBean(DataDomainPersistenceManager.class).start();
        String domains = call("GET", "/configuration/domains", null).body;
        assertFalse(domains.contains("Asset"));
        assertTrue(domains.contains("Account"));
    }

    @Test
    public void postedSearchToolsReplaceTheStoredOnes() throws Exception {
        call("POST", "/configuration/searchTools", List.of(Map.of("name", "Maps"), Map.of("name", "Directory")), null);
        // Tools are read back sorted by name, Directory before Maps, not in the order they were
        // posted.
        assertEquals("[{\"name\":\"Directory\"},{\"name\":\"Maps\"}]", call("GET", "/configuration/searchTools", null).body);

        // A second post with one tool replaces both, and its answer lists only the tool kept.
        JsonNode kept = call("POST", "/configuration/searchTools", List.of(Map.of("name", "Maps")), null).json();
        assertEquals(1, kept.size());
        assertEquals("[{\"name\":\"Maps\"}]", call("GET", "/configuration/searchTools", null).body);
    }

    @Test
    public void postedKpisReplaceTheStoredOnesAndAKpiWithoutDestinationsIsRefused() throws Exception {
        call("POST", "/configuration/kpis", List.of(
                Map.of("id", "accuracy", "metric", "Accuracy", "destinations", List.of("admin"), "thresholdPercent", 5),
                Map.of("id", "names", "domain", "Name", "destinations", List.of("steward"), "periodUnit", "Week")), null);
        JsonNode kpis = call("GET", "/configuration/kpis", null).json();
        assertEquals(2, kpis.size());
        // The first KPI, accuracy, set neither periodUnit nor periodCount and reads back as Month
        // and 1; findValue reaches its periodUnit before the second KPI's Week.
        assertEquals("Month", kpis.findValue("periodUnit").asText());
        assertEquals(1, kpis.get(0).get("periodCount").asInt());

        JsonNode kept = call("POST", "/configuration/kpis", List.of(
                Map.of("id", "names", "domain", "Name", "destinations", List.of("clerk"), "message", "a\rb\r\nc")), null).json();
        assertEquals(1, kept.size());
        assertEquals("clerk", kept.get(0).get("destinations").get(0).asText());
        // A lone carriage return in the message becomes a carriage return plus line feed, while an
        // existing pair is kept as it is.
        assertEquals("a\r\nb\r\nc", kept.get(0).get("message").asText());
        assertTrue(call("GET", "/configuration/kpi/options", null).json().has("options"));

        // A KPI with no destinations fails with status 500, and the KPI stored before stays.
        assertEquals(500, call("POST", "/configuration/kpis", List.of(Map.of("id", "nobody")), null).status);
        assertEquals(1, call("GET", "/configuration/kpis", null).json().size());
    }

    @Test
    public void webUiSettingsAreKeptApartPerUser() throws Exception {
        // steward and clerk save different settings to the same path, and each reads back only its
        // own.
        call("POST", "/config/webuiConfig", Map.of("theme", "dark"), "steward");
        call("POST", "/config/webuiConfig", Map.of("theme", "light", "pageSize", "50"), "clerk");
        assertEquals(Map.of("theme", "dark"), RunningHost.JSON.convertValue(
                call("GET", "/config/webuiConfig", null, "steward").json(), Map.class));
        assertEquals("50", call("GET", "/config/webuiConfig", null, "clerk").json().get("pageSize").asText());
    }
}
