// Stand-in for the host platform; the class comment says what it replaces.
package com.g1.cdq.util;

import org.apache.commons.lang.StringUtils;

/**
 * Stand-in for the host platform's utilities: string tests.
 */
public final class StringUtil {

    private StringUtil() {
    }

    /** True for null, empty or whitespace-only text. */
    public static boolean isBlank(String text) {
        return StringUtils.isBlank(text);
    }
}
