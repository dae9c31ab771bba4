/*
 * Translates filter operators into query clauses that leave a bind marker for the value, and
 * builds contains clauses over a collection field. QuerySettings uses it to assemble its where
 * clause.
 */
package com.g1.dcg.stage.exceptproc.service;

import com.pb.spectrum.api.persistence.query.Clause;
import com.pb.spectrum.api.persistence.query.OperandBuilder;
import com.pb.spectrum.api.persistence.query.StatementBuilder;

public class QueryUtils {
    /**
     * Default row cap, used by QuerySettings when no positive size is set.
     */
    public static int MAXIMUM_EXCEPTIONS = 5000;

    public static Clause getContainsClause(String list, String key, Object value) {
        //the field path is built as "list.key" since field names cannot be bound as values
        return StatementBuilder.contains(list + "." + key, StatementBuilder.value(value));
    }

    /**
     * Every branch leaves exactly one bind marker for the value. A null or unrecognised operator
     * falls through to equality, because each test calls equals on the constant and not on op.
     */
    public static Clause getClause(String key, FilterOption.Operator op, boolean must)
    {
        if(FilterOption.Operator.less.equals(op)) {
            return StatementBuilder.lt(key, StatementBuilder.bindMarker());
        }else if(FilterOption.Operator.lessEqual.equals(op)) {
            return StatementBuilder.lte(key, StatementBuilder.bindMarker());
        }else if(FilterOption.Operator.greater.equals(op)) {
            return StatementBuilder.gt(key, StatementBuilder.bindMarker());
        }else if(FilterOption.Operator.greaterEqual.equals(op)) {
            return StatementBuilder.gte(key, StatementBuilder.bindMarker());
        }else if(FilterOption.Operator.notEqual.equals(op)) {
            // With must set, the stored field is trimmed before comparing, so surrounding spaces
            // in stored values do not affect the match.
            if (must) {
                return StatementBuilder.neq(
                    OperandBuilder.trim(
                        OperandBuilder.field(key)),
                        OperandBuilder.value(StatementBuilder.bindMarker()));
            }
            return StatementBuilder.neq(key, StatementBuilder.bindMarker());
        } else if (FilterOption.Operator.startWith.equals(op)
            || FilterOption.Operator.endWith.equals(op)
            || FilterOption.Operator.like.equals(op)
            || FilterOption.Operator.contains.equals(op)) {

            // These four operators produce the same LIKE on the trimmed field, so any wildcards
            // that tell them apart must already be in the bound value.
            return StatementBuilder.like(
                OperandBuilder.trim(
                    OperandBuilder.field(key)),
                    StatementBuilder.bindMarker());
        } else if (FilterOption.Operator.notContains.equals(op)) {
            return StatementBuilder.notLike(
                OperandBuilder.trim(
                    OperandBuilder.field(key)),
                    StatementBuilder.bindMarker());
        } else {
            if (must) {
                return StatementBuilder.eq(
                    OperandBuilder.trim(
                        OperandBuilder.field(key)),
                        OperandBuilder.value(StatementBuilder.bindMarker()));
            }
            return StatementBuilder.eq(key, StatementBuilder.bindMarker());
        }
    }
}
