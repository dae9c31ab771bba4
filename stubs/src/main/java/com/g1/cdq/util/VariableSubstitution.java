// Stand-in for the host platform; the class comment says what it replaces.
package com.g1.cdq.util;

import java.util.Map;

import org.apache.commons.lang.text.StrSubstitutor;

/**
 * Stand-in for the host platform's utilities: fills ${name} placeholders of a template.
 */
public final class VariableSubstitution {

    private VariableSubstitution() {
    }

    /** Unknown names and null values stay as written; a null template gives null. */
    public static String substitute(String template, Map<String, ?> variables) {
        return template == null ? null : StrSubstitutor.replace(template, variables);
    }
}
