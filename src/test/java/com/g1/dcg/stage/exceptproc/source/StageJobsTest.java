/*
 * Drives the exception workflow's three stages, its dispatcher, listener, reminders and
 * revalidation against the running host and its two Spring contexts. The monitor helper rebuilds
 * the monitor's steps past the licence check: it resolves saved conditions, builds an
 * ExceptionMonitor and a grouping strategy, and runs captureExceptions over a StageRun's ports.
 * The write helper then maps each exception row as the sink does, registers stage metadata and
 * hands the rows to the dispatcher, polling the REST list until they appear. The read side reaches
 * ExceptionSource's private buildQuery by reflection. Sent notifications collect in the host's
 * LogNotifications outbox, and tests compare its size before and after.
 */
package com.g1.dcg.stage.exceptproc.source;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static standin.RunningHost.call;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.ApplicationContext;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.DataMapFactory;
import com.g1.dcg.stage.Settings;
import com.g1.dcg.stage.Stage;
import com.g1.dcg.stage.StageException;
import com.g1.dcg.stage.exceptproc.ExceptionMetadata;
import com.g1.dcg.stage.exceptproc.ExceptionMetadataMap;
import com.g1.dcg.stage.exceptproc.jaxb.ConditionXML;
import com.g1.dcg.stage.exceptproc.monitor.*;
import com.g1.dcg.stage.exceptproc.service.*;
import com.g1.dcg.stage.exceptproc.sink.*;
import com.g1.dcg.stage.script.ScriptFactory;
import com.pb.spectrum.api.messages.JobCompleted;
import com.pb.spectrum.api.notifications.NotificationDispatcher;
import com.pb.spectrum.api.notifications.NotificationMessage;
import com.pb.spectrum.api.persistence.lock.LockFactory;
import com.pb.spectrum.api.security.ProductSecurityManager;

import standin.LogNotifications;
import standin.Records;
import standin.RunningHost;
import standin.Scheduler;
import standin.Services;
import standin.StageRun;

/**
 * The three stages (Exception Monitor, Write Exceptions, Read Exceptions), deletion on job
 * completion, stale-record reminders and revalidation. The stages stop at the licence check, so
 * their work is driven as their execute methods do after it, with the StageContext stand-in.
 */
public class StageJobsTest {

    /**
     * Every run here uses this dataflow name, so listings, filters and stored tasks can be
     * narrowed to this class's data.
     */
    private static final String DF = "StageJobsTest";
    /**
     * Flags any record whose Amount is below zero. The less-than sign is escaped because the
     * script sits inside XML.
     */
    private static final String NEGATIVE = "<condition><name>Negative</name><metric>Accuracy</metric><domain>Finance</domain>"
            + "<script>data.Amount &lt; 0</script><viewData/></condition>";
    /**
     * The matched-condition entry the monitor records for NEGATIVE, with capitalised keys.
     */
    private static final Map<String, String> NEGATIVE_MATCH = Map.of("Name", "Negative", "Metric", "Accuracy", "Domain", "Finance");
    /**
     * host supplies platform beans such as notifications, security, locks and the scheduler.
     * module supplies the workflow's own beans.
     */
    private static ApplicationContext host;
    private static ApplicationContext module;
    private static ExceptionProvider provider;

    @BeforeClass
    public static void startHost() throws Exception {
        host = RunningHost.get().getHostContext();
        module = RunningHost.get().getModuleContext();
        provider = bean("exceptionManager", ExceptionProvider.class);
    }

    /**
     * Workflow beans are looked up under an ExceptionWorkflow_ prefix, so bean("exceptionManager",
     * ...) fetches ExceptionWorkflow_exceptionManager.
     */
    private static <T> T bean(String id, Class<T> type) {
        return module.getBean("ExceptionWorkflow_" + id, type);
    }

    private static List<NotificationMessage> outbox() {
        // Returns the field itself rather than a copy, so a caller can keep it and read its size
        // again later to see what was sent since.
        return host.getBean(LogNotifications.class).outbox;
    }

    /**
     * Fields are given as alternating name and value arguments, for example record("Id", 1,
     * "Amount", -5).
     */
    private static DataMap record(Object... fields) {
        DataMap record = new Records.Record();
        for (int i = 0; i < fields.length; i += 2) {
            record.put((String) fields[i], fields[i + 1]);
        }
        return record;
    }

    private static String settings(String options, String conditions) {
        // maxAllowedExceptions 0 lets every exception through, as the early tests show. The limit
        // test appends a second maxAllowedExceptions of 2 through options, and that value is the
        // one that takes effect.
        return "<ExceptionMonitorSettingsXML><enabled>true</enabled><maxAllowedExceptions>0</maxAllowedExceptions>" + options
                + "<conditions>" + conditions + "</conditions></ExceptionMonitorSettingsXML>";
    }

    /** One monitor run of a job, as ExceptionMonitorStage.execute runs it past the licence check. */
    private static StageRun monitor(String job, String stageLabel, String settingsXml, DataMap... records) throws Exception {
        // Job number, dataflow, stage label and user are set as run values and read back below to
        // configure the grouping strategy.
        StageRun run = new StageRun(new ExceptionMonitorSettings(), settingsXml, List.of(records), host.getBean(LogNotifications.class))
                .with("JobNum", job).with("DataflowName", DF).with("StageLabel", stageLabel).with("CurrentUser", "steward");
        ExceptionMonitorSettings settings = (ExceptionMonitorSettings) run.getSettings();
        // Each configured condition is replaced by what updateFromSaved returns. The settings' own
        // list is cleared and refilled because the monitor is built from those settings.
        List<com.g1.dcg.stage.exceptproc.monitor.Condition> conditions = settings.getConditions().stream().map(condition -> condition
                .updateFromSaved(bean("conditionPersistenceManager", ConditionPersistenceManager.class))).collect(Collectors.toList());
        settings.getConditions().clear();
        settings.getConditions().addAll(conditions);
        ExceptionMonitor monitor = new ExceptionMonitor(settings);
        monitor.setOptions(run.getOptions());
        monitor.setScriptFactory(run.getInterface(ScriptFactory.class));
        monitor.initialize();
        String group = settings.getGroupFieldName();
        // A non-blank group field selects MultipleGroupingStrategy with the trimmed name, so "
        // Order " groups by Order. A null or blank field falls back to DefaultGroupingStrategy.
        GroupingStrategy strategy = group != null && group.trim().length() > 0
                ? new MultipleGroupingStrategy(run.getInterface(DataMapFactory.class), group.trim()) : new DefaultGroupingStrategy();
        strategy.setJobId(run.get("JobNum"));
        strategy.setDataflowName(run.get("DataflowName"));
        strategy.setUsername(run.get("CurrentUser"));
        strategy.setStageLabel(run.get("StageLabel"));
        strategy.setNotificationDispatcher(run.getInterface(NotificationDispatcher.class));
        strategy.setDataDomainPersistenceManager(bean("dataDomainPersistenceManager", DataDomainPersistenceManager.class));
        strategy.setQualityMetricPersistenceProvider(bean("qualityMetricPersistenceManager", QualityMetricPersistenceManager.class));
        strategy.setRevalidateAction(settings.getRevalidateAction());
        strategy.setExceptionSecurity(new ExceptionSecurity(host.getBean(ProductSecurityManager.class)));
        strategy.setProductSecurityManager(host.getBean(ProductSecurityManager.class));
        strategy.setLockFactory(host.getBean(LockFactory.class));
        // captureExceptions reads input port 0 and writes to the success and exception ports. The
        // flag passed is true unless the run is a preview.
        strategy.captureExceptions(run.getInputPort(0), run.getOutputPort("success"), run.getOutputPort("exception"),
                monitor, settings, !run.isPreview(), provider);
        return run;
    }

    private static void monitorFails(String message, String settingsXml, DataMap... records) throws Exception {
        try {
            // Job F is run, and a normal return fails the test, because the run is expected to
            // throw a StageException whose message contains the given text.
            monitor("F", "Monitor", settingsXml, records);
            fail("no failure: " + message);
        } catch (StageException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> metadata(DataMap record) {
        return (Map<String, Object>) record.get("ExceptionMetadata");
    }

    private static Object matched(DataMap record) {
        return metadata(record).get("MatchedConditions");
    }

    private static List<Object> ids(List<DataMap> records) {
        return records.stream().map(r -> r.get("Id")).collect(Collectors.toList());
    }

    /** Reaches the sink's row mapping. */
    private static class SinkRows extends ExceptionSink {
        HashMap<String, Object> map(ExceptionSinkSettings settings, DataMap row) {
            return mapFields(settings, row);
        }
    }

    /** Monitors the records and writes their exceptions as ExceptionSink.execute does past its licence check. */
    private static void monitorAndWrite(String job, String stageLabel, String service, DataMap... records) throws Exception {
        // With a service name, the options add a revalidation service with the update action.
        // Without one, only NEGATIVE is configured.
        StageRun run = monitor(job, stageLabel, settings(service == null ? "" : "<revalidationService><serviceName>" + service
                + "</serviceName><actions><action>update</action></actions></revalidationService>", NEGATIVE), records);
        ExceptionSinkSettings sink = new ExceptionSinkSettings();
        // The sink declares Id, Amount, Note and Secret, with Secret hidden and writeAllFields
        // false. The listing test expects neither Secret nor the undeclared Extra back in data.
        assertFalse(sink.initialize("<ExceptionSinkSettingsXML writeAllFields=\"false\"><fields><field name=\"Id\" type=\"long\"/>"
                + "<field name=\"Amount\" type=\"long\"/><field name=\"Note\" type=\"string\"/><field name=\"Secret\" type=\"string\"/>"
                + "</fields><hiddenFields><field name=\"Secret\"/></hiddenFields></ExceptionSinkSettingsXML>").hasErrors());
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DataMap row : run.output("exception")) {
            // Stage metadata is set before each row is mapped, using the revalidate actions
            // carried in that row's exception metadata.
            provider.setStageMetadata(DF, stageLabel, sink.getFieldNames(), sink.getHiddenFieldNames(), sink.getColumnLookups(),
                    sink.getFields(), sink.getReadOnlyFieldNames(), (RevalidateAction) metadata(row).get("RevalidateActions"));
            // DataTypes is put on the row before mapping, matching the DataTypes field that the
            // sink settings append to the field names.
            row.put("DataTypes", sink.getDataTypes());
            rows.add(new SinkRows().map(sink, row));
        }
        bean("exceptionDispatcher", ExceptionDispatcher.class).addExceptions(rows);
        // After handing the rows to the dispatcher, the helper polls the REST list until its size
        // equals the number of rows sent.
        await(() -> list(job, stageLabel).size() == rows.size());
    }

    /** POST /rest/exception/list for one job and stage (whose hidden fields it hides). */
    private static JsonNode list(String job, String stageLabel) {
        // Checked exceptions are rethrown unchecked so that the helper can be called inside the
        // BooleanSupplier passed to await.
        try {
            RunningHost.Reply reply = call("POST", "/exception/list", Map.of("dataflowName", DF, "stageLabel", stageLabel, "jobId", job), "steward");
            assertEquals(reply.body, 200, reply.status);
            return reply.json().get("exceptions");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<?, ?> json(JsonNode node) {
        return RunningHost.JSON.convertValue(node, Map.class);
    }

    /** The listing ExceptionSource.execute reads, with the query its settings build. */
    private static List<ExceptionRecord> sourceListing(String... filters) throws Exception {
        ExceptionSourceSettings settings = new ExceptionSourceSettings();
        assertFalse(settings.initialize("<ExceptionSourceSettings xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><filters>"
                + String.join("", filters) + "</filters><fieldNames><name>Id</name></fieldNames></ExceptionSourceSettings>").hasErrors());
        // buildQuery is private, so it is called by reflection. Anything it throws comes back
        // wrapped in InvocationTargetException, which the OR-filter check unwraps.
        Method buildQuery = ExceptionSource.class.getDeclaredMethod("buildQuery", ExceptionSourceSettings.class);
        buildQuery.setAccessible(true);
        return provider.listExceptions((QuerySettings) buildQuery.invoke(new ExceptionSource(), settings), false);
    }

    /**
     * Builds an item condition on a metadata key. For example, filter("jobId", "EQUAL", "S1")
     * selects records whose metadata jobId equals S1.
     */
    private static String filter(String key, String type, String value) {
        return "<condition xsi:type=\"itemCondition\"><key>metadata:" + key + "</key><conditionType>" + type
                + "</conditionType><value>" + value + "</value></condition>";
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 100 ms up to 100 times, about ten seconds, then checks once more so that a
        // success just at the end still passes.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    @Test
    public void eachStageIsRefusedByTheLicenceAndItsJobEndsFailed() throws Exception {
        // Each of the three stage beans is run with its own minimal settings and one negative
        // record, and each must throw a StageException caused by the licence refusal.
        String[] stages = {"exceptionMonitorStage", "exceptionSink", "exceptionSource"};
        Settings[] settings = {new ExceptionMonitorSettings(), new ExceptionSinkSettings(), new ExceptionSourceSettings()};
        String[] xml = {settings("", NEGATIVE), "<ExceptionSinkSettingsXML writeAllFields=\"true\"/>",
            "<ExceptionSourceSettings><fieldNames><name>Id</name></fieldNames></ExceptionSourceSettings>"};
        for (int i = 0; i < stages.length; i++) {
            // JobIDs L0, L1 and L2 let each completion event be matched to its run.
            StageRun run = new StageRun(settings[i], xml[i], List.of(record("Id", 1, "Amount", -1)), null).with("JobID", "L" + i);
            List<JobCompleted> completed = new ArrayList<>();
            try {
                run.run(bean(stages[i], Stage.class), job -> completed.add((JobCompleted) job));
                fail(stages[i] + " ran without a licence");
            } catch (StageException e) {
                assertEquals("No licence for BSM", e.getCause().getMessage());
            }
            // The first completion event of each run carries that run's JobID and the failed
            // status.
            assertEquals("L" + i + " failed", completed.get(0).getId() + " " + completed.get(0).getStatus());
            // None of the exception, success or 0 ports receives a record.
            assertTrue(run.output("exception").isEmpty() && run.output("success").isEmpty() && run.output("0").isEmpty());
        }
    }

    @Test
    public void monitorRoutesEachRecordByItsConditionsAndDescribesTheExceptions() throws Exception {
        // Amount -5 matches NEGATIVE and goes to the exception port, while 5 goes to success.
        StageRun run = monitor("M1", "Monitor", settings("", NEGATIVE), record("Id", 1, "Amount", -5), record("Id", 2, "Amount", 5));

        assertEquals(List.of(2), ids(run.output("success")));
        // Records sent to success carry no ExceptionMetadata.
        assertNull(run.output("success").get(0).get("ExceptionMetadata"));
        assertEquals(List.of(1), ids(run.output("exception")));
        Map<String, Object> metadata = metadata(run.output("exception").get(0));
        assertEquals(List.of("exception", DF, "Monitor", "M1", "steward"), List.of(metadata.get("RecordType"),
                metadata.get("DataflowName"), metadata.get("StageLabel"), metadata.get("JobId"), metadata.get("Username")));
        assertEquals(List.of(NEGATIVE_MATCH), metadata.get("MatchedConditions"));
    }

    @Test
    public void groupingSendsAWholeGroupToTheExceptionPortAndNeedsItsGroupField() throws Exception {
        // The group field, given with spaces, is trimmed. Order A contains one negative record, so
        // both A records go to exception, and Order B has none, so both B records go to success.
        StageRun run = monitor("M2", "Monitor", settings("<groupFieldName> Order </groupFieldName>", NEGATIVE),
                record("Id", 1, "Order", "A", "Amount", 5), record("Id", 2, "Order", "A", "Amount", -5),
                record("Id", 3, "Order", "B", "Amount", 5), record("Id", 4, "Order", "B", "Amount", 6));

        assertEquals(List.of(1, 2), ids(run.output("exception")));
        assertEquals(List.of(3, 4), ids(run.output("success")));
        Map<String, Object> member = metadata(run.output("exception").get(0));
        // The passing member of a failing group is marked groupNonException with the group column
        // and no matched conditions, while the failing member is marked groupException.
        assertEquals(List.of("groupNonException", "Order", List.of()),
                List.of(member.get("RecordType"), member.get("GroupColumn"), member.get("MatchedConditions")));
        assertEquals("groupException", metadata(run.output("exception").get(1)).get("RecordType"));
        assertEquals(List.of(NEGATIVE_MATCH), matched(run.output("exception").get(1)));
        assertNull(run.output("success").get(0).get("ExceptionMetadata"));

        // A record without the Order field makes the run fail with a message that names the group
        // field.
        monitorFails("group by field 'Order'", settings("<groupFieldName>Order</groupFieldName>", NEGATIVE), record("Id", 5, "Amount", -1));
    }

    @Test
    public void theExceptionLimitStopsTheRunAndStopAfterFirstKeepsOnlyTheFirstHit() throws Exception {
        // Small matches any Amount below 10, so -5 matches both conditions, 5 matches only Small
        // and 50 matches neither.
        String both = NEGATIVE + "<condition><name>Small</name><script>data.Amount &lt; 10</script><viewData/></condition>";
        String limit = "<maxAllowedExceptions>2</maxAllowedExceptions>";
        // With a limit of 2, the records with -5 and 5 become exceptions and 50 succeeds. The
        // first exception carries both matches.
        StageRun run = monitor("M3", "Monitor", settings(limit, both),
                record("Id", 1, "Amount", -5), record("Id", 2, "Amount", 50), record("Id", 3, "Amount", 5));
        assertEquals(List.of(1, 3), ids(run.output("exception")));
        assertEquals(2, ((List<?>) matched(run.output("exception").get(0))).size());

        // With stopAfterHitFirstConditon, -5 records only the first condition it matches,
        // NEGATIVE.
        run = monitor("M3b", "Monitor", settings("<stopAfterHitFirstConditon>true</stopAfterHitFirstConditon>", both),
                record("Id", 1, "Amount", -5));
        assertEquals(List.of(NEGATIVE_MATCH), matched(run.output("exception").get(0)));

        // Three records below 10 exceed the limit of 2, so the third stops the run with the limit
        // message.
        monitorFails("Maximum number of exception records has been reached.", settings(limit, both),
                record("Id", 1, "Amount", -5), record("Id", 2, "Amount", 5), record("Id", 3, "Amount", 1));
    }

    @Test
    public void aConditionNotificationIsSentOnceWhenItsThresholdIsMet() throws Exception {
        // Threshold 2 with two destinations. The subject and message use the ${metric},
        // ${jobName}, ${jobId} and ${userName} placeholders.
        String notified = NEGATIVE.replace("<viewData/>", "<viewData/><notification><destinations>steward</destinations>"
                + "<destinations>nobody</destinations><subject>${metric} in ${jobName}</subject><message>Job ${jobId}: ${userName}</message>"
                + "<threshold>2</threshold><hostName>bsm</hostName><port>80</port></notification>");
        int sent = outbox().size();
        monitor("M4", "Monitor", settings("", notified), record("Id", 1, "Amount", -1));
        // One negative record is below the threshold of 2, so no message is added.
        assertEquals(sent, outbox().size());
        monitor("M4b", "Monitor", settings("", notified), record("Id", 1, "Amount", -1), record("Id", 2, "Amount", -2),
                record("Id", 3, "Amount", -3));
        List<NotificationMessage> messages = outbox().subList(sent, outbox().size());
        // Three negative records meet the threshold, yet exactly one message is sent for the run.
        assertEquals(1, messages.size());
        // Of the two destinations only steward yields an address, so nobody is dropped.
        assertEquals(List.of("steward@example.com"), messages.get(0).getDestinations());
        // ${metric} becomes the condition's metric and ${jobName} the dataflow name.
        assertEquals("Accuracy in " + DF, messages.get(0).getSubject());
        // ${jobId} and ${userName} become M4b and steward, and a URL prefix built from hostName
        // and port follows on the next line.
        assertTrue(messages.get(0).getMessage(), messages.get(0).getMessage().startsWith("Job M4b: steward\nhttp://bsm:80/"));
    }

    @Test
    public void aSavedConditionReplacesTheConfiguredOneOnlyWhenItIsStored() throws Exception {
        // A condition named DF.Large is stored with metric Validity and the script Amount > 100.
        ConditionXML saved = new ConditionXML();
        saved.setName(DF + ".Large");
        saved.setMetric("Validity");
        saved.setScript("data.Amount > 100");
        bean("conditionPersistenceManager", ConditionPersistenceManager.class).persist(saved.getName(), saved);
        // The configured Large has the script false but is marked saved, so the stored version
        // applies. Unsaved is also marked saved but nothing is stored under its name, so its own
        // script Amount == 7 is used.
        String configured = "<condition><name>" + DF + ".Large</name><script>false</script><viewData/><isSavedCondition>true</isSavedCondition>"
                + "</condition><condition><name>" + DF + ".Unsaved</name><script>data.Amount == 7</script><viewData/>"
                + "<isSavedCondition>true</isSavedCondition></condition>";

        StageRun run = monitor("M5", "Monitor", settings("", configured),
                record("Id", 1, "Amount", 500), record("Id", 2, "Amount", 7), record("Id", 3, "Amount", 5));
        // 500 matches the stored Large, 7 matches the configured Unsaved, and 5 matches neither.
        assertEquals(List.of(1, 2), ids(run.output("exception")));
        // The metric Validity comes only from the stored condition, which shows that it replaced
        // the configured one.
        assertEquals("Validity", ((List<Map<?, ?>>) matched(run.output("exception").get(0))).get(0).get("Metric"));
    }

    @Test
    public void theDispatcherStoresMonitoredRecordsWithStageMetadataAndTypesForTheList() throws Exception {
        // Record 1 carries the hidden Secret and the undeclared Extra. Record 2 is not negative,
        // so only records 1 and 3 are stored.
        monitorAndWrite("W1", "Monitor", null, record("Id", 1, "Amount", -5, "Note", "late", "Secret", "s", "Extra", "x"),
                record("Id", 2, "Amount", 5), record("Id", 3, "Amount", -1));

        JsonNode exceptions = list("W1", "Monitor");
        assertEquals(2, exceptions.size());
        assertEquals(Map.of("Amount", -5, "Id", 1, "Note", "late"), json(exceptions.get(0).get("data")));
        JsonNode metadata = exceptions.get(0).get("metadata");
        // A freshly stored record has record type exception and status original, with the run's
        // dataflow, stage, job and user.
        assertEquals(List.of(DF, "Monitor", "W1", "steward", "exception", "original"), List.of(metadata.get("dataflowName").asText(),
                metadata.get("stageLabel").asText(), metadata.get("jobId").asText(), metadata.get("username").asText(),
                metadata.get("recordtype").asText(), metadata.get("status").asText()));
        // The listing uses lowercase keys for matched conditions, unlike the monitor's Name,
        // Metric and Domain.
        assertEquals(Map.of("name", "Negative", "metric", "Accuracy", "domain", "Finance"), json(metadata.get("matchedConditions").get(0)));
        // dataTypes covers only the three fields kept in data.
        assertEquals(Map.of("Id", "long", "Amount", "long", "Note", "string"), json(metadata.get("dataTypes")));
    }

    @Test
    public void theSourceListsTheStoredExceptionsWhichAreDeletedWhenTheirJobSucceedsAndKeptWhenItFails() throws Exception {
        // S1 stores two exceptions and S2 stores one. The source listing filtered to S1 returns
        // Ids 1 and 2.
        monitorAndWrite("S1", "Monitor", null, record("Id", 1, "Amount", -1), record("Id", 2, "Amount", -2));
        monitorAndWrite("S2", "Monitor", null, record("Id", 3, "Amount", -3));
        List<ExceptionRecord> read = sourceListing(filter("dataflowName", "EQUAL", DF), filter("jobId", "EQUAL", "S1"));
        assertEquals(Set.of(1, 2), read.stream().map(r -> r.getData().get("Id")).collect(Collectors.toSet()));
        try {
            // buildQuery refuses an OR condition with an exception instead of treating it as no
            // filter.
            sourceListing("<condition xsi:type=\"orCondition\"><delimiter>OR</delimiter></condition>");
            fail("an OR filter was read as no filter");
        } catch (InvocationTargetException refused) {
            assertEquals("OR filter conditions are not supported", refused.getCause().getMessage());
        }

        // A run that ends failed (here refused by the licence) hands JobCompleted to the listener: the exceptions stay.
        JobCompletionListener listener = bean("jobCompletionListener", JobCompletionListener.class);
        // An ExceptionRemover for S1's listed records is registered to run when job S1 completes.
        listener.registerTask("S1", new ExceptionRemover(provider, read));
        StageRun refused = new StageRun(new ExceptionSourceSettings(), "<ExceptionSourceSettings><fieldNames><name>Id</name>"
                + "</fieldNames></ExceptionSourceSettings>", List.of(), null).with("JobID", "S1");
        try {
            refused.run(bean("exceptionSource", Stage.class), listener::jobCompleted);
        } catch (StageException refusal) {
            assertEquals(2, list("S1", "Monitor").size());
        }

        // The remover is registered again before a succeeded event. It deletes S1's two records
        // and leaves S2's one.
        listener.registerTask("S1", new ExceptionRemover(provider, read));
        listener.jobCompleted(new JobCompleted("S1", "succeeded"));
        assertEquals(0, list("S1", "Monitor").size());
        assertEquals(1, list("S2", "Monitor").size());
    }

    /**
     * Builds a reminder for one job of this dataflow. The interval is in seconds, as the monthly
     * case shows: 30 * 24 * 3600 becomes 2592000000 ms.
     */
    private static StaleNotificationContext reminder(String job, int interval, int repeatCount) {
        StaleNotificationContext reminder = new StaleNotificationContext();
        reminder.setDataflowName(DF);
        reminder.setStageLabel("Monitor");
        reminder.setJobId(job);
        reminder.setUserName("steward");
        reminder.setInterval(interval);
        reminder.setRepeatCount(repeatCount);
        reminder.setSubject("Open exceptions");
        reminder.setMessage("${userName} has ${count} open in ${jobName}");
        reminder.setDestinations(List.of("clerk", "nobody"));
        return reminder;
    }

    private static List<PersistentStaleNotificationTask> storedTasks(String job) {
        // Reads every persisted task and keeps those whose context names the given job.
        return bean("staleNotificationTaskPersistenceManager", StaleNotificationTaskPersistenceManager.class)
                .getAllTasks().stream().filter(t -> job.equals(t.context.getJobId())).collect(Collectors.toList());
    }

    @Test
    public void aReminderCountsTheOpenExceptionsRepeatsAndStopsWhenNoneAreLeft() throws Exception {
        // Two open exceptions for R1 exist before the reminder is added with a 1-second interval
        // and 5 repeats.
        monitorAndWrite("R1", "Monitor", null, record("Id", 1, "Amount", -1), record("Id", 2, "Amount", -2));
        List<NotificationMessage> outbox = outbox();
        int sent = outbox.size();
        bean("staleRecordNotificationManager", StaleRecordNotificationManager.class).addNotificationCallback(reminder("R1", 1, 5), new Date());
        // Adding the callback persists exactly one task for the job.
        assertEquals(1, storedTasks("R1").size());

        // Waits for two new messages and checks the second: only clerk of the two destinations
        // remains, and ${count} reads 2.
        await(() -> outbox.size() >= sent + 2);
        assertEquals(List.of("clerk@example.com"), outbox.get(sent + 1).getDestinations());
        assertEquals("Open exceptions", outbox.get(sent + 1).getSubject());
        assertEquals("steward has 2 open in " + DF + "\n\n", outbox.get(sent + 1).getMessage());

        // Once R1's exceptions are deleted, the reminder finds none left and its stored task is
        // removed.
        provider.deleteExceptions(sourceListing(filter("jobId", "EQUAL", "R1")));
        await(() -> storedTasks("R1").isEmpty());
        int stopped = outbox.size();
        // Waiting 1.5 s, longer than the 1-second interval, shows that no further message is sent.
        Thread.sleep(1500);
        assertEquals(stopped, outbox.size());
    }

    @Test(timeout = 60_000)
    public void aTaskPersistedBeforeARestartIsScheduledAgainByStart() throws Exception {
        StaleNotificationTaskPersistenceManager tasks = bean("staleNotificationTaskPersistenceManager", StaleNotificationTaskPersistenceManager.class);
        PersistentStaleNotificationTask task = new PersistentStaleNotificationTask();
        // Task R2 has a 300-second interval and a start ten minutes in the past, persisted as if
        // left from before a restart.
        task.taskId = DF + ".beforeRestart";
        task.context = reminder("R2", 300, 3);
        task.startDate = new Date(System.currentTimeMillis() - 10 * 60 * 1000);
        tasks.persist(task);
        PersistentStaleNotificationTask monthly = new PersistentStaleNotificationTask();
        monthly.taskId = DF + ".monthlyBeforeRestart";
        // R3 has the same past start but an interval of 30 days.
        monthly.context = reminder("R3", 30 * 24 * 3600, 3);
        monthly.startDate = task.startDate;
        tasks.persist(monthly);
        // A fresh manager is wired to the scheduler and the task store, and start schedules the
        // persisted tasks again.
        StaleRecordNotificationManager restarted = new StaleRecordNotificationManager();
        restarted.setProductScheduleManager(host.getBean(Scheduler.class));
        restarted.setStaleNotificationTaskPersistenceProvider(tasks);
        restarted.start();

        // Stored again under the id the scheduler gave it, starting at least a minute ahead on its interval.
        List<PersistentStaleNotificationTask> stored = storedTasks("R2");
        assertEquals(1, stored.size());
        assertNotEquals(task.taskId, stored.get(0).taskId);
        long ahead = stored.get(0).startDate.getTime() - System.currentTimeMillis();
        // Started 600 s ago with 300 s steps, the candidates are now and 300 s ahead. Now is less
        // than a minute away, so the next start falls just under 300000 ms ahead.
        assertTrue("starts in " + ahead + " ms", ahead > 55_000 && ahead <= 5 * 60 * 1000);
        // Each rescheduled task is stopped so that it does not fire later in the test run.
        restarted.stopTask(stored.get(0).context);
        // An interval of 30 days is one step of 2592000000 ms, past what an int holds.
        PersistentStaleNotificationTask month = storedTasks("R3").get(0);
        // One 30-day step from ten minutes ago already lies well over a minute ahead, so the new
        // start is exactly one step after the old one.
        assertEquals(monthly.startDate.getTime() + 2_592_000_000L, month.startDate.getTime());
        restarted.stopTask(month.context);
    }

    @Test
    public void anUpdateThroughTheRevalidateServiceSavesWhatTheServiceReturnsAndDeletesWhatItDrops() throws Exception {
        List<Object> actions = new ArrayList<>();
        // The service records each record's revalidate option and returns only the records still
        // negative, each with fresh metadata naming clerk and a StillNegative condition.
        host.getBean(Services.class).register(DF + ".Revalidate", records -> {
            List<DataMap> stillFailing = new ArrayList<>();
            for (DataMap record : records) {
                actions.add(((ExceptionMetadata) record.get("ExceptionMetadata")).getRevalidateAction().revalidateOption);
                if (((Number) record.get("Amount")).longValue() < 0) {
                    Map<String, Object> metadata = ExceptionMetadataMap.createMetadata();
                    metadata.put("Username", "clerk");
                    ExceptionMetadataMap.addMatchedCondition(metadata, "StillNegative", "Accuracy", "Finance", null);
                    record.put("ExceptionMetadata", metadata);
                    stillFailing.add(record);
                }
            }
            return stillFailing;
        });
        // Stage Revalidated uses that service with the update action, and both negative records
        // are stored.
        monitorAndWrite("V1", "Revalidated", DF + ".Revalidate", record("Id", 1, "Amount", -1), record("Id", 2, "Amount", -2, "Note", "a"));
        ArrayNode edited = (ArrayNode) list("V1", "Revalidated");
        ((ObjectNode) edited.get(0).get("data")).put("Amount", 4);
        ((ObjectNode) edited.get(1).get("data")).put("Note", "b");

        // Record 1 was edited to Amount 4 and record 2 only had its Note changed, so both pass
        // through the service with the update option.
        RunningHost.Reply reply = call("POST", "/exception/update", edited.toString(), "steward");
        assertEquals(reply.body, 204, reply.status);
        assertEquals(List.of("update", "update"), actions);
        JsonNode left = list("V1", "Revalidated");
        // Only record 2 is left, with its new Note, the user clerk from the service's metadata,
        // status edited and the StillNegative condition.
        assertEquals(1, left.size());
        assertEquals(Map.of("Amount", -2, "Id", 2, "Note", "b"), json(left.get(0).get("data")));
        JsonNode metadata = left.get(0).get("metadata");
        assertEquals(List.of("clerk", "edited", "StillNegative"), List.of(metadata.get("username").asText(),
                metadata.get("status").asText(), metadata.get("matchedConditions").get(0).get("name").asText()));
    }

    @Test
    public void anUpdateNamingAServiceTheHostLacksAnswersTheErrorAndChangesNothing() throws Exception {
        // Stage Unserved names a revalidation service that the host never registered.
        monitorAndWrite("V2", "Unserved", DF + ".Missing", record("Id", 1, "Amount", -1));
        ArrayNode edited = (ArrayNode) list("V2", "Unserved");
        ((ObjectNode) edited.get(0).get("data")).put("Amount", 4);

        RunningHost.Reply reply = call("POST", "/exception/update", edited.toString(), "steward");
        // The update answers 500 with the unknown service named, and the stored Amount stays -1.
        assertEquals(500, reply.status);
        assertTrue(reply.body, reply.body.contains("no service named " + DF + ".Missing"));
        assertEquals(Map.of("Amount", -1, "Id", 1), json(list("V2", "Unserved").get(0).get("data")));
    }
}
