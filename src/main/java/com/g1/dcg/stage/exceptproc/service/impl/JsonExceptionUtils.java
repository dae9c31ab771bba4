/*
 * Converts values in an exception record's data map in place to the Java types named in its
 * metadata. Map values become DateTime, Date or Time objects built from their named fields. Scalar
 * values become Long, Double, Float or BigDecimal by reparsing their string form. Keys with no
 * listed type, null values and type names not handled here are left unchanged.
 */
package com.g1.dcg.stage.exceptproc.service.impl;

import com.g1.dcg.stage.exceptproc.service.ExceptionRecord;
import com.pb.spectrum.api.datetime.Date;
import com.pb.spectrum.api.datetime.DateTime;
import com.pb.spectrum.api.datetime.Time;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Set;

public class JsonExceptionUtils {

    public static void parseAndUpdateJsonData(ExceptionRecord exceptionRecord) {
        Map<String, Object> data = exceptionRecord.getData();
        Map<String, String> dataTypes = exceptionRecord.getMetadata().getDataTypes();
        // Existing keys are only overwritten, so no key is added or removed during the loop.
        for (String key : data.keySet()) {
            if (dataTypes.get(key) != null) {
                String dataType = dataTypes.get(key);
                Object value = data.get(key);
                if (value != null && dataType != null) {
                    if (value instanceof Map) {
                        Map map = (Map) value;
                        Set keys = map.keySet();
                        // Missing fields fall back to these defaults. A date map holding only
                        // month 5 builds year 0, month 5, day 1, and an empty time map builds 0:00
                        // with 0.0 seconds.
                        int year = 0, month = 1, day = 1, hour = 0, minute = 0;
                        double seconds = 0.0;
                        switch (dataType) {
                            case "datetime":
                                if (keys.contains("year")) {
                                    // The cast unboxes, so each field must be held as an Integer,
                                    // and another numeric type such as Long throws
                                    // ClassCastException.
                                    year = (int) map.get("year");
                                }
                                if (keys.contains("month")) {
                                    month = (int) map.get("month");
                                }
                                if (keys.contains("day")) {
                                    day = (int) map.get("day");
                                }
                                if (keys.contains("hour")) {
                                    hour = (int) map.get("hour");
                                }
                                if (keys.contains("minute")) {
                                    minute = (int) map.get("minute");
                                }
                                if (keys.contains("seconds")) {
                                    // Seconds pass through their string form, so an Integer 30 and
                                    // a Double 30.5 both parse, giving 30.0 and 30.5.
                                    seconds = Double.valueOf(String.valueOf(map.get("seconds")));
                                }
                                DateTime dateTime = new DateTime(year, month, day, hour, minute, seconds);
                                data.put(key, dateTime);
                                break;
                            case "date":
                                if (keys.contains("year")) {
                                    year = (int) map.get("year");
                                }
                                if (keys.contains("month")) {
                                    month = (int) map.get("month");
                                }
                                if (keys.contains("day")) {
                                    day = (int) map.get("day");
                                }
                                Date date = new Date(year, month, day);
                                data.put(key, date);
                                break;
                            case "time":
                                if (keys.contains("hour")) {
                                    hour = (int) map.get("hour");
                                }
                                if (keys.contains("minute")) {
                                    minute = (int) map.get("minute");
                                }
                                if (keys.contains("seconds")) {
                                    seconds = Double.valueOf(String.valueOf(map.get("seconds")));
                                }
                                Time time = new Time(hour, minute, seconds);
                                data.put(key, time);
                                break;
                        }
                    } else {
                        switch (dataType) {
                            // Values already of the target type are left alone, and others are
                            // reparsed from their string form. An Integer 42 becomes 42L, but a
                            // Double 4.0 gives the text 4.0, which makes the Long constructor
                            // throw NumberFormatException.
                            case "long":
                                if (!(value instanceof Long)) {
                                    String stringValue = String.valueOf(value);
                                    data.put(key, new Long(stringValue));
                                }
                                break;
                            case "double":
                                if (!(value instanceof Double)) {
                                    String stringValue = String.valueOf(value);
                                    data.put(key, new Double(stringValue));
                                }
                                break;
                            case "float":
                                if (!(value instanceof Float)) {
                                    String stringValue = String.valueOf(value);
                                    data.put(key, new Float(stringValue));
                                }
                                break;
                            case "bigdecimal":
                                // Unlike the other cases, this always converts, even a value that
                                // is already a BigDecimal. A Double 0.1 becomes BigDecimal 0.1
                                // because it passes through its shortest decimal text.
                                String stringValue = String.valueOf(value);
                                data.put(key, new BigDecimal(stringValue));
                                break;
                        }
                    }
                }
            }
        }
    }
}
