/*
 * Parses one complete ExceptionSourceSettings document and checks every part that initialize
 * yields: field names, the startsWith and maxRecords values, two item filters and two sort fields.
 * The filters and sort fields are expected in document order. Each filter's concrete class is
 * chosen by its xsi:type attribute, which is why the root declares the schema-instance namespace.
 */
package com.g1.dcg.stage.exceptproc.source;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import com.g1.dcg.stage.ValidationResults;
import com.g1.dcg.stage.exceptproc.service.SortField;

public class ExceptionSourceSettingsTest {

    @Test
    public void readsFiltersSortFieldsAndFieldNames() throws Exception {
        ExceptionSourceSettings settings = new ExceptionSourceSettings();
        ValidationResults results = settings.initialize(
            "<ExceptionSourceSettings xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"
            + "<filters>"
            + "<condition xsi:type=\"itemCondition\">"
            + "<key>metadata:jobId</key><conditionType>GREATER_THAN_OR_EQUAL</conditionType><value>7</value>"
            + "</condition>"
            + "<condition xsi:type=\"itemCondition\">"
            + "<key>metadata:isApproved</key><conditionType>EQUAL</conditionType><value>True</value>"
            + "</condition>"
            + "</filters>"
            + "<fieldNames><name>CustomerId</name><name>Exception.Comment</name></fieldNames>"
            + "<sortFields>"
            + "<sortField><fieldname>metadata:timestamp</fieldname><ascending>false</ascending></sortField>"
            + "<sortField><fieldname>CustomerId</fieldname><ascending>true</ascending></sortField>"
            + "</sortFields>"
            + "<startsWith>10</startsWith>"
            + "<maxRecords>500</maxRecords>"
            + "</ExceptionSourceSettings>");

        // The errors are passed as the assertion message, so a parse failure shows its cause.
        assertFalse(results.getErrors().toString(), results.hasErrors());
        assertEquals(Arrays.asList("CustomerId", "Exception.Comment"), settings.getFieldNames());
        assertEquals(10, settings.getStartsWith());
        assertEquals(500, settings.getMaxRecords());

        assertEquals(2, settings.getFilters().size());
        // getFilters returns a general condition type, so each entry is cast to ItemCondition, the
        // class named by its xsi:type.
        ItemCondition jobFilter = (ItemCondition) settings.getFilters().get(0);
        assertEquals("metadata:jobId", jobFilter.getKey());
        assertEquals(ItemConditionType.GREATER_THAN_OR_EQUAL, jobFilter.getConditionType());
        // Values stay as the strings written in the XML, such as "7" and later "True", with no
        // conversion to a number or boolean at this stage.
        assertEquals("7", jobFilter.getValue());
        ItemCondition approvedFilter = (ItemCondition) settings.getFilters().get(1);
        assertEquals(ItemConditionType.EQUAL, approvedFilter.getConditionType());
        assertEquals("True", approvedFilter.getValue());

        // Sort order follows the document: timestamp descending first, then CustomerId ascending
        // as the tie-breaker.
        assertEquals(2, settings.getSortFields().size());
        SortField byTime = settings.getSortFields().get(0);
        assertEquals("metadata:timestamp", byTime.getFieldname());
        assertFalse(byTime.isAscending());
        SortField byCustomer = settings.getSortFields().get(1);
        assertEquals("CustomerId", byCustomer.getFieldname());
        assertTrue(byCustomer.isAscending());
    }
}
