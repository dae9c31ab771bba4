/*
 * Drives the running host end to end through two client routes: soap wraps a body in a SOAP
 * envelope, posts it over HTTP with basic authentication and returns the raw response text, while
 * jmx invokes the same operations on the platform MBean server. Answers are read back with regular
 * expressions by all, ids and counts rather than by parsing XML. record, filter, listAll and
 * countsOf build request fragments, and add posts records and returns the ids the service assigned
 * to them. All tests share one host and one store, so each keeps its data apart under its own
 * dataflow name. Some tests also reach module beans or the repository directly to set up state or
 * check it.
 */
package com.g1.dcg.stage.exceptproc.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static standin.RunningHost.call;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.management.MBeanException;
import javax.management.ObjectName;

import org.junit.Test;

import com.g1.dcg.stage.exceptproc.jaxb.Field;
import com.g1.dcg.stage.exceptproc.jaxb.SimpleFieldType;
import com.g1.dcg.stage.exceptproc.monitor.PersistentExceptionMonitorConditionResults;
import com.g1.dcg.stage.exceptproc.service.repo.ExceptionPersistenceManager;
import com.g1.dcg.stage.exceptproc.service.repo.UserPerformanceCounts;
import com.g1.dcg.stage.exceptproc.service.repo.UserPerformanceCountsPersistenceManager;
import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.api.persistence.query.StatementBuilder;

import standin.RunningHost;
import standin.Security;

/**
 * ExceptionManagerService as a client reaches it: SOAP envelopes posted to
 * /services/ExceptionManagerService and operations of its MBean on the platform MBean server.
 */
public class ExceptionManagerServiceTest {

    /**
     * Attributes that type a value element as xs:string; callers replace xs:string with xs:short
     * or xs:boolean to send values of other types.
     */
    private static final String ANY_STRING = " xmlns:xs=\"http://www.w3.org/2001/XMLSchema\""
            + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:type=\"xs:string\"";

    /** Posts one SOAP body as the given user; returns the response text (a fault included). */
    private static String soap(String user, String body) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(RunningHost.get().getBaseUrl()
                + "/services/ExceptionManagerService").openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
        // The password part is always x, so only the user name changes; which user is sent decides
        // which records the service lets the caller see, as the visibility tests show.
        http.setRequestProperty("Authorization", "Basic "
                + Base64.getEncoder().encodeToString((user + ":x").getBytes(StandardCharsets.UTF_8)));
        try (OutputStream out = http.getOutputStream()) {
            out.write(("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\""
                    + " xmlns:s=\"http://service.exceptproc.stage.dcg.g1.com/\"><soap:Body>" + body
                    + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8));
        }
        // getInputStream throws for status 400 and above, so the error stream is read instead; a
        // SOAP fault therefore comes back as text, and tests can look for faultstring in it.
        InputStream in = http.getResponseCode() < 400 ? http.getInputStream() : http.getErrorStream();
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        in.transferTo(text);
        return text.toString(StandardCharsets.UTF_8);
    }

    private static String soap(String body) throws Exception {
        // admin is the default caller and sees every record the tests add.
        return soap("admin", body);
    }

    /** Invokes an operation of the exported MBean; Long arguments are "long", others String. */
    private static Object jmx(String operation, Object... args) throws Exception {
        // The MBean server needs a type name for each argument. A Long is declared as the
        // primitive long, so callers must pass 1L rather than 1; every other argument is declared
        // as String.
        String[] signature = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            signature[i] = args[i] instanceof Long ? "long" : String.class.getName();
        }
        // The returned host is not used; only the call itself is needed before the MBean is looked
        // up.
        RunningHost.get();
        return ManagementFactory.getPlatformMBeanServer().invoke(
                new ObjectName("com.pb.spectrum.bsm:service=ExceptionManager"), operation, args, signature);
    }

    private static List<String> all(String regex, String text) {
        List<String> found = new ArrayList<>();
        Matcher m = Pattern.compile(regex).matcher(text);
        while (m.find()) {
            // Every pattern passed here needs at least one group. With two groups a match becomes
            // key=value, e.g. <key>steward</key><value>2</value> gives steward=2; with one group
            // only that group is kept.
            found.add(m.groupCount() > 1 ? m.group(1) + "=" + m.group(2) : m.group(1));
        }
        return found;
    }

    private static List<String> ids(String text) {
        return all("<id>([^<]*)</id>", text);
    }

    /** The entries of one property of a getAllCounts answer, as sorted "key=count". */
    private static List<String> counts(String answer, String property) {
        // The lazy (.*?) stops at the first </map>, so only the named property's map is taken and
        // not the maps of the properties after it.
        List<String> block = all("<key>" + property + "</key><value><map>(.*?)</map>", answer);
        // A missing property gives the empty list. Otherwise the entries are sorted so the
        // service's order doesn't matter, e.g. analyst=1 before steward=2.
        return block.isEmpty() ? block : all("<key>([^<]*)</key><value>(\\d+)</value>", block.get(0)).stream().sorted()
                .collect(Collectors.toList());
    }

    private static String listAll(String operation, long startsWith, long size) {
        // startsWith is how many records to skip and size is the page length; tests pass 0 and 0
        // to ask for every record.
        return "<s:" + operation + "><startsWith>" + startsWith + "</startsWith><size>" + size + "</size></s:" + operation + ">";
    }

    /**
     * Each record has status open, one matched condition with metric Completeness and domain
     * Address, and string fields City and Zip. Zip is 9 followed by the city's length, e.g. Paris
     * gives 95 and an empty city gives 90. The nanoTime timestamp rises from one record to the
     * next.
     */
    private static String record(String dataflow, String stage, String job, String user, boolean approved, String city) {
        return "<exceptions><metadata><status>open</status><recordtype>exception</recordtype><comment>c</comment>"
                + "<jobId>" + job + "</jobId><dataflowName>" + dataflow + "</dataflowName><username>" + user
                + "</username><timestamp>" + System.nanoTime() + "</timestamp><stageLabel>" + stage + "</stageLabel>"
                + "<isApproved>" + approved + "</isApproved><matchedConditions><condition><name>NoZip</name>"
                + "<metric>Completeness</metric><domain>Address</domain></condition></matchedConditions>"
                + "<dataTypes><entry><key>City</key><value>string</value></entry><entry><key>Zip</key>"
                + "<value>string</value></entry></dataTypes></metadata><data><entry><key>City</key><value" + ANY_STRING
                + ">" + city + "</value></entry><entry><key>Zip</key><value" + ANY_STRING + ">9" + city.length()
                + "</value></entry></data></exceptions>";
    }

    private static List<String> add(String... records) throws Exception {
        // The ids are returned in the order they appear in the response.
        return ids(soap("<s:addExceptions>" + String.join("", records) + "</s:addExceptions>"));
    }

    private static String filter(String field, String value) {
        return "<queryFields><fieldName>" + field + "</fieldName><operator>equal</operator><value" + ANY_STRING + ">"
                + value + "</value></queryFields>";
    }

    private static String countsOf(String dataflow, String user, String... properties) throws Exception {
        // Counts are asked for as the given user and limited to one dataflow, with one
        // propertyName element for each property to be counted.
        return soap(user, "<s:getAllCounts><querySetting>" + filter("dataflowName", dataflow) + "</querySetting>"
                + Arrays.stream(properties).map(p -> "<propertyName>" + p + "</propertyName>").collect(Collectors.joining())
                + "</s:getAllCounts>");
    }

    private static <T> T bean(String id, Class<T> type) throws Exception {
        return RunningHost.get().getModuleContext().getBean(id, type);
    }

    private static EntityManager repository() throws Exception {
        // This is the repository that the trend and progress tests write into and read from
        // directly.
        return RunningHost.get().getModuleContext().getBean("entityManager", EntityManager.class);
    }

    // ---- one test per operation group ---------------------------------------------------------

    @Test
    public void addedExceptionsAreListedPageByPageOverSoapAndJmx() throws Exception {
        // Three records in one job, kept apart from other tests' records by their dataflow name.
        List<String> added = add(record("EmsList", "Check", "L1", "steward", false, "Paris"),
                record("EmsList", "Check", "L1", "clerk", true, "Rome"),
                record("EmsList", "Check", "L1", "clerk", false, "Oslo"));
        assertEquals(3, added.size());

        // Offset 0 with size 0 has to return every record, since all three new ids must be in the
        // listing.
        String everything = soap(listAll("listAllExceptions", 0, 0));
        List<String> listed = ids(everything);
        assertTrue(listed.containsAll(added));
        assertTrue(everything.contains("Rome</value>"));
        String page = soap(listAll("listAllExceptionsAllFields", 1, 2));
        // Offset 1 with size 2 must equal the second and third records of the full listing, so
        // startsWith counts skipped records from zero and both list operations share one order.
        assertEquals(listed.subList(1, 3), ids(page));

        @SuppressWarnings("unchecked")
        List<ExceptionRecord> overJmx = (List<ExceptionRecord>) jmx("listAllExceptions", 1L, 2L);
        assertEquals(listed.subList(1, 3), overJmx.stream().map(ExceptionRecord::getId).collect(Collectors.toList()));
        @SuppressWarnings("unchecked")
        List<ExceptionRecord> allFields = (List<ExceptionRecord>) jmx("listAllExceptionsAllFields", 0L, 0L);
        // Size 0 over JMX also returns every record.
        assertEquals(listed.size(), allFields.size());
    }

    @Test
    public void aUserWithoutWriteListsOnlyHisOwnExceptions() throws Exception {
        // analyst owns one record and clerk owns the other, both in the same dataflow.
        String own = add(record("EmsOwn", "Check", "W1", "analyst", false, "Lima")).get(0);
        String other = add(record("EmsOwn", "Check", "W1", "clerk", false, "Quito")).get(0);

        String asAnalyst = soap("analyst", listAll("listAllExceptions", 0, 0));
        assertTrue(ids(asAnalyst).contains(own));
        assertFalse(ids(asAnalyst).contains(other));
        // Every username in analyst's listing is his own, not just the two records checked above.
        assertEquals(List.of("analyst"), all("<username>([^<]*)</username>", asAnalyst).stream().distinct()
                .collect(Collectors.toList()));
        // steward's listing holds both records.
        assertTrue(ids(soap("steward", listAll("listAllExceptions", 0, 0)))
                .containsAll(List.of(own, other)));
    }

    @Test
    public void listExceptionsAllFieldsFiltersSortsAndMasksValuesOfUnsupportedTypes() throws Exception {
        // A Count entry typed xs:short. It ends with </data> because it replaces that closing tag
        // in the first record.
        String shortValue = "<entry><key>Count</key><value" + ANY_STRING.replace("xs:string", "xs:short") + ">7</value></entry></data>";
        // The kept id is the first record's, the one that carries Count. The Bern record belongs
        // to another dataflow, so the filters leave it out.
        String counted = add(record("EmsQuery", "Check", "Q1", "steward", false, "Oslo").replace("</data>", shortValue),
                record("EmsQuery", "Check", "Q1", "clerk", false, "Rome"), record("EmsQuery", "Check", "Q1", "steward", false, "Paris"),
                record("EmsQueryOther", "Check", "Q1", "steward", false, "Bern")).get(0);

        String sorted = soap("<s:listExceptionsAllFields><querySetting>" + filter("dataflowName", "EmsQuery")
                + filter("stageLabel", "Check") + "<sortFields><ascending>false</ascending><fieldname>City</fieldname>"
                + "</sortFields></querySetting></s:listExceptionsAllFields>");
        // Sorted descending by City: Rome, Paris, Oslo.
        assertEquals(List.of("Rome", "Paris", "Oslo"), all("<key>City</key><value xmlns[^>]*>([^<]*)<", sorted));
        // listExceptionsAllFields shows the short value as three dots, while
        // listAllExceptionsAllFields below still returns the stored 7.
        assertEquals(List.of("..."), all("<key>Count</key><value xmlns[^>]*>([^<]*)<", sorted));
        String raw = soap(listAll("listAllExceptionsAllFields", 0, 0));
        assertTrue(raw.contains("<id>" + counted + "</id>"));
        assertEquals(List.of("7"), all("<key>Count</key><value xmlns[^>]*xs:short\">([^<]*)<", raw));

        // A data field is filtered by its name with the data. prefix, alongside a metadata field.
        String byData = soap("<s:listExceptionsAllFields><querySetting>" + filter("data.City", "Paris")
                + filter("dataflowName", "EmsQuery") + "</querySetting></s:listExceptionsAllFields>");
        assertEquals(List.of("Paris"), all("<key>City</key><value xmlns[^>]*>([^<]*)<", byData));
    }

    @Test
    public void aListIncludingTheSameGroupAddsTheRecordsOfTheFoundRecordsGroupOnly() throws Exception {
        // Inserted right after stageLabel, so each record names City as its grouping field.
        String grouped = "</stageLabel><groupColumn>City</groupColumn>";
        // The City entry of a record with an empty city; removing it leaves that record with no
        // City at all.
        String noCity = "<entry><key>City</key><value" + ANY_STRING + "></value></entry>";
        List<String> ids = add(record("EmsGroup", "Check", "G1", "steward", true, "Rome").replace("</stageLabel>", grouped),
                record("EmsGroup", "Check", "G1", "clerk", false, "Rome").replace("</stageLabel>", grouped),
                record("EmsGroup", "Check", "G1", "clerk", false, "Oslo").replace("</stageLabel>", grouped),
                record("EmsGroup", "Check", "G1", "steward", true, "").replace("</stageLabel>", grouped).replace(noCity, ""),
                record("EmsGroup", "Check", "G1", "clerk", false, "").replace("</stageLabel>", grouped).replace(noCity, ""));
        // Only the two approved records match: steward's Rome record and the one without City.
        // Each pulls in the other member of its group, the Oslo record stays out, and both found
        // records are listed before the records they pulled in.
        String found = soap("<s:listExceptionsAllFields><querySetting>" + filter("dataflowName", "EmsGroup")
                + "<queryFields><fieldName>isApproved</fieldName><operator>equal</operator><value"
                + ANY_STRING.replace("xs:string", "xs:boolean") + ">true</value></queryFields>"
                + "<includeExceptionsInSameGroup>true</includeExceptionsInSameGroup></querySetting></s:listExceptionsAllFields>");
        // The records without a City are a group apart from Rome's.
        assertEquals(List.of(ids.get(0), ids.get(3), ids.get(1), ids.get(4)), ids(found));
    }

    @Test
    public void fieldSettingsComeFromStoredFieldsElseFromTheNewestExceptionsDataTypes() throws Exception {
        // No fields are stored for EmsFields yet, so the settings come from the newest exception's
        // dataTypes: City and Zip, both string.
        add(record("EmsFields", "Check", "F1", "steward", false, "Oslo"));
        String derived = soap("<s:listFieldSettings><dataflowName>EmsFields</dataflowName><stageLabel>Check</stageLabel></s:listFieldSettings>");
        assertEquals(List.of("City", "Zip"), all("<return name=\"([^\"]*)\"><simpleFieldType name=\"string\"/>", derived));
        // Leaving out stageLabel gives the same fields. The response element's name is removed
        // from both answers so that only their content is compared.
        assertEquals(derived.replace("listFieldSettingsResponse", ""), soap("<s:listFieldSettings><dataflowName>EmsFields"
                + "</dataflowName></s:listFieldSettings>").replace("listFieldSettingsResponse", ""));

        Field amount = new Field("Amount");
        amount.setFieldType(new SimpleFieldType("double"));
        // Storing Amount as a double field through the stage metadata makes the stored fields take
        // the place of the derived ones.
        bean("ExceptionWorkflow_exceptionManager", ExceptionProvider.class).setStageMetadata("EmsFields", "Check",
                List.of("Amount"), List.of(), Map.of(), List.of(amount), List.of(), null);
        String stored = soap("<s:listFieldSettings><dataflowName>EmsFields</dataflowName><stageLabel>Check</stageLabel></s:listFieldSettings>");
        // Only Amount is listed now; City and Zip from the exception are gone.
        assertEquals(List.of("Amount"), all("<return name=\"([^\"]*)\"", stored));
        assertTrue(stored.contains("<simpleFieldType name=\"double\"/>"));
    }

    @Test
    public void allUsersOfTheHostAreListed() throws Exception {
        String users = soap("<s:getAllUsers/>");
        // These four users must be among the host's users; others may also be present.
        assertTrue(all("<username>([^<]*)</username>", users).containsAll(List.of("admin", "analyst", "clerk", "steward")));
        assertTrue(users.contains("<emailAddress>steward@example.com</emailAddress><username>steward</username>"));
    }

    @Test
    public void countsComeByUserFromTheUserCountsAndByMetricFromTheExceptionsAndOnlyAsFarAsTheUserMaySee() throws Exception {
        add(record("EmsCounts", "Check", "C1", "steward", false, "Oslo"), record("EmsCounts", "Check", "C1", "steward", true, "Rome"),
                record("EmsCounts", "Check", "C1", "analyst", false, "Lima"));
        String answer = countsOf("EmsCounts", "admin", "username", "metric", "status");
        // Counts by username match the records added: two for steward and one for analyst.
        assertEquals(List.of("analyst=1", "steward=2"), counts(answer, "username"));
        // Every record carries one Completeness condition, so the metric count equals the record
        // count, 3.
        assertEquals(List.of("Completeness=3"), counts(answer, "metric"));
        assertEquals(List.of("open=3"), counts(answer, "status"));

        // Asked as analyst, both counts shrink to his single record.
        String asAnalyst = countsOf("EmsCounts", "analyst", "username", "metric");
        assertEquals(List.of("analyst=1"), counts(asAnalyst, "username"));
        assertEquals(List.of("Completeness=1"), counts(asAnalyst, "metric"));
    }

    @Test
    public void conditionsAreSavedReadListedAndDeleted() throws Exception {
        // A condition with one stale notification; the response echoes the saved condition, script
        // included.
        String saved = soap("<s:saveCondition><name>EmsNoZip</name><condition><name>EmsNoZip</name><metric>Completeness</metric>"
                + "<script>data.Zip == null</script><viewData>v</viewData><staleNotifications><staleNotification>"
                + "<startInterval>1</startInterval><interval>2</interval><repeatCount>3</repeatCount><subject>stale</subject>"
                + "</staleNotification></staleNotifications><isSavedCondition>true</isSavedCondition></condition></s:saveCondition>");
        assertTrue(saved.contains("<script>data.Zip == null</script>"));
        String read = soap("<s:getCondition><arg0>EmsNoZip</arg0></s:getCondition>");
        assertTrue(read.contains("<metric>Completeness</metric>"));
        assertTrue(read.contains("<repeatCount>3</repeatCount><subject>stale</subject>"));
        assertTrue(all("<return>([^<]*)</return>", soap("<s:getSavedConditionNames/>")).contains("EmsNoZip"));
        assertTrue(((List<?>) jmx("getSavedConditionNames")).contains("EmsNoZip"));

        jmx("deleteCondition", "EmsNoZip");
        // After the JMX delete, getCondition answers without any return element.
        assertFalse(soap("<s:getCondition><arg0>EmsNoZip</arg0></s:getCondition>").contains("<return>"));
        // A second condition is deleted over SOAP, and its removal is checked over JMX.
        soap("<s:saveCondition><name>EmsOther</name><condition><name>EmsOther</name><script>true</script>"
                + "<viewData>v</viewData><isSavedCondition>true</isSavedCondition></condition></s:saveCondition>");
        soap("<s:deleteCondition><arg0>EmsOther</arg0></s:deleteCondition>");
        assertFalse(((List<?>) jmx("getSavedConditionNames")).contains("EmsOther"));
    }

    @Test
    public void theCollectionNumberIsResetOverJmxOnlyAndTheWsdlIsServed() throws Exception {
        jmx("resetCollectionNumber", 500L);
        // Each GET returns the current number and then advances it: 500, then 501.
        assertEquals("500", call("GET", "/exception/collectionNumber", null).body);
        assertEquals("501", call("GET", "/exception/collectionNumber", null).body);

        HttpURLConnection http = (HttpURLConnection) new URL(RunningHost.get().getBaseUrl()
                + "/services/ExceptionManagerService?wsdl").openConnection();
        String wsdl = new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(wsdl.contains("name=\"ExceptionManagerService\""));
        assertTrue(wsdl.contains("deleteOrphanedExceptionVersions"));
        // resetCollectionNumber exists only on the MBean; the WSDL doesn't list it.
        assertFalse(wsdl.contains("resetCollectionNumber"));
    }

    @Test
    public void trendReportDataIsDeletedForOneJobOrAWholeDataflow() throws Exception {
        // Three result rows, two jobs of EmsTrend and one of EmsTrendOther, written to the
        // repository directly.
        for (String[] run : new String[][] {{"EmsTrend", "T1"}, {"EmsTrend", "T2"}, {"EmsTrendOther", "T1"}}) {
            PersistentExceptionMonitorConditionResults results = new PersistentExceptionMonitorConditionResults();
            results.dataflowName = run[0];
            results.jobId = run[1];
            results.stageLabel = "Check";
            results.jobRunDate = new Date();
            repository().persist(results);
        }
        // With a job id, only that job's row is removed and T2 stays.
        soap("<s:deleteExceptionTrendReportData><dataflow>EmsTrend</dataflow><jobId>T1</jobId></s:deleteExceptionTrendReportData>");
        assertEquals(List.of("T2"), trendJobs("EmsTrend"));
        // An empty job id clears the whole dataflow and leaves the other dataflow's row alone.
        jmx("deleteExceptionTrendReportData", "EmsTrend", "");
        assertEquals(List.of(), trendJobs("EmsTrend"));
        assertEquals(List.of("T1"), trendJobs("EmsTrendOther"));

        // Without a dataflow the call fails with a fault, and nothing is deleted.
        assertTrue(soap("<s:deleteExceptionTrendReportData><jobId>T1</jobId></s:deleteExceptionTrendReportData>")
                .contains("<faultstring>dataflow must be specified</faultstring>"));
        assertEquals(List.of("T1"), trendJobs("EmsTrendOther"));
    }

    private static List<String> trendJobs(String dataflow) throws Exception {
        EntityManager repository = repository();
        List<String> jobs = new ArrayList<>();
        // Rows are matched on dataflowName alone.
        for (PersistentExceptionMonitorConditionResults results : repository.createQuery(repository.createStatementBuilder()
                .select(PersistentExceptionMonitorConditionResults.class).where(StatementBuilder.eq("dataflowName", dataflow)))
                .execute()) {
            jobs.add(results.jobId);
        }
        return jobs;
    }

    @Test
    public void userProgressDataKeepsSixMonthsWhenBlankTheGivenMonthsOtherwiseAndRefusesANonNumber() throws Exception {
        UserPerformanceCountsPersistenceManager progress = bean("ExceptionWorkflow_userPerformanceCountsPersistenceManager",
                UserPerformanceCountsPersistenceManager.class);
        // Rows dated 8, 4 and 0 months back, each set one more day back so that none falls exactly
        // on a month boundary. P8 is older than six months, P4 is older than three months but not
        // six, and P0 is one day old.
        for (int monthsAgo : new int[] {8, 4, 0}) {
            Calendar day = Calendar.getInstance();
            day.add(Calendar.MONTH, -monthsAgo);
            day.add(Calendar.DAY_OF_MONTH, -1);
            repository().persist(new UserPerformanceCounts("steward", "EmsProgress", "Check", "P" + monthsAgo, day.getTime()));
        }
        // A blank months value means six months, so only P8 is removed.
        soap("<s:deleteUserProgressData><months></months></s:deleteUserProgressData>");
        assertEquals(List.of("P0", "P4"), progressJobs(progress));

        // A non-number is refused over SOAP with a fault and over JMX with an exception, and
        // neither removes a row.
        assertTrue(soap("<s:deleteUserProgressData><months>six</months></s:deleteUserProgressData>").contains("<soap:Fault>"));
        try {
            jmx("deleteUserProgressData", "six");
            fail("a non-number is refused");
        } catch (MBeanException | RuntimeException refused) {
            assertEquals(List.of("P0", "P4"), progressJobs(progress));
        }
        // Three months removes P4 and keeps P0.
        jmx("deleteUserProgressData", "3");
        assertEquals(List.of("P0"), progressJobs(progress));
    }

    private static List<String> progressJobs(UserPerformanceCountsPersistenceManager progress) {
        // Keeps only this test's dataflow and sorts by job id, so the order the repository returns
        // doesn't matter.
        return progress.getUserPerformanceCounts().stream().filter(row -> "EmsProgress".equals(row.dataflowName))
                .map(row -> row.jobId).sorted().collect(Collectors.toList());
    }

    @Test
    public void securityOverridesAreClearedForAStageOrAWholeDataflow() throws Exception {
        Security security = RunningHost.get().getHostContext().getBean(Security.class);
        // A controlled entity for the dataflow, then one for its Check stage with the dataflow
        // entity as its parent.
        security.createControlledEntity("Business Steward Module.Exceptions", "Dataflow[EmsSecure]", true);
        security.createControlledEntity("Business Steward Module.Exceptions", "DataflowStage[EmsSecure].[Check]",
                "Dataflow[EmsSecure]", true);

        // Clearing with a stage label removes only that stage's entity.
        soap("<s:clearSecurityOverride><dataflow>EmsSecure</dataflow><stageLabel>Check</stageLabel></s:clearSecurityOverride>");
        assertFalse(security.getControlledEntities().contains("DataflowStage[EmsSecure].[Check]"));
        assertTrue(security.getControlledEntities().contains("Dataflow[EmsSecure]"));
        // An empty stage label clears the dataflow's own entity.
        jmx("clearSecurityOverride", "EmsSecure", "");
        assertFalse(security.getControlledEntities().contains("Dataflow[EmsSecure]"));
    }

    @Test
    public void doReportingFollowsTheStoredSetting() throws Exception {
        try {
            // Reporting is turned off through the settings endpoint. The finally block sets it
            // back to true so that later tests find it on.
            call("POST", "/settings", List.of(Map.of("key", "doReporting", "value", false)));
            assertTrue(soap("<s:getDoReporting/>").contains("<return>false</return>"));
        } finally {
            call("POST", "/settings", List.of(Map.of("key", "doReporting", "value", true)));
        }
        assertTrue(soap("<s:getDoReporting/>").contains("<return>true</return>"));
    }

    @Test
    public void lookupDomainAndMetricNamesAreListedOverSoapAndJmx() throws Exception {
        // A lookup created over REST must appear in both lists and, once it is deleted, be gone
        // from the JMX list.
        call("POST", "/lookup/EmsColours", List.of(Map.of("value", "R", "label", "Red")));
        try {
            assertTrue(all("<return>([^<]*)</return>", soap("<s:getLookups/>")).contains("EmsColours"));
            assertTrue(((List<?>) jmx("getLookups")).contains("EmsColours"));
        } finally {
            call("DELETE", "/lookup/EmsColours", null);
        }
        assertFalse(((List<?>) jmx("getLookups")).contains("EmsColours"));
        // Address and Completeness are expected among the stored domain and metric names.
        assertTrue(all("<return>([^<]*)</return>", soap("<s:getDataDomainNames/>")).contains("Address"));
        assertTrue(((List<?>) jmx("getDataDomainNames")).contains("Address"));
        assertTrue(all("<return>([^<]*)</return>", soap("<s:getQualityMetricNames/>")).contains("Completeness"));
        assertTrue(((List<?>) jmx("getQualityMetricNames")).contains("Completeness"));
    }

    // ---- the rules the jobs rest on -----------------------------------------------------------

    @Test
    public void resetUserCountsRecomputesTheCountsFromTheStoredExceptions() throws Exception {
        // steward has two records and clerk has one.
        List<String> ids = add(record("EmsReset", "Check", "R1", "steward", false, "Oslo"),
                record("EmsReset", "Check", "R1", "steward", true, "Rome"), record("EmsReset", "Check", "R1", "clerk", false, "Lima"));
        ExceptionPersistenceManager exceptions = bean("ExceptionWorkflow_exceptionPersistenceManager", ExceptionPersistenceManager.class);
        // The first steward record and the clerk record are removed straight through the
        // persistence manager.
        exceptions.remove(ids.get(0));
        exceptions.remove(ids.get(2));
        // The username counts still read 2 and 1, so that removal doesn't touch the stored user
        // counts.
        assertEquals(List.of("clerk=1", "steward=2"), counts(countsOf("EmsReset", "admin", "username"), "username"));

        // Recomputing for steward in job R1 counts his one remaining record.
        soap("<s:resetUserCounts><username>steward</username><dataflow>EmsReset</dataflow><jobId>R1</jobId></s:resetUserCounts>");
        assertEquals(List.of("clerk=1", "steward=1"), counts(countsOf("EmsReset", "admin", "username"), "username"));
        // A blank user and job recompute every user of the dataflow; clerk has no stored records
        // left and drops out.
        jmx("resetUserCounts", "", "EmsReset", "");
        assertEquals(List.of("steward=1"), counts(countsOf("EmsReset", "admin", "username"), "username"));
    }

    @Test
    public void orphanedVersionsAreRemovedWhileVersionsOfLiveExceptionsStay() throws Exception {
        // Two records in job EmsGone that will be removed, and one in EmsLive that stays.
        List<String> gone = add(record("EmsOrphans", "Check", "EmsGone", "steward", false, "Oslo"),
                record("EmsOrphans", "Check", "EmsGone", "steward", false, "Rome"));
        String live = add(record("EmsOrphans", "Check", "EmsLive", "steward", false, "Lima")).get(0);
        ExceptionPersistenceManager exceptions = bean("ExceptionWorkflow_exceptionPersistenceManager", ExceptionPersistenceManager.class);
        gone.forEach(exceptions::remove);
        // Removing a record leaves its single version behind.
        assertEquals(1, call("GET", "/exception/" + gone.get(0) + "/versions", null).json().size());

        // The sweep removes only the versions of removed records; the live record's version keeps
        // its data.
        soap("<s:deleteOrphanedExceptionVersions/>");
        for (String id : gone) {
            assertEquals("[]", call("GET", "/exception/" + id + "/versions", null).body);
        }
        assertEquals("Lima", call("GET", "/exception/" + live + "/versions", null).json().get(0).get("data").get("City").asText());

        // Once the live record is removed, its version is an orphan too, and the JMX sweep removes
        // it.
        exceptions.remove(live);
        jmx("deleteOrphanedExceptionVersions");
        assertEquals("[]", call("GET", "/exception/" + live + "/versions", null).body);
    }
}
