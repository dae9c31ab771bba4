/*
 * Wraps exception record data with its schema and converts between user field names and escaped
 * schema field names. Static helpers build a schema from declared data types or, when none are
 * declared, from the Java classes of the values. The other helpers escape or unescape names in
 * both directions and filter out hidden fields. The instance method returns the stored data under
 * the original names, replacing unsupported values with a placeholder.
 */
package com.g1.dcg.stage.exceptproc.service.repo;

import com.g1.dcg.stage.exceptproc.ExceptionMetadata;
import com.pb.spectrum.api.datetime.Date;
import com.pb.spectrum.api.datetime.DateTime;
import com.pb.spectrum.api.datetime.Time;
import com.pb.spectrum.api.persistence.model.DataBean;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExceptionDataBean extends DataBean {

    public ExceptionDataBean(Map<String, String> schema, Map<String, Object> data) {
        super(schema, data);
    }

    /**
     * Escapes the declared type names and falls back to inferring types from the escaped data when
     * none are declared. When an "ExceptionMetadata" entry is present, it drops that entry and
     * maps non-simple types to json.
     */
    public static Map<String, String> getExceptionSchema(ExceptionMetadata exceptionMetadata, Map<String, Object> exceptionData) {
        Map<String, String> schema = getSchemaFromDataTypes(exceptionMetadata.getDataTypes());
        Map<String, Object> data = getSchemaDataFromFieldData(exceptionData);

        if (schema == null || schema.size() == 0) {
            // data did not come with a schema. create the schema based on the data
            schema = getSchemaFromData(data);
        } else if (schema.keySet().contains("ExceptionMetadata")) {
            schema.remove("ExceptionMetadata");
            updateSchemaForJsonObjects(schema);
        }
        return schema;
    }

    /**
     * Rewrites, in place, every type outside the ten simple type names to "json". Only values
     * change, not keys, so iterating the key set while calling put is allowed.
     */
    private static void updateSchemaForJsonObjects(Map<String, String> schema) {
        for (String key : schema.keySet()) {
            String type = schema.get(key);
            switch (type) {
                case "string": case "integer": case "long": case "float":
                case "double": case "date": case "time": case "datetime":
                case "boolean": case "bigdecimal": continue;
                default:
                    schema.put(key, "json");
            }
        }
    }

    public static Map<String,Object> getExceptionData(Map<String, Object> data) {
        return getSchemaDataFromFieldData(data);
    }

    public static Map<String,Object> getData(Map<String, Object> exceptionData) {
        return getSchemaDataFromFieldData(exceptionData);
    }

    private static Map<String, String> getSchemaFromDataTypes(Map<String,String> dataTypes) {
        Map<String, String> schema = new HashMap<>();
        if (dataTypes != null) {
            for (String fieldName: dataTypes.keySet()) {
                schema.put(getSchemaFieldNameFromDataFieldName(fieldName), dataTypes.get(fieldName));
            }
        }
        return schema;
    }

    /**
     * Builds a new map with each key escaped; the values are carried over unchanged.
     */
    private static Map<String,Object> getSchemaDataFromFieldData(Map<String, Object> data) {
        Map<String, Object> schemaData = new HashMap<>();
        for (String field: data.keySet()) {
            schemaData.put(getSchemaFieldNameFromDataFieldName(field), data.get(field));
        }
        return schemaData;
    }

    /**
     * Unescapes each key and drops any field whose restored name appears in fieldsToHide, so
     * hidden fields are listed by their original names.
     */
    public static Map<String,Object> getFieldDataFromSchemaData(Map<String, Object> data, List<String> fieldsToHide) {
        Map<String, Object> fieldData = new HashMap<>();
        for (String field: data.keySet()) {
            String dataFieldName = getDataFieldNameFromSchemaFieldName(field);
            if (!fieldsToHide.contains(dataFieldName)) {
                fieldData.put(dataFieldName, data.get(field));
            }
        }
        return fieldData;
    }

    /**
     * Unsupported non-null values, such as nested objects, become "..." so callers get a printable
     * placeholder; null values are kept as null.
     */
    public Map<String, Object> getAllSupportedData() {
        Map<String, Object> data = getData();
        getSchema();
        Map<String, Object> fieldData = new HashMap<>();

        for (String field: data.keySet()) {
            String dataFieldName = getDataFieldNameFromSchemaFieldName(field);
            Object value = data.get(field);
            if (isSupported(value)) {
                fieldData.put(dataFieldName, data.get(field));
            } else if (data.get(field) != null) {
                fieldData.put(dataFieldName, "...");
            }
        }
        return fieldData;
    }

    private boolean isSupported(Object value) {
        return value == null ||
                value instanceof String ||
                value instanceof Float ||
                value instanceof Double ||
                value instanceof Long ||
                value instanceof Boolean ||
                value instanceof Integer ||
                value instanceof Date ||
                value instanceof DateTime ||
                value instanceof Time ||
                value instanceof BigDecimal;
    }

    /**
     * Escapes characters that cannot appear in schema names with an underscore code. The
     * underscore itself is escaped first so the codes added afterwards are not escaped again. For
     * example, "Zip Code" becomes "Zip_sCode" and "a_b" becomes "a_ub". replaceAll takes a regex,
     * hence the escaped dot.
     */
    public static String getSchemaFieldNameFromDataFieldName(String fieldName) {
        String schemaFieldName = fieldName;
        schemaFieldName = schemaFieldName.replaceAll("_","_u");
        schemaFieldName = schemaFieldName.replaceAll(" ", "_s");
        schemaFieldName = schemaFieldName.replaceAll(":", "_c");
        schemaFieldName = schemaFieldName.replaceAll(",", "_d");
        schemaFieldName = schemaFieldName.replaceAll("\\.", "_f");
        schemaFieldName = schemaFieldName.replaceAll("%", "_p");
        return schemaFieldName;
    }

    /**
     * Reverses the escaping and handles "_u" last, so a restored underscore is not read as the
     * start of another code. For example, "a_ub" becomes "a_b" and "Zip_sCode" becomes "Zip Code".
     */
    public static String getDataFieldNameFromSchemaFieldName(String fieldName) {
        String dataFieldName = fieldName;
        dataFieldName = dataFieldName.replaceAll("_s", " ");
        dataFieldName = dataFieldName.replaceAll("_c", ":");
        dataFieldName = dataFieldName.replaceAll("_d", ",");
        dataFieldName = dataFieldName.replaceAll("_f", ".");
        dataFieldName = dataFieldName.replaceAll("_p", "%");
        dataFieldName = dataFieldName.replaceAll("_u", "_");

        return dataFieldName;
    }

    /**
     * Same unescaping and hiding as the data version, applied to type names; a null schema yields
     * an empty map.
     */
    public static Map<String, String> getDataTypesFromSchema(Map<String,String> schema, List<String> fieldsToHide) {
        Map<String, String> dataTypes = new HashMap<>();
        if (schema != null) {
            for (String fieldName: schema.keySet()) {
                String dataFieldName = getDataFieldNameFromSchemaFieldName(fieldName);
                if (!fieldsToHide.contains(dataFieldName)) {
                    dataTypes.put(dataFieldName, schema.get(fieldName));
                }
            }
        }
        return dataTypes;
    }

    /**
     * Infers types from the simple class name of each value. A null value defaults to "string",
     * and any class outside the ten listed names becomes "json".
     */
    private static Map<String, String> getSchemaFromData(Map<String, Object> data) {
        Map<String, String> schema = new HashMap<>();
        for (String field: data.keySet()) {
            String type = "string";

            if (data.get(field) != null) {
                String clazzName = data.get(field).getClass().getName();

                // Strips the package so only the simple name is matched; for example,
                // "java.lang.Long" becomes "Long".
                if (clazzName.lastIndexOf(".") > -1) {
                    clazzName = clazzName.substring(clazzName.lastIndexOf(".")+1);
                }

                switch(clazzName) {
                    case "String": type = "string"; break;
                    case "Integer": type = "integer"; break;
                    case "Long": type = "long";  break;
                    case "Float": type = "float"; break;
                    case "Double": type = "double"; break;
                    case "Date": type = "date";  break;
                    case "Time": type = "time"; break;
                    case "DateTime": type = "datetime"; break;
                    case "Boolean": type = "boolean";  break;
                    case "BigDecimal": type = "bigdecimal"; break;
                    default: type = "json"; break;
                }
            }
            schema.put(field, type);
        }
        return schema;
    }
}
