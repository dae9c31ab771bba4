/*
 * Checks how ExceptionSinkSettings parses its XML through initialize, which reports problems in
 * the returned ValidationResults instead of throwing. One test reads a well-formed document and
 * checks the field list, the read-only and hidden fields, the lookups and both forms of data
 * types. The other test passes XML with an unclosed element and expects exactly one error, with
 * the settings left empty.
 */
package com.g1.dcg.stage.exceptproc.sink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.g1.dcg.stage.ValidationResults;

public class ExceptionSinkSettingsTest {

    @Test
    public void readsFieldsHiddenAndReadOnlyFieldsAndLookups() throws Exception {
        ExceptionSinkSettings settings = new ExceptionSinkSettings();
        ValidationResults results = settings.initialize(
            "<ExceptionSinkSettingsXML writeAllFields=\"false\">"
            + "<fields>"
            + "<field name=\"CustomerId\" type=\"string\"/>"
            + "<field name=\"Country\" type=\"string\" lookup=\"Countries\"/>"
            + "<field name=\"Amount\" type=\"double\"><simpleFieldType name=\"double\"/></field>"
            + "</fields>"
            + "<readOnlyFields><field name=\"CustomerId\"/></readOnlyFields>"
            + "<hiddenFields><field name=\"InternalNote\"/></hiddenFields>"
            + "</ExceptionSinkSettingsXML>");

        // The errors are passed as the assertion message, so an unexpected parse failure shows its
        // cause.
        assertFalse(results.getErrors().toString(), results.hasErrors());
        assertFalse(settings.getWriteAllFields());
        // The two record fields the dispatcher needs are added after the listed ones.
        assertEquals(Arrays.asList("CustomerId", "Country", "Amount", "ExceptionMetadata", "DataTypes"),
                settings.getFieldNames());
        assertEquals(Arrays.asList("CustomerId"), settings.getReadOnlyFieldNames());
        assertEquals(Arrays.asList("InternalNote"), settings.getHiddenFieldNames());
        // Only the field with a lookup attribute appears in the map, keyed by field name and
        // mapped to the lookup's name.
        assertEquals(Collections.singletonMap("Country", "Countries"), settings.getColumnLookups());

        Map<String, String> dataTypes = new HashMap<>();
        dataTypes.put("CustomerId", "string");
        dataTypes.put("Country", "string");
        dataTypes.put("Amount", "double");
        // The two appended fields, ExceptionMetadata and DataTypes, are absent here, so this map
        // covers only the three declared fields and their type attributes.
        assertEquals(dataTypes, settings.getDataTypes());
        // getFieldDataTypes yields a typed object per field that exposes a name, unlike the plain
        // strings of getDataTypes.
        assertEquals("double", settings.getFieldDataTypes().get("Amount").getName());
    }

    @Test
    public void malformedSettingsAreReportedAsOneErrorAndLeaveTheDefaults() throws Exception {
        ExceptionSinkSettings settings = new ExceptionSinkSettings();
        // The field element is never closed, so the parser meets </fields> while it still expects
        // </field>.
        ValidationResults results = settings.initialize(
            "<ExceptionSinkSettingsXML><fields><field name=\"CustomerId\"></fields></ExceptionSinkSettingsXML>");

        assertEquals(1, results.getErrors().size());
        String error = results.getErrors().get(0);
        // The error text is the exception's string form, which begins with its class name.
        assertTrue(error, error.startsWith("javax.xml.bind.UnmarshalException"));
        assertTrue(error, error.contains("Unexpected close tag </fields>"));
        // After a failed parse the fields and lookups are empty, not partly filled.
        assertTrue(settings.getFields().isEmpty());
        assertTrue(settings.getColumnLookups().isEmpty());
    }
}
