// Stand-in for the host platform; the class comment says what it replaces.
package standin;

import java.util.ArrayList;
import java.util.List;

import com.pb.spectrum.api.persistence.AggregateResult;
import com.pb.spectrum.api.persistence.query.AggregateSelect;
import com.pb.spectrum.api.persistence.query.Clause;
import com.pb.spectrum.api.persistence.query.Delete;
import com.pb.spectrum.api.persistence.query.Select;
import com.pb.spectrum.api.persistence.query.StatementBuilder;

/**
 * Stand-in for the host platform's repository: one select, aggregate select or delete statement as
 * it was built. Parameters are kept, so the statement may run many times.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class Statement implements AggregateSelect, Delete {

    public final Class<?> entityClass;
    public Clause where;
    public final List<Object> parameters = new ArrayList<>();
    /** Sort keys in order: field path and whether ascending. */
    public final List<Object[]> order = new ArrayList<>();
    public int skip;
    public int max = -1;
    /** Distinct values: alias and field path. */
    public final List<String[]> distinct = new ArrayList<>();
    public final List<String> groupBy = new ArrayList<>();
    public String countAlias;
    public final boolean aggregate;

    public Statement(Class<?> entityClass, boolean aggregate) {
        this.entityClass = entityClass;
        this.aggregate = aggregate;
    }

    @Override
    public Statement where(Clause clause) {
        this.where = clause;
        return this;
    }

    @Override
    public Statement addParameter(Object value) {
        parameters.add(value);
        return this;
    }

    @Override
    public Statement setMaxResults(int max) {
        this.max = max;
        return this;
    }

    @Override
    public Select<AggregateResult> setSkipResults(int skip) {
        this.skip = skip;
        return this;
    }

    @Override
    public Select<AggregateResult> orderBy(String field) {
        return orderBy(field, true);
    }

    @Override
    public Select<AggregateResult> orderBy(String field, boolean ascending) {
        order.add(new Object[] {field, ascending});
        return this;
    }

    @Override
    public AggregateSelect distinct(String alias, String fieldPath) {
        distinct.add(new String[] {alias, fieldPath});
        return this;
    }

    @Override
    public AggregateSelect count(String alias) {
        countAlias = alias;
        return this;
    }

    @Override
    public AggregateSelect groupBy(String field) {
        groupBy.add(field);
        return this;
    }

    /** Builds statements for one entity manager. */
    public static class Builder extends StatementBuilder {
        @Override
        public <T> Select<T> select(Class<T> entityClass) {
            return (Select) new Statement(entityClass, false);
        }

        @Override
        public AggregateSelect selectAggregate(Class<?> entityClass) {
            return new Statement(entityClass, true);
        }

        @Override
        public Delete delete(Class<?> entityClass) {
            return new Statement(entityClass, false);
        }
    }
}
