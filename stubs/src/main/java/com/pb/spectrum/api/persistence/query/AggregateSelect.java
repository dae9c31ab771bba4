// Stand-in for the host platform; the class comment says what it replaces.
package com.pb.spectrum.api.persistence.query;

import com.pb.spectrum.api.persistence.AggregateResult;

/**
 * Stand-in for the host platform's repository API: a select of distinct values, groups and counts.
 */
public interface AggregateSelect extends Select<AggregateResult> {
    AggregateSelect distinct(String alias, String fieldPath);

    AggregateSelect count(String alias);

    AggregateSelect groupBy(String field);
}
