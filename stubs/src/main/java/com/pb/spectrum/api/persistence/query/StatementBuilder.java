// Stand-in for the host platform; the class comment says what it replaces.
package com.pb.spectrum.api.persistence.query;

import standin.QueryModel;

/**
 * Stand-in for the host platform's repository API: builds statements and their conditions. A bind marker takes the next
 * parameter of the statement, in the order the markers stand in the condition.
 */
public abstract class StatementBuilder {

    public abstract <T> Select<T> select(Class<T> entityClass);

    public abstract AggregateSelect selectAggregate(Class<?> entityClass);

    public abstract Delete delete(Class<?> entityClass);

    public static Object bindMarker() {
        return QueryModel.MARKER;
    }

    public static Operand value(Object literal) {
        return new QueryModel.Value(literal, false);
    }

    public static Clause and(Clause... clauses) {
        return new QueryModel.Junction(true, clauses);
    }

    public static Clause or(Clause... clauses) {
        return new QueryModel.Junction(false, clauses);
    }

    public static Clause eq(String field, Object value) {
        return QueryModel.compare("eq", field, value);
    }

    public static Clause eq(Operand left, Operand right) {
        return new QueryModel.Compare("eq", left, right);
    }

    public static Clause neq(String field, Object value) {
        return QueryModel.compare("neq", field, value);
    }

    public static Clause neq(Operand left, Operand right) {
        return new QueryModel.Compare("neq", left, right);
    }

    public static Clause lt(String field, Object value) {
        return QueryModel.compare("lt", field, value);
    }

    public static Clause lte(String field, Object value) {
        return QueryModel.compare("lte", field, value);
    }

    public static Clause gt(String field, Object value) {
        return QueryModel.compare("gt", field, value);
    }

    public static Clause gte(String field, Object value) {
        return QueryModel.compare("gte", field, value);
    }

    public static Clause like(Operand left, Object pattern) {
        return new QueryModel.Like(left, pattern, false);
    }

    public static Clause notLike(Operand left, Object pattern) {
        return new QueryModel.Like(left, pattern, true);
    }

    public static Clause contains(String listPath, Operand value) {
        return new QueryModel.Contains(listPath, value);
    }

    public static Clause isNull(String field) {
        return new QueryModel.IsNull(field);
    }
}
