/*
 * Checks the management routes (counts, users, selection options, fields, jobs, reassigning and
 * deleting) and their async forms on exceptions added as admin through POST /exception/add. Each
 * test uses its own dataflow name so its counts don't mix with the others'. Async routes answer
 * with a task id in the body, and awaitCompleted polls /async/completed with it until the answer
 * is "true". Permissions are checked by calling the same routes as admin, steward and analyst. The
 * test that adds 5001 records deletes its dataflow in a finally block.
 */
package com.g1.dcg.stage.exceptproc.service.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static standin.RunningHost.call;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;

import standin.RunningHost;
import standin.RunningHost.Reply;

/** The steward's management jobs under /rest/manage and /rest/async, on exceptions added over REST. */
public class ManagementJobsTest {

    /** Adds n open exceptions of one owner to a job of the dataflow's stage "Check". */
    static void add(String dataflow, String job, String owner, int n) throws Exception {
        List<Object> records = new ArrayList<>();
        // Names run owner0, owner1, ... and Amount runs 0 to n - 1.
        for (int i = 0; i < n; i++) {
            records.add(Map.of("metadata", Map.of("status", "Open", "recordtype", "Exception", "jobId", job,
                    "dataflowName", dataflow, "username", owner, "stageLabel", "Check",
                    "dataTypes", Map.of("Name", "string", "Amount", "integer"),
                    "matchedConditions", List.of(Map.of("name", "c1", "domain", "Name", "metric", "Completeness"))),
                    "data", Map.of("Name", owner + i, "Amount", i)));
        }
        // Only the status is checked; the reply body is unused.
        assertEquals(200, call("POST", "/exception/add", records, "admin").status);
    }

    /**
     * Fails with the reply body as message unless the status is 200.
     */
    static JsonNode ok(String method, String path, Object body, String user) throws Exception {
        Reply reply = call(method, path, body, user);
        assertEquals(reply.body, 200, reply.status);
        return reply.json();
    }

    static JsonNode get(String path, String user) throws Exception {
        return ok("GET", path, null, user);
    }

    /** Open exceptions of one owner in a dataflow (and job), as the reassign count tells them. */
    static long owned(String dataflow, String owner, String job) throws Exception {
        // Map.of rejects null values, so without a job the jobId key is left out instead of set to
        // null.
        return ok("POST", "/manage/count/reassign", job == null ? Map.of("dataflowName", dataflow, "username", owner)
                : Map.of("dataflowName", dataflow, "username", owner, "jobId", job), "admin").asLong();
    }

    static JsonNode dataflowCounts(String dataflow, String user) throws Exception {
        // path, unlike get, returns a missing node when there is no entry, so tests can assert
        // isMissingNode.
        return get("/manage/counts/dataflow", user).path("detail").path(dataflow);
    }

    static void awaitCompleted(String taskId) throws Exception {
        // Polls up to 100 times, 100 ms apart, then asks once more so a task that never finishes
        // fails the test.
        for (int i = 0; i < 100 && !"true".equals(call("GET", "/async/completed/" + taskId, null).body); i++) {
            Thread.sleep(100);
        }
        assertEquals("true", call("GET", "/async/completed/" + taskId, null).body);
    }

    @Test
    public void statusCountsUsersSelectionOptionsAndFieldsAnswerFromTheAddedExceptions() throws Exception {
        add("MgCounts", "101", "cntann", 2);
        add("MgCounts", "101", "cntbob", 1);
        add("MgCounts", "102", "cntann", 1);

        JsonNode users = get("/manage/counts/users", "admin").get("detail");
        // cntann has two records in job 101 and one in 102.
        assertEquals(3, users.get("cntann").get("total").asInt());
        assertEquals(1, users.get("cntbob").get("notApproved").asInt());
        JsonNode dataflow = dataflowCounts("MgCounts", "admin");
        assertEquals(4, dataflow.get("total").asInt());
        assertEquals(4, dataflow.get("detail").get("Check").get("notApproved").asInt());
        JsonNode ann = get("/manage/counts/dataflow/user/cntann", "admin");
        assertEquals(3, ann.get("total").asInt());
        assertEquals(3, ann.get("detail").get("MgCounts").get("total").asInt());

        assertTrue(get("/manage/users", "admin").toString().contains("{\"username\":\"analyst\",\"emailAddress\":\"analyst@example.com\"}"));
        // Compared after sorting the keys; cntann's records span jobs 101 and 102.
        assertEquals("{\"dataflowName\":[\"MgCounts\"],\"domain\":[\"Name\"],\"jobId\":[\"101\",\"102\"],\"metric\":[\"Completeness\"],"
                + "\"stageLabel\":[\"Check\"]}", sorted(get("/manage/select/options/cntann", "admin")));
        // The field types come from the records' dataTypes.
        assertEquals("{\"Amount\":\"integer\",\"Name\":\"string\"}", sorted(get("/manage/fields/MgCounts/Check", "admin")));

        // Rows are shown to their owner or to a user with WRITE; the analyst (READ only) sees none.
        assertTrue(dataflowCounts("MgCounts", "analyst").isMissingNode());
        // The analyst gets a total of 0 for cntann rather than an error.
        assertEquals(0, get("/manage/counts/dataflow/user/cntann", "analyst").get("total").asInt());
    }

    private static String sorted(JsonNode node) throws Exception {
        // Converting to a TreeMap orders the top-level keys, so the string comparison doesn't
        // depend on the reply's key order.
        return RunningHost.JSON.writeValueAsString(RunningHost.JSON.treeToValue(node, TreeMap.class));
    }

    @Test
    public void jobsOfferedForUpdateAndDeleteFollowThePermissions() throws Exception {
        add("MgJobs", "201", "steward", 2);
        add("MgJobs", "202", "jobbob", 1);
        String job201 = "{\"dataflowName\":\"MgJobs\",\"jobId\":\"201\"}";
        String job202 = "{\"dataflowName\":\"MgJobs\",\"jobId\":\"202\"}";

        // The steward sees both jobs, 201 and then 202, offered for update, including jobbob's.
        assertTrue(get("/manage/updateJobs", "steward").toString().contains(job201 + "," + job202));
        assertFalse(get("/manage/updateJobs", "analyst").toString().contains("MgJobs"));
        assertTrue(get("/manage/deleteJobs", "admin").toString().contains(job201 + "," + job202));
        // The steward is offered no MgJobs job for deleting.
        assertFalse(get("/manage/deleteJobs", "steward").toString().contains("MgJobs"));

        assertEquals(3, get("/manage/count/job/MgJobs", "admin").asInt());
        assertEquals(2, get("/manage/count/job/MgJobs/201", "admin").asInt());
        // The steward's count for the dataflow is 0, though it owns two of its records.
        assertEquals(0, get("/manage/count/job/MgJobs", "steward").asInt());
    }

    @Test
    public void reassignMovesAtMostTheMaximumJobByJobAndKeepsTheCounts() throws Exception {
        add("MgReassign", "301", "refrom", 3);
        add("MgReassign", "302", "refrom", 2);
        Map<String, String> fromOwner = Map.of("dataflowName", "MgReassign", "username", "refrom");
        // Three records in job 301 and two in 302.
        assertEquals(5, ok("POST", "/manage/count/reassign", fromOwner, "admin").asInt());

        // With a maximum of 2, job 301 is used first: two move, three stay.
        assertEquals(204, call("POST", "/manage/reassign/reto?maximum=2", fromOwner, "admin").status);
        assertEquals(2, owned("MgReassign", "reto", "301"));
        assertEquals(3, owned("MgReassign", "refrom", null));

        // The balance carries over to the next job once the first one is used up.
        call("POST", "/manage/reassign/reto?maximum=2", fromOwner, "admin");
        // Job 301 had one left, so the second move takes it and one from 302.
        assertEquals(3, owned("MgReassign", "reto", "301"));
        assertEquals(1, owned("MgReassign", "reto", "302"));

        // Without a maximum every remaining record moves.
        call("POST", "/manage/reassign/reto", fromOwner, "admin");
        assertEquals(0, owned("MgReassign", "refrom", null));
        assertEquals(5, owned("MgReassign", "reto", null));
        JsonNode users = get("/manage/counts/users", "admin").get("detail");
        // An owner with no records left drops out of the user counts.
        assertFalse(users.has("refrom"));
        assertEquals(5, users.get("reto").get("total").asInt());
        assertEquals(5, dataflowCounts("MgReassign", "admin").get("total").asInt());
    }

    @Test
    public void aFilteredReassignMovesTheWholeGroupsOfTheMatchesInEveryStage() throws Exception {
        addGrouped("MgGrouped", "A", "x.1", "xy", "y1");
        addGrouped("MgGrouped", "B", "z.2", "w3");
        // Name contains a literal period: groups x and z match, y and w do not.
        assertEquals(204, call("POST", "/manage/reassign/grpto", Map.of("dataflowName", "MgGrouped", "username", "grpfrom",
                "filterOptions", List.of(Map.of("fieldName", "Name", "operator", "contains", "value", ".", "type", "string"))), "admin").status);
        // x.1 and z.2 match, and their whole groups move: x.1, xy and z.2; y1 and w3 stay.
        assertEquals(3, owned("MgGrouped", "grpto", null));
        assertEquals(2, owned("MgGrouped", "grpfrom", null));
    }

    /** Adds one open exception of grpfrom per name to a stage of job 801, grouped on the name's first letter. */
    private static void addGrouped(String dataflow, String stage, String... names) throws Exception {
        List<Object> records = new ArrayList<>();
        for (String name : names) {
            records.add(Map.of("metadata", Map.of("status", "Open", "recordtype", "Exception", "jobId", "801", "dataflowName", dataflow,
                    "username", "grpfrom", "stageLabel", stage, "groupColumn", "Group", "dataTypes", Map.of("Name", "string", "Group", "string"),
                    "matchedConditions", List.of(Map.of("name", "c1", "domain", "Name", "metric", "Completeness"))),
                    "data", Map.of("Name", name, "Group", name.substring(0, 1))));
        }
        assertEquals(200, call("POST", "/exception/add", records, "admin").status);
    }

    /**
     * The timeout fails the test if the reassign doesn't return.
     */
    @Test(timeout = 120_000)
    public void reassigningAllToAUserWhoOwnsAFullPageEnds() throws Exception {
        // fullto already owns 5000 records before one more is added for fullfrom.
        add("MgFullPage", "321", "fullto", 5000);
        add("MgFullPage", "321", "fullfrom", 1);
        try {
            assertEquals(204, call("POST", "/manage/reassign/fullto", Map.of("dataflowName", "MgFullPage"), "admin").status);
            // 5000 plus the one from fullfrom.
            assertEquals(5001, owned("MgFullPage", "fullto", null));
        } finally {
            // Other tests list the first page of every exception.
            call("DELETE", "/manage/delete/MgFullPage", null, "admin");
        }
    }

    @Test
    public void asyncReassignRunsInTheBackgroundAndReportsCompletion() throws Exception {
        add("MgAsyncReassign", "311", "asfrom", 3);
        // The reply body is the task id.
        Reply task = call("POST", "/async/reassign/asto?maximum=2",
                Map.of("dataflowName", "MgAsyncReassign", "username", "asfrom"), "admin");
        assertEquals(200, task.status);
        awaitCompleted(task.body);
        assertEquals(2, owned("MgAsyncReassign", "asto", null));
        assertEquals(1, owned("MgAsyncReassign", "asfrom", null));
    }

    @Test
    public void asyncTestJobIsNotCompletedUntilItsDelayHasPassed() throws Exception {
        Reply task = call("GET", "/async/test/1", null);
        assertEquals(200, task.status);
        // Right after starting, the task is not yet complete.
        assertEquals("false", call("GET", "/async/completed/" + task.body, null).body);
        awaitCompleted(task.body);
    }

    @Test
    public void deleteRemovesAJobOrADataflowWithItsRecordsAndCounts() throws Exception {
        add("MgDelete", "401", "delann", 2);
        add("MgDelete", "402", "delann", 1);

        assertEquals(204, call("DELETE", "/manage/delete/MgDelete/401", null, "admin").status);
        assertEquals(0, get("/manage/count/job/MgDelete/401", "admin").asInt());
        assertEquals(1, dataflowCounts("MgDelete", "admin").get("total").asInt());
        assertEquals(1, listed("MgDelete"));

        assertEquals(204, call("DELETE", "/manage/delete/MgDelete", null, "admin").status);
        assertTrue(dataflowCounts("MgDelete", "admin").isMissingNode());
        assertEquals(0, listed("MgDelete"));
    }

    static int listed(String dataflow) throws Exception {
        // Counts only the records the first list page returns.
        return ok("POST", "/exception/list", Map.of("dataflowName", dataflow), "admin").get("exceptions").size();
    }

    @Test
    public void asyncDeleteOfAJobAndOfADataflowRunsInTheBackground() throws Exception {
        add("MgAsyncDelete", "501", "adann", 2);
        add("MgAsyncDelete", "502", "adann", 1);

        awaitCompleted(call("DELETE", "/async/delete/MgAsyncDelete/501", null, "admin").body);
        assertEquals(1, listed("MgAsyncDelete"));
        // The dataflow delete here also takes excludeReportData=true.
        awaitCompleted(call("DELETE", "/async/delete/MgAsyncDelete?excludeReportData=true", null, "admin").body);
        assertEquals(0, listed("MgAsyncDelete"));
        assertTrue(dataflowCounts("MgAsyncDelete", "admin").isMissingNode());
    }

    @Test
    public void aDeleteWithoutDeletePermissionIsRefusedAndKeepsTheExceptions() throws Exception {
        add("MgRefused", "601", "steward", 2);

        Reply refused = call("DELETE", "/manage/delete/MgRefused/601", null, "steward");
        // The steward lacks delete permission; the reply is 403 and names DELETE.
        assertEquals(403, refused.status);
        assertTrue(refused.body, refused.body.contains("DELETE"));
        assertEquals(403, call("DELETE", "/manage/delete/MgRefused", null, "steward").status);
        // Both records and their counts remain after the refused deletes.
        assertEquals(2, listed("MgRefused"));
        assertEquals(2, dataflowCounts("MgRefused", "admin").get("total").asInt());
    }
}
