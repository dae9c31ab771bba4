// Stand-in for the host platform; the class comment says what it replaces.
package com.g1.dcg.stage;

import java.util.Map;

/**
 * Stand-in for the host platform's dataflow API: one record, field name to value.
 */
public interface DataMap extends Map<String, Object> {
}
