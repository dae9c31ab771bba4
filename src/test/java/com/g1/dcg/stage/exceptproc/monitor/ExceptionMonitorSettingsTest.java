/*
 * Feeds one settings XML string to ExceptionMonitorSettings.initialize and checks what comes back.
 * It covers the top-level flags, grouping and matching fields, and both conditions. The first
 * condition is full: its notification carries both its own fields and the inherited reminder
 * schedule, and it has one standalone reminder. The second is bare, with only a name, a script and
 * an empty viewData.
 */
package com.g1.dcg.stage.exceptproc.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.Test;

import com.g1.dcg.stage.ValidationResults;
import com.g1.dcg.stage.exceptproc.jaxb.Field;

public class ExceptionMonitorSettingsTest {

    /**
     * The second script writes < as &lt; so the string stays well-formed XML. Its self-closing
     * viewData checks that an empty element is accepted.
     */
    private static final String SETTINGS =
        "<ExceptionMonitorSettingsXML>"
        + "<assignTo>ops</assignTo>"
        + "<enabled>true</enabled>"
        + "<maxAllowedExceptions>250</maxAllowedExceptions>"
        + "<stopAfterHitFirstConditon>true</stopAfterHitFirstConditon>"
        + "<groupFieldName>CustomerId</groupFieldName>"
        + "<conditions>"
        + "<condition>"
        + "<name>Missing postcode</name><metric>Completeness</metric><domain>Address</domain>"
        + "<script>data.Postcode == null</script><viewData></viewData><assignTo>alice</assignTo>"
        + "<notification>"
        + "<destinations>alice</destinations><destinations>dq@example.com</destinations>"
        + "<subject>${metric} in ${jobName}</subject><message>Postcode missing</message>"
        + "<threshold>3</threshold><hostName>bsm.example.com</hostName><port>8080</port>"
        + "<startInterval>3600</startInterval><interval>86400</interval><repeatCount>2</repeatCount>"
        + "<staleSubject>Still open</staleSubject><staleMessage>${count} records</staleMessage>"
        + "</notification>"
        + "<staleNotifications><staleNotification>"
        + "<startInterval>600</startInterval><interval>1200</interval><repeatCount>0</repeatCount>"
        + "<subject>Reminder</subject><message>Please review</message>"
        + "<destinations>bob</destinations><hostName>bsm.example.com</hostName><port>8080</port>"
        + "</staleNotification></staleNotifications>"
        + "<isSavedCondition>false</isSavedCondition>"
        + "</condition>"
        + "<condition><name>Negative amount</name><script>data.Amount &lt; 0</script><viewData/></condition>"
        + "</conditions>"
        + "<matchingFields><field name=\"CustomerId\"/><field name=\"Postcode\"/></matchingFields>"
        + "</ExceptionMonitorSettingsXML>";

    @Test
    public void readsConditionsNotificationsGroupingAndMatchingFields() throws Exception {
        ExceptionMonitorSettings settings = new ExceptionMonitorSettings();
        // initialize returns ValidationResults. The next assertion prints their errors as its
        // message, so a failed parse shows the reason.
        ValidationResults results = settings.initialize(SETTINGS);

        assertFalse(results.getErrors().toString(), results.hasErrors());
        assertTrue(settings.isEnabled());
        assertEquals(250, settings.getMaxAllowedExceptions());
        assertTrue(settings.isStopAfterHitFirstCondition());
        assertEquals("ops", settings.getAssignTo());
        assertEquals("CustomerId", settings.getGroupFieldName());
        // The field names come back in the order the field elements are written: CustomerId, then
        // Postcode.
        assertEquals(Arrays.asList("CustomerId", "Postcode"),
                settings.getMatchingFields().stream().map(Field::getName).collect(Collectors.toList()));

        // Conditions keep document order, so index 0 is the full condition and index 1 the bare
        // one.
        assertEquals(2, settings.getConditions().size());
        Condition condition = settings.getConditions().get(0);
        assertEquals("Missing postcode", condition.getName());
        assertEquals("Completeness", condition.getMetric());
        assertEquals("Address", condition.getDomain());
        assertEquals("data.Postcode == null", condition.getScript());
        assertEquals("alice", condition.getAssignTo());

        ConditionNotification notification = condition.getNotification();
        // Each repeated destinations element adds one entry, in order. User names and e-mail
        // addresses go into the same list.
        assertEquals(Arrays.asList("alice", "dq@example.com"), notification.getDestinations());
        assertEquals("${metric} in ${jobName}", notification.getSubject());
        assertEquals(3, notification.getThreshold());
        assertEquals("bsm.example.com", notification.getHostName());
        assertEquals("8080", notification.getPort());
        // The notification element inherits the reminder schedule: a 3600-second start delay (one
        // hour), then every 86400 seconds (one day), repeated twice.
        assertEquals(3600, notification.getStartInterval());
        assertEquals(86400, notification.getInterval());
        assertEquals(2, notification.getRepeatCount());
        assertEquals("Still open", notification.getStaleSubject());
        assertEquals("${count} records", notification.getStaleMessage());
        // No XML element fills staleDestinations, so after parsing it is always null.
        assertNull(notification.getStaleDestinations());

        assertEquals(1, condition.getStaleNotifications().size());
        // Each staleNotification inside staleNotifications becomes a StaleNotificationContext. Its
        // schedule is independent of the notification's: 600 seconds, then 1200, with repeatCount
        // 0 meaning one run.
        StaleNotificationContext stale = condition.getStaleNotifications().get(0);
        assertEquals(600, stale.getStartInterval());
        assertEquals(1200, stale.getInterval());
        assertEquals(0, stale.getRepeatCount());
        assertEquals("Reminder", stale.getSubject());
        assertEquals("Please review", stale.getMessage());
        assertEquals(Arrays.asList("bob"), stale.getDestinations());
        assertEquals("8080", stale.getPort());

        // The second condition has neither notification nor reminders.
        Condition bare = settings.getConditions().get(1);
        assertNull(bare.getNotification());
        // The reminder list is empty rather than null, so callers can loop over it without a null
        // check.
        assertTrue(bare.getStaleNotifications().isEmpty());
    }
}
