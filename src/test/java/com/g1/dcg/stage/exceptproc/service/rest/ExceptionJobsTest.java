/*
 * Drives the exception service's REST routes on a running host through RunningHost.call and checks
 * each answer. A class-wide setup adds a fixed set of records to ExOrders and ExCustomers, and
 * most tests only read these. Tests that change records add their own under separate dataflow
 * names, so their changes don't shift the fixed counts. Helpers build records in the client's
 * shape, post them and read back lists, counts, versions and the stored per-user counts, some
 * through beans of the module context. The settings test puts every setting back in a finally
 * block, since settings outlive a test.
 */
package com.g1.dcg.stage.exceptproc.service.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static standin.RunningHost.call;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.g1.dcg.stage.exceptproc.jaxb.Field;
import com.g1.dcg.stage.exceptproc.jaxb.SimpleFieldType;
import com.g1.dcg.stage.exceptproc.monitor.RevalidateAction;
import com.g1.dcg.stage.exceptproc.service.ExceptionManager;
import com.g1.dcg.stage.exceptproc.service.ExceptionProvider;
import com.g1.dcg.stage.exceptproc.service.ExceptionRecord;
import com.g1.dcg.stage.exceptproc.service.repo.PersistentUserCounts;
import com.g1.dcg.stage.exceptproc.service.repo.UserCountsKey;
import com.g1.dcg.stage.exceptproc.service.repo.UserCountsPersistenceManager;

import standin.AuditLog;
import standin.RunningHost;

/** The /exception and /settings jobs, on records added through POST /exception/add. */
public class ExceptionJobsTest {

    /**
     * NAMES is a condition in name/metric/domain form for rec to split; here the domain is Name
     * and the metric Completeness.
     */
    private static final String ORDERS = "ExOrders", CUSTOMERS = "ExCustomers", NAMES = "NameCheck/Completeness/Name";
    /**
     * Sent as every record's dataTypes and used by stageMetadata for field types; the metadata
     * fallback test expects exactly these six fields.
     */
    private static final Map<String, String> TYPES = Map.of("Name", "string", "Age", "integer", "City", "string",
            "Group", "string", "CustomerId", "string", "Secret", "string");

    /** One record as a client sends it: its matched condition as name/metric/domain, its data as name, value pairs. */
    private static Map<String, Object> rec(String dataflow, String stage, String user, String job, String condition,
            Object... data) {
        // A LinkedHashMap keeps the data fields in argument order.
        Map<String, Object> values = new LinkedHashMap<>();
        // data alternates name and value; an odd count throws at data[i + 1], and a name that
        // isn't a String throws at the cast.
        for (int i = 0; i < data.length; i += 2) {
            values.put((String) data[i], data[i + 1]);
        }
        // The condition must have three slash-separated parts or c[1] and c[2] throw;
        // "AgeCheck/Accuracy/Age" gives name AgeCheck, metric Accuracy and domain Age.
        String[] c = condition.split("/");
        // Copied into a HashMap because Map.of is immutable and callers, like the setup, still put
        // into the metadata.
        Map<String, Object> metadata = new HashMap<>(Map.of("dataflowName", dataflow, "stageLabel", stage, "username", user,
                "jobId", job, "recordtype", "exception", "dataTypes", TYPES,
                "matchedConditions", List.of(Map.of("name", c[0], "metric", c[1], "domain", c[2]))));
        // groupColumn is set only for records that carry a Group value, so records without one are
        // never grouped.
        if (values.containsKey("Group")) {
            metadata.put("groupColumn", "Group");
        }
        // The outer map is mutable too, and its "metadata" entry is the same mutable map built
        // above.
        return new HashMap<>(Map.of("metadata", metadata, "data", values));
    }

    /**
     * Posts the records as one JSON list in the given user's name and fails with the reply body as
     * message unless the status is 200; tests read the reply as the added records in order.
     */
    private static JsonNode add(String user, Object... records) throws Exception {
        RunningHost.Reply reply = call("POST", "/exception/add", List.of(records), user);
        assertEquals(reply.body, 200, reply.status);
        return reply.json();
    }

    private static JsonNode post(String path, Object body, String user) throws Exception {
        RunningHost.Reply reply = call("POST", path, body, user);
        assertEquals(reply.body, 200, reply.status);
        return reply.json();
    }

    /**
     * The list route wraps its records in an "exceptions" array; only that array is returned.
     */
    private static JsonNode list(Object selection, String user) throws Exception {
        return post("/exception/list", selection, user).get("exceptions");
    }

    /**
     * The count route answers with a bare number.
     */
    private static long count(Object selection, String user) throws Exception {
        return post("/exception/list/count", selection, user).asLong();
    }

    /**
     * Each record must have the field in its data, or get returns null and asText throws.
     */
    private static List<String> values(JsonNode records, String field) {
        List<String> values = new ArrayList<>();
        records.forEach(r -> values.add(r.get("data").get(field).asText()));
        return values;
    }

    /** The Write Exceptions stage's call: field order, hidden, lookups, fields, read-only, revalidate action. */
    private static void stageMetadata(String dataflow, String stage, List<String> readOnly, RevalidateAction action)
            throws Exception {
        // This order sets the column indexes: the metadata test expects Name 0, Age 1, City 2,
        // Group 3 and CustomerId 4.
        List<String> names = List.of("Name", "Age", "City", "Group", "CustomerId", "Secret");
        List<Field> fields = new ArrayList<>();
        for (String name : names) {
            Field field = new Field(name);
            field.setFieldType(new SimpleFieldType(TYPES.get(name)));
            fields.add(field);
        }
        // Set straight on the provider, not over REST: field order, Secret hidden, City looked up
        // in Cities, the fields, the read-only names and the revalidate action.
        RunningHost.get().getModuleContext().getBean(ExceptionProvider.class).setStageMetadata(dataflow, stage, names,
                List.of("Secret"), Map.of("City", "Cities"), fields, readOnly, action);
    }

    /**
     * The cast lets tests put into and remove from a reply's metadata before sending it back; it
     * fails if metadata isn't a JSON object.
     */
    private static ObjectNode meta(JsonNode record) {
        return (ObjectNode) record.get("metadata");
    }

    private static ObjectNode data(JsonNode record) {
        return (ObjectNode) record.get("data");
    }

    /** POST /exception/update as the given user: the status code. */
    private static int update(String user, JsonNode... records) throws Exception {
        // Only the status is returned, with no 200 check, so tests can expect 204 or 500.
        return call("POST", "/exception/update", List.of(records), user).status;
    }

    /** The stored user counts of one user, dataflow, stage and job: approved/not approved. */
    private static String counts(String user, String dataflow, String stage, String job) throws Exception {
        // Counts are stored per user, dataflow, stage and job together.
        PersistentUserCounts counts = RunningHost.get().getModuleContext().getBean(UserCountsPersistenceManager.class)
                .get(new UserCountsKey(user, dataflow, stage, job));
        // Two unapproved records give "0/2"; "none" means nothing is stored for the key, which
        // differs from "0/0".
        return counts == null ? "none" : counts.approved + "/" + counts.notApproved;
    }

    /** Two dataflows, two stages, three users; in ExOrders/WriteA the records are grouped by Group. */
    @BeforeClass
    public static void addRecords() throws Exception {
        // Only ExOrders/WriteA gets stage metadata, with CustomerId read-only and no revalidate
        // action; WriteB has none, so its field metadata comes from the records.
        stageMetadata(ORDERS, "WriteA", List.of("CustomerId"), null);
        // Ann Copy has no CustomerId and becomes a groupNonException record: lists and counts
        // leave it out, while the duplicate routes still return it.
        Map<String, Object> nonException = rec(ORDERS, "WriteA", "steward", "J1", NAMES,
                "Name", "Ann Copy", "Age", 40, "City", "Rome", "Group", "G1", "Secret", "s0");
        ((Map<String, Object>) nonException.get("metadata")).put("recordtype", "groupNonException");
        // The steward owns Ann, Bob and Ann Copy in group G1, the clerk owns Cid in G2 and the
        // analyst owns Dee in G3, all in job J1.
        add("admin",
                rec(ORDERS, "WriteA", "steward", "J1", NAMES,
                        "Name", "Ann", "Age", 41, "City", "Rome", "Group", "G1", "CustomerId", "C1", "Secret", "s1"),
                rec(ORDERS, "WriteA", "steward", "J1", "AgeCheck/Accuracy/Age",
                        "Name", "Bob", "Age", 9, "City", "Oslo", "Group", "G1", "CustomerId", "C2", "Secret", "s2"),
                nonException,
                rec(ORDERS, "WriteA", "clerk", "J1", NAMES,
                        "Name", "Cid", "Age", 100, "City", "Rome", "Group", "G2", "CustomerId", "C3", "Secret", "s3"),
                rec(ORDERS, "WriteA", "analyst", "J1", "CityCheck/Validity/Address",
                        "Name", "Dee", "Age", 52, "City", "Lima", "Group", "G3", "CustomerId", "C4", "Secret", "s4"));
        // The two ExCustomers/WriteB records have an empty job id and share group K1; the
        // duplicates test finds them through the route that has no job id.
        add("admin", rec(ORDERS, "WriteB", "steward", "J1", "AgeCheck/Accuracy/Age", "Name", "Eve", "Age", 33),
                rec(CUSTOMERS, "WriteA", "analyst", "J2", NAMES, "Name", "Fay", "Age", 27),
                rec(CUSTOMERS, "WriteA", "clerk", "J2", "CityCheck/Validity/Address", "Name", "Gus", "City", "Kiev"),
                rec(CUSTOMERS, "WriteB", "steward", "", NAMES,
                        "Name", "Hal", "Group", "K1"),
                rec(CUSTOMERS, "WriteB", "steward", "", NAMES,
                        "Name", "Ida", "Group", "K1"));
    }

    @Test
    public void addStoresTheRecordsAndCountsThemPerUser() throws Exception {
        // Sent by the clerk, but two of the three records are owned by the steward.
        JsonNode added = add("clerk", rec("ExAdd", "WriteA", "steward", "J7", NAMES, "Name", "Jo"),
                rec("ExAdd", "WriteA", "steward", "J7", NAMES, "Name", "Kim"),
                rec("ExAdd", "WriteA", "clerk", "J7", NAMES, "Name", "Lou"));
        assertEquals(3, added.size());
        // lastModifiedBy is the caller who added the record, not the username it is assigned to.
        assertEquals("clerk", added.get(0).get("metadata").get("lastModifiedBy").asText());
        assertEquals(List.of("Jo", "Kim"), values(list(Map.of("dataflowName", "ExAdd", "username", "steward"), null), "Name"));
        // Counts are kept per owner: the steward's two unapproved records give 0/2 and the clerk's
        // one gives 0/1.
        assertEquals("0/2", counts("steward", "ExAdd", "WriteA", "J7"));
        assertEquals("0/1", counts("clerk", "ExAdd", "WriteA", "J7"));
        // Without a username filter the count covers all three owners.
        assertEquals(3, count(Map.of("dataflowName", "ExAdd"), null));
    }

    @Test
    public void listFiltersByFieldDomainAndStageAndLeavesOutHiddenFieldsAndGroupNonExceptions() throws Exception {
        // Ann Copy is also in Rome but is a groupNonException record, so only Ann and Cid come
        // back.
        JsonNode rome = list(Map.of("dataflowName", ORDERS, "stageLabel", "WriteA", "filterOptions",
                List.of(Map.of("fieldName", "City", "operator", "equal", "value", "Rome", "type", "string"))), null);
        assertEquals(List.of("Ann", "Cid"), values(rome, "Name"));
        // Secret is hidden by the stage metadata, so the reply leaves it out even though the
        // record was stored with it.
        assertFalse(rome.get(0).get("data").has("Secret"));
        // Completeness is the metric of NAMES; Bob and Dee matched other conditions and Ann Copy
        // is left out.
        assertEquals(List.of("Ann", "Cid"), values(list(Map.of("dataflowName", ORDERS, "metric", "Completeness"), null), "Name"));
        assertEquals(List.of("Eve"), values(list(Map.of("dataflowName", ORDERS, "stageLabel", "WriteB"), null), "Name"));
        // Four records: Ann, Bob, Cid and Dee; Ann Copy is not counted.
        assertEquals(4, count(Map.of("dataflowName", ORDERS, "stageLabel", "WriteA"), null));
        assertEquals(2, count(Map.of("dataflowName", ORDERS, "domain", "Name"), null));
        // No type and no stage are given; the records whose City starts with R are Ann and Cid,
        // since Eve in WriteB has no City.
        assertEquals(2, count(Map.of("dataflowName", ORDERS, "filterOptions",
                List.of(Map.of("fieldName", "City", "operator", "startWith", "value", "R"))), null));
    }

    @Test
    public void pagingAndSortingOnADataFieldFollowTheFieldType() throws Exception {
        // Age is typed integer, so the order is 9, 41, 52, 100 (Bob, Ann, Dee, Cid); as text "100"
        // would sort before "41" and "9" would come last.
        Map<String, Object> selection = new HashMap<>(Map.of("dataflowName", ORDERS, "stageLabel", "WriteA",
                "sortFields", List.of(Map.of("fieldname", "Age", "ascending", true))));
        assertEquals(List.of("Bob", "Ann", "Dee", "Cid"), values(list(selection, null), "Name"));
        selection.put("sortFields", List.of(Map.of("fieldname", "Age", "ascending", false)));
        // Descending gives Cid, Dee, Ann, Bob; skipping one and taking two gives Dee, Ann.
        selection.put("startWith", 1);
        selection.put("size", 2);
        assertEquals(List.of("Dee", "Ann"), values(list(selection, null), "Name"));
        // Only four records match, so starting at 3 leaves just the last one, Bob.
        selection.put("startWith", 3);
        assertEquals(List.of("Bob"), values(list(selection, null), "Name"));
        // The metadata: prefix sorts on a metadata field: analyst (Dee) comes before clerk (Cid),
        // and size 2 cuts off the steward's records.
        selection.put("sortFields", List.of(Map.of("fieldname", "metadata:username", "ascending", true)));
        selection.put("startWith", 0);
        assertEquals(List.of("Dee", "Cid"), values(list(selection, null), "Name"));
    }

    @Test
    public void duplicatesAreTheRecordsSharingTheGroupValue() throws Exception {
        // All three of the steward's G1 records come back, Ann Copy included, even though lists
        // leave that record out.
        JsonNode group = post("/exception/listDuplicates", Map.of("dataflowName", ORDERS, "stageLabel", "WriteA",
                "username", "steward"), null).get("exceptions");
        assertEquals(3, group.size());
        assertTrue(values(group, "Name").containsAll(List.of("Ann", "Bob", "Ann Copy")));

        Map<String, Object> g1 = Map.of("fieldName", "Group", "value", "G1", "type", "string");
        // The path carries user, dataflow, stage and job; the body names the group field and
        // value.
        assertEquals(3, post("/exception/list/duplicates/steward/" + ORDERS + "/WriteA/J1", g1, null).get("exceptions").size());
        // The clerk owns no record in G1.
        assertEquals(0, post("/exception/list/duplicates/clerk/" + ORDERS + "/WriteA/J1", g1, null).get("exceptions").size());
        // Without a job id the route looks for records whose job id is empty.
        assertEquals(0, post("/exception/list/duplicates/steward/" + ORDERS + "/WriteA/", g1, null).get("exceptions").size());
        // The value is padded with spaces and has no type, yet the test expects both K1 records.
        JsonNode k1 = post("/exception/list/duplicates/steward/" + CUSTOMERS + "/WriteB/",
                Map.of("fieldName", "Group", "value", " K1 "), null).get("exceptions");
        // Sorted before comparing, since the test fixes no order for the duplicates.
        assertEquals(List.of("Hal", "Ida"), values(k1, "Name").stream().sorted().toList());
    }

    @Test
    public void fieldMetadataComesFromTheStageOrElseFromTheNewestRecord() throws Exception {
        List<String> fields = new ArrayList<>();
        // Each field becomes "name type [read-only ]lookup index"; a null lookupName prints as
        // "null" through asText.
        call("GET", "/exception/metadata/" + ORDERS + "/WriteA/", null).json().forEach(f -> fields.add(f.get("name").asText()
                + " " + f.get("dataType").asText() + (f.get("readOnly").asBoolean() ? " read-only " : " ")
                + f.get("lookupName").asText() + " " + f.get("columnIndex").asText()));
        // Sorted by name, not by column index; Secret is hidden and so absent, and only CustomerId
        // is read-only.
        assertEquals(List.of("Age integer null 1", "City string Cities 2", "CustomerId string read-only null 4",
                "Group string null 3", "Name string null 0"), fields);

        // WriteB has no stage metadata, so the fields come from a record's dataTypes: all six,
        // without column indexes.
        JsonNode fallback = call("GET", "/exception/metadata/" + ORDERS + "/WriteB/", null).json();
        assertEquals(TYPES.size(), fallback.size());
        assertTrue(fallback.get(0).get("columnIndex").isNull());
    }

    @Test
    public void updateSavesCommentStatusApprovalAndDataAsNewVersions() throws Exception {
        // Ned and Ole share group D1 and are later updated together.
        JsonNode added = add("admin", rec("ExUpdate", "WriteA", "steward", "J3", NAMES, "Name", "Max"),
                rec("ExUpdate", "WriteA", "clerk", "J3", NAMES, "Name", "Ned", "Group", "D1"),
                rec("ExUpdate", "WriteA", "clerk", "J3", NAMES, "Name", "Ole", "Group", "D1"));
        JsonNode max = added.get(0);
        // The edited reply itself is sent back as the update.
        meta(max).put("comment", "checked").put("approved", true);
        data(max).put("Name", "Maxine");
        // The update answers 204 with no body.
        assertEquals(204, update("steward", max));

        JsonNode saved = list(Map.of("dataflowName", "ExUpdate", "username", "steward"), null).get(0);
        assertEquals("Maxine", saved.get("data").get("Name").asText());
        // Approving the record sets its status to resolved.
        assertEquals("resolved", saved.get("metadata").get("status").asText());
        assertEquals("checked", saved.get("metadata").get("comment").asText());
        // The versions route returns the original and then the update, numbered 1.1 and carrying
        // the comment.
        JsonNode versions = call("GET", "/exception/" + max.get("id").asText() + "/versions", null).json();
        assertEquals(List.of("Max", "Maxine"), values(versions, "Name"));
        assertEquals("1.1 checked", versions.get(1).get("version").asText() + " " + versions.get(1).get("comment").asText());

        List<JsonNode> group = List.of(added.get(1), added.get(2));
        group.forEach(r -> meta(r).put("comment", "same person"));
        // The duplicate group is updated in one call in the clerk's name; with no approval the
        // status becomes edited.
        assertEquals(204, call("POST", "/exception/updateDuplicates", group, "clerk").status);
        JsonNode edited = list(Map.of("dataflowName", "ExUpdate", "username", "clerk"), null);
        edited.forEach(r -> assertEquals("edited same person", r.get("metadata").get("status").asText() + " "
                + r.get("metadata").get("comment").asText()));
        assertEquals(2, edited.size());
    }

    @Test
    public void updateKeepsHiddenFieldsAndRefusesReadOnlyChangesAsTheCodeDoes() throws Exception {
        // Two read-only fields here: CustomerId and CollectionRecordType.
        stageMetadata("ExGuard", "WriteA", List.of("CustomerId", "CollectionRecordType"), null);
        add("admin", rec("ExGuard", "WriteA", "steward", "J4", NAMES,
                "Name", "Pat", "CustomerId", "C9", "Secret", "kept", "CollectionRecordType", "Candidate"));
        JsonNode shown = list(Map.of("dataflowName", "ExGuard", "stageLabel", "WriteA"), null).get(0);
        String id = shown.get("id").asText();
        // The list reply leaves out the hidden Secret, so updates built from it don't carry it.
        assertFalse(shown.get("data").has("Secret"));

        data(shown).put("Name", "Patty");
        assertEquals(204, update("steward", shown));
        // The second version still has "kept" for Secret, though the update had no Secret field.
        JsonNode latest = call("GET", "/exception/" + id + "/versions", null).json().get(1).get("data");
        assertEquals("kept", latest.get("Secret").asText());

        // Changing the read-only CustomerId is refused with 500.
        data(shown).put("CustomerId", "C10").put("Name", "Pam");
        assertEquals(500, update("steward", shown));
        // Leaving a read-only field out is refused as well.
        data(shown).remove("CustomerId");
        assertEquals(500, update("steward", shown));
        // CollectionRecordType may not change from Candidate to Other.
        data(shown).put("CustomerId", "C9").put("CollectionRecordType", "Other");
        assertEquals(500, update("steward", shown));
        // Still two versions: none of the refused updates were saved.
        assertEquals(2, call("GET", "/exception/" + id + "/versions", null).json().size());

        // The test expects this read-only change to BestOfBreed to go through, and with it the
        // Name change to Pam made earlier.
        data(shown).put("CollectionRecordType", "BestOfBreed");
        assertEquals(204, update("steward", shown));
        assertEquals("Pam", list(Map.of("dataflowName", "ExGuard"), null).get(0).get("data").get("Name").asText());
    }

    @Test
    public void userCountsFollowAddApprovalReassignmentAndDelete() throws Exception {
        JsonNode added = add("admin", rec("ExCounts", "WriteA", "steward", "J5", NAMES, "Name", "Quin"),
                rec("ExCounts", "WriteA", "steward", "J5", NAMES, "Name", "Rod"));
        assertEquals("0/2", counts("steward", "ExCounts", "WriteA", "J5"));

        JsonNode quin = added.get(0);
        // Approving one of two records gives 1/1; taking approval back restores 0/2.
        meta(quin).put("approved", true);
        update("steward", quin);
        assertEquals("1/1", counts("steward", "ExCounts", "WriteA", "J5"));
        meta(quin).put("approved", false);
        update("steward", quin);
        assertEquals("0/2", counts("steward", "ExCounts", "WriteA", "J5"));

        JsonNode rod = added.get(1);
        // Reassigning and approving in one update moves the record out of the steward's counts and
        // into the clerk's as approved.
        meta(rod).put("username", "clerk").put("approved", true);
        update("steward", rod);
        assertEquals("0/1", counts("steward", "ExCounts", "WriteA", "J5"));
        assertEquals("1/0", counts("clerk", "ExCounts", "WriteA", "J5"));
        // Only Rod is approved now.
        assertEquals(1, count(Map.of("dataflowName", "ExCounts", "isApproved", true), null));

        // Deletes come from the Read Exceptions stage's remover, which hands the provider the stored records.
        ExceptionRecord stored = RunningHost.get().getModuleContext().getBean(ExceptionManager.class)
                .findException(rod.get("id").asText());
        // Deleting the clerk's only record removes the stored counts entirely ("none", not "0/0"),
        // and only Quin remains.
        RunningHost.get().getModuleContext().getBean(ExceptionProvider.class).deleteExceptions(List.of(stored));
        assertEquals("none", counts("clerk", "ExCounts", "WriteA", "J5"));
        assertEquals(1, count(Map.of("dataflowName", "ExCounts"), null));
    }

    @Test
    public void aUserWithoutWriteCountsAndFindsOnlyTheExceptionsAssignedToThatUser() throws Exception {
        // The last argument is the caller; the steward counts all four WriteA records, not only
        // its own three.
        assertEquals(4, count(Map.of("dataflowName", ORDERS, "stageLabel", "WriteA"), "steward"));
        // The analyst counts only Dee, the one record assigned to it.
        assertEquals(1, count(Map.of("dataflowName", ORDERS, "stageLabel", "WriteA"), "analyst"));
        // Asking for the steward's records, the analyst gets none.
        assertEquals(0, count(Map.of("dataflowName", ORDERS, "username", "steward"), "analyst"));
        // The clerk gets all three of the steward's ExOrders records: Ann and Bob in WriteA and
        // Eve in WriteB.
        assertEquals(3, count(Map.of("dataflowName", ORDERS, "username", "steward"), "clerk"));

        assertEquals("[\"WriteA\",\"WriteB\"]", stages(ORDERS, "steward", "steward"));
        // The analyst gets an empty list for the steward's dataflows.
        assertEquals("[]", call("GET", "/exception/dataflows/steward", null, "analyst").body);
        assertEquals("[\"WriteA\"]", stages(ORDERS, "analyst", "analyst"));
        assertEquals("[\"WriteA\"]", stages(CUSTOMERS, "analyst", "analyst"));
        // The clerk asking for the analyst's stages gets the same as the analyst itself.
        assertEquals("[\"WriteA\"]", stages(CUSTOMERS, "analyst", "clerk"));
    }

    /** The stages GET /exception/dataflows/{username} gives for one dataflow, asked by the caller. */
    private static String stages(String dataflow, String username, String caller) throws Exception {
        // Each entry names a dataflow and lists its stages.
        for (JsonNode found : call("GET", "/exception/dataflows/" + username, null, caller).json()) {
            if (dataflow.equals(found.get("name").asText())) {
                return found.get("stages").toString();
            }
        }
        // null when the dataflow isn't listed, so the comparing assertion fails.
        return null;
    }

    @Test
    public void filterOptionsAreTheJobsDomainsAndMetricsOfAUsersStage() throws Exception {
        JsonNode options = call("GET", "/exception/filterOptions/steward/" + ORDERS + "/WriteA", null).json();
        // All three of the steward's records in this stage belong to job J1.
        assertEquals("[\"J1\"]", options.get("jobIds").toString());
        // The domains and metrics come back sorted: Ann and Ann Copy give Name and Completeness,
        // Bob gives Age and Accuracy.
        assertEquals("[\"Age\",\"Name\"]", options.get("domains").toString());
        assertEquals("[\"Accuracy\",\"Completeness\"]", options.get("metrics").toString());
        // The steward has no records in ExCustomers/WriteA, so every list is empty.
        JsonNode none = call("GET", "/exception/filterOptions/steward/" + CUSTOMERS + "/WriteA", null).json();
        assertEquals(0, none.get("jobIds").size());
        assertEquals(0, none.get("domains").size());
    }

    @Test
    public void collectionNumberIsHandedOutOnceAndCanBeReset() throws Exception {
        assertEquals(204, call("POST", "/exception/collectionNumber/500", null).status);
        // Each GET hands out the current number and moves on: 500 and then 501.
        assertEquals(500, call("GET", "/exception/collectionNumber", null).json().asLong());
        assertEquals(501, call("GET", "/exception/collectionNumber", null).json().asLong());
    }

    @Test
    public void settingsSwitchAuditingReportingTrackingAndMonthsKept() throws Exception {
        // The host's audit log keeps its entries as a list of strings, newest last.
        List<String> trail = RunningHost.get().getHostContext().getBean(AuditLog.class).trail;
        try {
            // Settings are posted as key/value pairs, and the reply gives them back in the same
            // order.
            JsonNode saved = post("/settings", List.of(Map.of("key", "doAuditing", "value", false),
                    Map.of("key", "doReporting", "value", false), Map.of("key", "doTrackingProgress", "value", false),
                    Map.of("key", "keepDQPerformanceMonths", "value", 3)), null);
            assertEquals("[false,false,false,3]", valuesOf(saved));
            assertEquals("[false,false,false,3]", valuesOf(call("GET", "/settings", null).json()));
            // Turning auditing off is itself the last entry written.
            assertTrue(trail.get(trail.size() - 1).contains("BSM Auditing=Off"));
            int before = trail.size();
            list(Map.of("dataflowName", ORDERS), null);
            // With auditing off, a list call adds no entry.
            assertEquals(before, trail.size());

            post("/settings", List.of(Map.of("key", "doAuditing", "value", true)), null);
            assertTrue(trail.get(trail.size() - 1).contains("BSM Auditing=On"));
            list(Map.of("dataflowName", ORDERS), null);
            // With auditing on, a read is logged with the dataflow it asked for.
            assertTrue(trail.get(trail.size() - 1).contains("Exception Read {DataflowName=ExOrders}"));
        } finally {
            // Runs even when an assertion fails, setting all three switches on and keeping six
            // months.
            post("/settings", List.of(Map.of("key", "doAuditing", "value", true), Map.of("key", "doReporting", "value", true),
                    Map.of("key", "doTrackingProgress", "value", true), Map.of("key", "keepDQPerformanceMonths", "value", 6)), null);
        }
    }

    private static String valuesOf(JsonNode settings) {
        List<String> values = new ArrayList<>();
        settings.forEach(s -> values.add(s.get("value").asText()));
        // Spaces are stripped so "[false, false, false, 3]" compares as "[false,false,false,3]".
        return values.toString().replace(" ", "");
    }
}
