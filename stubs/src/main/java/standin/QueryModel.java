// Stand-in for the host platform; the class comment says what it replaces.
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import com.pb.spectrum.api.persistence.query.Clause;
import com.pb.spectrum.api.persistence.query.Operand;

/**
 * Stand-in for the host platform's repository: the conditions and operands that statements are
 * built of, as plain values that the in-memory repository evaluates.
 */
public final class QueryModel {

    /** The bind marker: stands for the next parameter of the statement. */
    public static final Object MARKER = new Object() {
        @Override
        public String toString() {
            return "?";
        }
    };

    private QueryModel() {
    }

    public static Clause compare(String op, String field, Object value) {
        return new Compare(op, new Field(field), new Value(value, value == MARKER));
    }

    /** A field or a path into embedded values, e.g. "data.name" or "conditions.domain". */
    public static final class Field implements Operand {
        public final String path;

        public Field(String path) {
            this.path = path;
        }
    }

    /** The text of an operand without surrounding whitespace. */
    public static final class Trim implements Operand {
        public final Operand operand;

        public Trim(Operand operand) {
            this.operand = operand;
        }
    }

    /** A literal, or a parameter when it is bound through a marker. */
    public static final class Value implements Operand {
        public final Object literal;
        public final boolean parameter;

        public Value(Object literal, boolean parameter) {
            this.literal = literal;
            this.parameter = parameter;
        }
    }

    /** eq, neq, lt, lte, gt or gte of two operands. */
    public static final class Compare implements Clause {
        public final String op;
        public final Operand left;
        public final Operand right;

        public Compare(String op, Operand left, Operand right) {
            this.op = op;
            this.left = left;
            this.right = right;
        }
    }

    /** A full-match regular expression on an operand's text. */
    public static final class Like implements Clause {
        public final Operand left;
        public final Operand pattern;
        public final boolean negated;

        public Like(Operand left, Object pattern, boolean negated) {
            this.left = left;
            this.pattern = new Value(pattern, pattern == MARKER);
            this.negated = negated;
        }
    }

    /** True when any element of a list path has the value. */
    public static final class Contains implements Clause {
        public final String path;
        public final Operand value;

        public Contains(String path, Operand value) {
            this.path = path;
            this.value = value;
        }
    }

    /** True when a path is null or missing. */
    public static final class IsNull implements Clause {
        public final String path;

        public IsNull(String path) {
            this.path = path;
        }
    }

    /** And or or of clauses; null clauses are left out. */
    public static final class Junction implements Clause {
        public final boolean and;
        public final List<Clause> clauses;

        public Junction(boolean and, Clause... clauses) {
            this.and = and;
            this.clauses = new ArrayList<>();
            Arrays.stream(clauses == null ? new Clause[0] : clauses).filter(Objects::nonNull).forEach(this.clauses::add);
        }
    }
}
