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
        for (int i = 0; i < n; i++) {
            records.add(Map.of("metadata", Map.of("status", "Open", "recordtype", "Exception", "jobId", job,
                    "dataflowName", dataflow, "username", owner, "stageLabel", "Check",
                    "dataTypes", Map.of("Name", "string", "Amount", "integer"),
                    "matchedConditions", List.of(Map.of("name", "c1", "domain", "Name", "metric", "Completeness"))),
                    "data", Map.of("Name", owner + i, "Amount", i)));
        }
        assertEquals(200, call("POST", "/exception/add", records, "admin").status);
    }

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
        return ok("POST", "/manage/count/reassign", job == null ? Map.of("dataflowName", dataflow, "username", owner)
                : Map.of("dataflowName", dataflow, "username", owner, "jobId", job), "admin").asLong();
    }

    static JsonNode dataflowCounts(String dataflow, String user) throws Exception {
        return get("/manage/counts/dataflow", user).path("detail").path(dataflow);
    }

    static void awaitCompleted(String taskId) throws Exception {
        for (int i = 0; i < 100 && !"true".equals(call("GET", "/async/completed/" + taskId, null).body); i++) {
            Thread.sleep(100);
        }
        assertEquals("true", call("GET", "/async/completed/" + taskId, null).body);
    }

    @Test
    public void statusCountsUsersSelectionOptionsAndFieldsAnswerFromTheAddedExceptions() throws Exception {
        add("Mg6Counts", "101", "cnt6ann", 2);
        add("Mg6Counts", "101", "cnt6bob", 1);
        add("Mg6Counts", "102", "cnt6ann", 1);

        JsonNode users = get("/manage/counts/users", "admin").get("detail");
        assertEquals(3, users.get("cnt6ann").get("total").asInt());
        assertEquals(1, users.get("cnt6bob").get("notApproved").asInt());
        JsonNode dataflow = dataflowCounts("Mg6Counts", "admin");
        assertEquals(4, dataflow.get("total").asInt());
        assertEquals(4, dataflow.get("detail").get("Check").get("notApproved").asInt());
        JsonNode ann = get("/manage/counts/dataflow/user/cnt6ann", "admin");
        assertEquals(3, ann.get("total").asInt());
        assertEquals(3, ann.get("detail").get("Mg6Counts").get("total").asInt());

        assertTrue(get("/manage/users", "admin").toString().contains("{\"username\":\"analyst\",\"emailAddress\":\"analyst@example.com\"}"));
        assertEquals("{\"dataflowName\":[\"Mg6Counts\"],\"domain\":[\"Name\"],\"jobId\":[\"101\",\"102\"],\"metric\":[\"Completeness\"],"
                + "\"stageLabel\":[\"Check\"]}", sorted(get("/manage/select/options/cnt6ann", "admin")));
        assertEquals("{\"Amount\":\"integer\",\"Name\":\"string\"}", sorted(get("/manage/fields/Mg6Counts/Check", "admin")));

        // Rows are shown to their owner or to a user with WRITE; the analyst (READ only) sees none.
        assertTrue(dataflowCounts("Mg6Counts", "analyst").isMissingNode());
        assertEquals(0, get("/manage/counts/dataflow/user/cnt6ann", "analyst").get("total").asInt());
    }

    private static String sorted(JsonNode node) throws Exception {
        return RunningHost.JSON.writeValueAsString(RunningHost.JSON.treeToValue(node, TreeMap.class));
    }

    @Test
    public void jobsOfferedForUpdateAndDeleteFollowThePermissions() throws Exception {
        add("Mg6Jobs", "201", "steward", 2);
        add("Mg6Jobs", "202", "job6bob", 1);
        String job201 = "{\"dataflowName\":\"Mg6Jobs\",\"jobId\":\"201\"}";
        String job202 = "{\"dataflowName\":\"Mg6Jobs\",\"jobId\":\"202\"}";

        assertTrue(get("/manage/updateJobs", "steward").toString().contains(job201 + "," + job202));
        assertFalse(get("/manage/updateJobs", "analyst").toString().contains("Mg6Jobs"));
        assertTrue(get("/manage/deleteJobs", "admin").toString().contains(job201 + "," + job202));
        assertFalse(get("/manage/deleteJobs", "steward").toString().contains("Mg6Jobs"));

        assertEquals(3, get("/manage/count/job/Mg6Jobs", "admin").asInt());
        assertEquals(2, get("/manage/count/job/Mg6Jobs/201", "admin").asInt());
        assertEquals(0, get("/manage/count/job/Mg6Jobs", "steward").asInt());
    }

    @Test
    public void reassignMovesAtMostTheMaximumJobByJobAndKeepsTheCounts() throws Exception {
        add("Mg6Reassign", "301", "re6from", 3);
        add("Mg6Reassign", "302", "re6from", 2);
        Map<String, String> fromOwner = Map.of("dataflowName", "Mg6Reassign", "username", "re6from");
        assertEquals(5, ok("POST", "/manage/count/reassign", fromOwner, "admin").asInt());

        assertEquals(204, call("POST", "/manage/reassign/re6to?maximum=2", fromOwner, "admin").status);
        assertEquals(2, owned("Mg6Reassign", "re6to", "301"));
        assertEquals(3, owned("Mg6Reassign", "re6from", null));

        // The balance carries over to the next job once the first one is used up.
        call("POST", "/manage/reassign/re6to?maximum=2", fromOwner, "admin");
        assertEquals(3, owned("Mg6Reassign", "re6to", "301"));
        assertEquals(1, owned("Mg6Reassign", "re6to", "302"));

        call("POST", "/manage/reassign/re6to", fromOwner, "admin");
        assertEquals(0, owned("Mg6Reassign", "re6from", null));
        assertEquals(5, owned("Mg6Reassign", "re6to", null));
        JsonNode users = get("/manage/counts/users", "admin").get("detail");
        assertFalse(users.has("re6from"));
        assertEquals(5, users.get("re6to").get("total").asInt());
        assertEquals(5, dataflowCounts("Mg6Reassign", "admin").get("total").asInt());
    }

    @Test
    public void aFilteredReassignMovesTheWholeGroupsOfTheMatchesInEveryStage() throws Exception {
        addGrouped("Mg6Grouped", "A", "x.1", "xy", "y1");
        addGrouped("Mg6Grouped", "B", "z.2", "w3");
        // Name contains a literal period: groups x and z match, y and w do not.
        assertEquals(204, call("POST", "/manage/reassign/grp6to", Map.of("dataflowName", "Mg6Grouped", "username", "grp6from",
                "filterOptions", List.of(Map.of("fieldName", "Name", "operator", "contains", "value", ".", "type", "string"))), "admin").status);
        assertEquals(3, owned("Mg6Grouped", "grp6to", null));
        assertEquals(2, owned("Mg6Grouped", "grp6from", null));
    }

    /** Adds one open exception of grp6from per name to a stage of job 801, grouped on the name's first letter. */
    private static void addGrouped(String dataflow, String stage, String... names) throws Exception {
        List<Object> records = new ArrayList<>();
        for (String name : names) {
            records.add(Map.of("metadata", Map.of("status", "Open", "recordtype", "Exception", "jobId", "801", "dataflowName", dataflow,
                    "username", "grp6from", "stageLabel", stage, "groupColumn", "Group", "dataTypes", Map.of("Name", "string", "Group", "string"),
                    "matchedConditions", List.of(Map.of("name", "c1", "domain", "Name", "metric", "Completeness"))),
                    "data", Map.of("Name", name, "Group", name.substring(0, 1))));
        }
        assertEquals(200, call("POST", "/exception/add", records, "admin").status);
    }

    @Test(timeout = 120_000)
    public void reassigningAllToAUserWhoOwnsAFullPageEnds() throws Exception {
        add("Mg6FullPage", "321", "full6to", 5000);
        add("Mg6FullPage", "321", "full6from", 1);
        try {
            assertEquals(204, call("POST", "/manage/reassign/full6to", Map.of("dataflowName", "Mg6FullPage"), "admin").status);
            assertEquals(5001, owned("Mg6FullPage", "full6to", null));
        } finally {
            // Other tests list the first page of every exception.
            call("DELETE", "/manage/delete/Mg6FullPage", null, "admin");
        }
    }

    @Test
    public void asyncReassignRunsInTheBackgroundAndReportsCompletion() throws Exception {
        add("Mg6AsyncReassign", "311", "as6from", 3);
        Reply task = call("POST", "/async/reassign/as6to?maximum=2",
                Map.of("dataflowName", "Mg6AsyncReassign", "username", "as6from"), "admin");
        assertEquals(200, task.status);
        awaitCompleted(task.body);
        assertEquals(2, owned("Mg6AsyncReassign", "as6to", null));
        assertEquals(1, owned("Mg6AsyncReassign", "as6from", null));
    }

    @Test
    public void asyncTestJobIsNotCompletedUntilItsDelayHasPassed() throws Exception {
        Reply task = call("GET", "/async/test/1", null);
        assertEquals(200, task.status);
        assertEquals("false", call("GET", "/async/completed/" + task.body, null).body);
        awaitCompleted(task.body);
    }

    @Test
    public void deleteRemovesAJobOrADataflowWithItsRecordsAndCounts() throws Exception {
        add("Mg6Delete", "401", "del6ann", 2);
        add("Mg6Delete", "402", "del6ann", 1);

        assertEquals(204, call("DELETE", "/manage/delete/Mg6Delete/401", null, "admin").status);
        assertEquals(0, get("/manage/count/job/Mg6Delete/401", "admin").asInt());
        assertEquals(1, dataflowCounts("Mg6Delete", "admin").get("total").asInt());
        assertEquals(1, listed("Mg6Delete"));

        assertEquals(204, call("DELETE", "/manage/delete/Mg6Delete", null, "admin").status);
        assertTrue(dataflowCounts("Mg6Delete", "admin").isMissingNode());
        assertEquals(0, listed("Mg6Delete"));
    }

    static int listed(String dataflow) throws Exception {
        return ok("POST", "/exception/list", Map.of("dataflowName", dataflow), "admin").get("exceptions").size();
    }

    @Test
    public void asyncDeleteOfAJobAndOfADataflowRunsInTheBackground() throws Exception {
        add("Mg6AsyncDelete", "501", "ad6ann", 2);
        add("Mg6AsyncDelete", "502", "ad6ann", 1);

        awaitCompleted(call("DELETE", "/async/delete/Mg6AsyncDelete/501", null, "admin").body);
        assertEquals(1, listed("Mg6AsyncDelete"));
        awaitCompleted(call("DELETE", "/async/delete/Mg6AsyncDelete?excludeReportData=true", null, "admin").body);
        assertEquals(0, listed("Mg6AsyncDelete"));
        assertTrue(dataflowCounts("Mg6AsyncDelete", "admin").isMissingNode());
    }

    @Test
    public void aDeleteWithoutDeletePermissionIsRefusedAndKeepsTheExceptions() throws Exception {
        add("Mg6Refused", "601", "steward", 2);

        Reply refused = call("DELETE", "/manage/delete/Mg6Refused/601", null, "steward");
        assertEquals(403, refused.status);
        assertTrue(refused.body, refused.body.contains("DELETE"));
        assertEquals(403, call("DELETE", "/manage/delete/Mg6Refused", null, "steward").status);
        assertEquals(2, listed("Mg6Refused"));
        assertEquals(2, dataflowCounts("Mg6Refused", "admin").get("total").asInt());
    }
}
