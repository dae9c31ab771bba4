/*
 * Tests the progress and trend-report REST endpoints end to end against the running host. Each
 * test first creates data in one of three ways: exceptions added through ManagementJobsTest's
 * helpers, usage rows persisted straight into the host repository, or monitor results written
 * through the module's results persistence provider. It then calls the endpoints as admin or
 * analyst and compares the JSON they return. Each test works on its own dataflow name and user.
 * The progress test measures its change against a count it takes before acting.
 */
package com.g1.dcg.stage.exceptproc.service.rest;

import static com.g1.dcg.stage.exceptproc.service.rest.ManagementJobsTest.add;
import static com.g1.dcg.stage.exceptproc.service.rest.ManagementJobsTest.get;
import static com.g1.dcg.stage.exceptproc.service.rest.ManagementJobsTest.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static standin.RunningHost.call;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.g1.dcg.stage.exceptproc.monitor.Condition;
import com.g1.dcg.stage.exceptproc.monitor.ConditionExceptionResults;
import com.g1.dcg.stage.exceptproc.monitor.ExceptionMonitorConditionResultsPersistenceProvider;
import com.g1.dcg.stage.exceptproc.service.repo.UserPerformanceCounts;
import com.pb.spectrum.api.persistence.EntityManager;

import standin.RunningHost;

/** The steward's reporting jobs: progress (/rest/progress) and the trend report (/rest/performance). */
public class ReportingJobsTest {

    /**
     * Returns the start of the local day that lies daysBack days before today. The hour is set to
     * 0 and the smaller fields are cleared before the date is shifted. So midnight(0) is today at
     * 00:00, and midnight(7) is the same time one week earlier.
     */
    private static Date midnight(int daysBack) {
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.clear(Calendar.MINUTE);
        day.clear(Calendar.SECOND);
        day.clear(Calendar.MILLISECOND);
        day.add(Calendar.DATE, -daysBack);
        return day.getTime();
    }

    /** Stores one condition's results the way the monitor stage does after the licence check. */
    private static void storeResults(String dataflow, String job, String stage, String domain, String metric,
            long failures, long records, Date runDate) throws Exception {
        Condition condition = new Condition();
        condition.setName(metric + "Check");
        condition.setDomain(domain);
        condition.setMetric(metric);
        // Calls for the same dataflow, job, stage and condition accumulate. The trend test stores
        // 2 and then 3 failures of 10 records each, and expects 5 failures out of 20 records in
        // the report.
        RunningHost.get().getModuleContext().getBean(ExceptionMonitorConditionResultsPersistenceProvider.class)
                .update(dataflow, job, stage, new ConditionExceptionResults(condition, failures, records), runDate);
    }

    private static JsonNode trend(String dataflow, String... options) throws Exception {
        // The settings are copied into a HashMap because Map.of is immutable and the loop adds to
        // it. Options are read as name and value pairs, two at a time, so an odd count would index
        // past the end of the array.
        Map<String, String> settings = new HashMap<>(Map.of("dataflowName", dataflow));
        for (int i = 0; i < options.length; i += 2) {
            settings.put(options[i], options[i + 1]);
        }
        // Only reportData is returned. By default it is keyed by domain, and with lineDetail set
        // to dataflowStage it is keyed by dataflow.
        return ok("POST", "/performance/trendReport", settings, "admin").get("reportData");
    }

    /** The entry of a progress list whose key field has the value, or a missing node. */
    private static JsonNode entry(JsonNode list, String key, String value) {
        // Each item is matched on the text form of the field. An item without the key gives an
        // empty string through path, so it can only match an empty value.
        for (JsonNode item : list) {
            if (value.equals(item.path(key).asText())) {
                return item;
            }
        }
        // Callers receive MissingNode instead of null when no entry matches.
        return MissingNode.getInstance();
    }

    private static long latest(JsonNode progress) {
        JsonNode periods = progress.get("data");
        // The last entry of data is taken as the current period. With periods=3 that is index 2,
        // the same entry the first test inspects.
        return periods.get(periods.size() - 1).get("count").asLong();
    }

    private static long[] counts(JsonNode progress) {
        // findValues gathers every count field under the node in document order, so a progress
        // entry yields its per-period counts oldest first. For example, last week then this week
        // gives [4, 3].
        return progress.findValues("count").stream().mapToLong(JsonNode::asLong).toArray();
    }

    private static void approve(List<JsonNode> records, boolean approved) throws Exception {
        // The listed JSON nodes are changed in place. A later call on the same nodes therefore
        // posts the flag it last set, together with the rest of each record.
        records.forEach(r -> ((ObjectNode) r.get("metadata")).put("approved", approved));
        assertEquals(204, call("POST", "/exception/update", records, "steward").status);
    }

    @Test
    public void progressCountsTheApprovalsOfTheCurrentPeriodPerUserAndDataflow() throws Exception {
        // Three exceptions are added for pgann. The day's total is read before approving so that
        // approvals already made today do not affect the expected value.
        add("RpProgress", "901", "pgann", 3);
        long before = latest(get("/progress/?periodType=DAY", "admin"));
        JsonNode listed = ok("POST", "/exception/list", Map.of("dataflowName", "RpProgress"), "admin").get("exceptions");
        // Approving all three and then unapproving the third leaves a net 2 approvals. This means
        // an unapproval must subtract from the current period.
        approve(List.of(listed.get(0), listed.get(1), listed.get(2)), true);
        approve(List.of(listed.get(2)), false);

        assertEquals(before + 2, latest(get("/progress/?periodType=DAY", "admin")));
        // The same net 2 must show up per user, per dataflow, and per user and dataflow, for each
        // of the day, week and month periods.
        for (String period : new String[] {"DAY", "WEEK", "MONTH"}) {
            JsonNode user = get("/progress/users/pgann?periods=3&periodType=" + period, "admin");
            assertEquals(1, user.size());
            // With periods=3 the third entry of data is the latest period, and it carries the
            // period type that was requested.
            assertEquals(period, user.get(0).get("data").get(2).get("periodType").asText());
            assertEquals(2, latest(user.get(0)));
            assertEquals(2, latest(entry(get("/progress/users?periodType=" + period, "admin"), "username", "pgann")));
            assertEquals(2, latest(entry(get("/progress/dataflows?periodType=" + period, "admin"), "dataflowName", "RpProgress")));
            JsonNode dataflows = get("/progress/dataflows/pgann?periodType=" + period, "admin");
            assertEquals("RpProgress", dataflows.get(0).get("dataflowName").asText());
            assertEquals(2, latest(dataflows.get(0)));
        }
    }

    @Test
    public void progressIsGroupedByPeriodAndDropsWhatIsOlderThanThePeriodsShown() throws Exception {
        // Rows are persisted directly so that counts fall on chosen days: 3 today, 4 a week ago, 5
        // on the first of last month and 100 two hundred days back.
        EntityManager repository = RunningHost.get().getHostContext().getBean(EntityManager.class);
        Calendar lastMonth = Calendar.getInstance();
        lastMonth.setTime(midnight(0));
        lastMonth.set(Calendar.DAY_OF_MONTH, 1);
        lastMonth.add(Calendar.MONTH, -1);
        Date weekAgo = midnight(7);
        Date[] days = {midnight(0), weekAgo, lastMonth.getTime(), midnight(200)};
        long[] processed = {3, 4, 5, 100};
        for (int i = 0; i < days.length; i++) {
            UserPerformanceCounts row = new UserPerformanceCounts("pgold", "RpPeriods", "Check", "902", days[i]);
            row.processed = processed[i];
            repository.persist(row);
        }
        Calendar weekAgoDay = Calendar.getInstance();
        weekAgoDay.setTime(weekAgo);
        // A date seven days back can lie in this month or the previous one, and that decides how
        // the month totals split.
        boolean weekAgoThisMonth = weekAgoDay.get(Calendar.MONTH) == Calendar.getInstance().get(Calendar.MONTH);

        JsonNode week = get("/progress/users/pgold?periodType=WEEK&periods=2", "admin").get(0);
        // Two weeks are shown: last week's 4 and this week's 3. The rows for last month and for
        // 200 days back would add 5 and 100, so their absence shows that rows older than the shown
        // periods are dropped.
        assertEquals("[4, 3]", Arrays.toString(counts(week)));
        JsonNode month = get("/progress/users/pgold?periodType=MONTH&periods=2", "admin").get(0);
        // If a week ago falls in this month, last month holds 5 and this month 4 + 3 = 7.
        // Otherwise last month holds 5 + 4 = 9 and this month holds 3.
        assertEquals(weekAgoThisMonth ? "[5, 7]" : "[9, 3]", Arrays.toString(counts(month)));
        JsonNode day = get("/progress/dataflows/pgold?periodType=DAY&periods=5", "admin").get(0);
        // Five days run from four days ago to today. The row from seven days back is outside them,
        // so only today's 3 appears and the days without rows count 0.
        assertEquals("[0, 0, 0, 0, 3]", Arrays.toString(counts(day)));
    }

    @Test
    public void trendReportAnswersFromStoredMonitorResults() throws Exception {
        // Job 911 gets two Completeness results on stage Check (2 and 3 failures of 10) and one
        // Accuracy result on Verify, all today. Job 910 gets 4 Accuracy failures dated ten days
        // ago.
        storeResults("RpTrend", "911", "Check", "Name", "Completeness", 2, 10, midnight(0));
        storeResults("RpTrend", "911", "Check", "Name", "Completeness", 3, 10, midnight(0));
        storeResults("RpTrend", "911", "Verify", "Address", "Accuracy", 1, 10, midnight(0));
        storeResults("RpTrend", "910", "Verify", "Address", "Accuracy", 4, 10, midnight(10));

        JsonNode options = get("/performance/trendReport/options", "analyst");
        assertEquals("[\"Check\",\"Verify\"]", options.get("dataflowStages").get("RpTrend").get("stages").toString());
        assertTrue(options.get("domains").toString().contains("\"Address\",") && options.get("metrics").toString().contains("\"Completeness\""));

        // Grouped by domain, Name totals 2 + 3 = 5 failures over 20 records. Address totals 1 + 4
        // = 5, and its two stored results give two history entries.
        JsonNode byDomain = trend("RpTrend");
        assertEquals(5, byDomain.get("Name").get("totalFailures").asInt());
        assertEquals(20, byDomain.get("Name").get("lineData").get("Completeness").get("totalRecords").asInt());
        assertEquals(5, byDomain.get("Address").get("totalFailures").asInt());
        assertEquals(2, byDomain.get("Address").get("history").size());

        // Limited to 5 days, job 910's result from ten days ago drops out, leaving 2 + 3 + 1 = 6
        // failures for the dataflow. Of these, the Verify stage holds 1.
        JsonNode byStage = trend("RpTrend", "lineDetail", "dataflowStage", "periodDays", "5");
        assertEquals(6, byStage.get("RpTrend").get("totalFailures").asInt());
        assertEquals(1, byStage.get("RpTrend").get("lineData").get("Verify").get("totalFailures").asInt());
        // A jobId filter with no period limit keeps only job 910's Address result, which has 4
        // failures.
        JsonNode oneJob = trend("RpTrend", "jobId", "910");
        assertEquals("[Address]", List.copyOf(RunningHost.JSON.convertValue(oneJob, Map.class).keySet()).toString());
        assertEquals(4, oneJob.get("Address").get("totalFailures").asInt());
    }

    @Test
    public void excludeReportDataKeepsTheMonitorResultsOfADeletedJob() throws Exception {
        // Deleting job 921 with excludeReportData=true empties its exception list but keeps its 2
        // stored monitor failures in the trend report.
        add("RpExclude", "921", "exann", 2);
        storeResults("RpExclude", "921", "Check", "Name", "Completeness", 2, 8, midnight(0));

        assertEquals(204, call("DELETE", "/manage/delete/RpExclude/921?excludeReportData=true", null, "admin").status);
        assertEquals(0, ManagementJobsTest.listed("RpExclude"));
        assertEquals(2, trend("RpExclude").get("Name").get("totalFailures").asInt());

        add("RpExclude", "921", "exann", 1);
        // Deleting the whole dataflow without the flag removes the report data as well, so
        // reportData comes back as an empty object.
        assertEquals(204, call("DELETE", "/manage/delete/RpExclude", null, "admin").status);
        assertEquals("{}", trend("RpExclude").toString());
    }
}
