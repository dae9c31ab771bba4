// Stand-in for the host platform; the class comment says what it replaces.
package standin;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import com.pb.spectrum.api.datetime.Date;
import com.pb.spectrum.api.datetime.DateTime;
import com.pb.spectrum.api.datetime.Time;
import com.pb.spectrum.api.persistence.AggregateResult;
import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.api.persistence.NodeEntity;
import com.pb.spectrum.api.persistence.Property;
import com.pb.spectrum.api.persistence.Query;
import com.pb.spectrum.api.persistence.ResultSet;
import com.pb.spectrum.api.persistence.model.DataBean;
import com.pb.spectrum.api.persistence.query.Clause;
import com.pb.spectrum.api.persistence.query.Delete;
import com.pb.spectrum.api.persistence.query.Operand;
import com.pb.spectrum.api.persistence.query.Select;
import com.pb.spectrum.api.persistence.query.StatementBuilder;

/**
 * Stand-in for the host platform's repository: an in-memory, thread-safe {@link EntityManager}. Rows are kept per
 * store ({@code @NodeEntity} name) by key ({@code @Id}, composite keys by their {@code @Property} values), as detached
 * deep copies; reads return copies too. Read-only views of the same store get the stored rows projected into the view
 * class by field name.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class MemoryRepository implements EntityManager {

    /** Store name to rows by key, in insertion order. Guarded by {@code this}; stored rows are never mutated. */
    private final Map<String, Map<Object, Object>> stores = new HashMap<>();

    private static final Map<Class<?>, Field> ID_FIELDS = new ConcurrentHashMap<>();
    private static final Map<Class<?>, List<Field>> FIELDS = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Map<String, Function<Object, Object>>> ACCESSORS = new ConcurrentHashMap<>();

    // ---------------------------------------------------------------- EntityManager

    @Override
    public void registerEntity(Class<?> entityClass) {
        store(entityClass);
    }

    @Override
    public <T> T persist(T entity) {
        Field idField = idField(entity.getClass());
        if (idField == null) {
            throw new IllegalArgumentException("No @Id field on " + entity.getClass().getName());
        }
        Object id = read(idField, entity);
        if (id == null && idField.getAnnotation(Id.class).autoGenerate()) {
            id = UUID.randomUUID().toString();
            write(idField, entity, id); // the caller's object gets the id as well
        }
        if (id == null) {
            throw new IllegalArgumentException("Null id for " + entity.getClass().getName());
        }
        Object row = copy(entity);
        synchronized (this) {
            store(entity.getClass()).put(key(id), row);
        }
        return (T) copy(row);
    }

    @Override
    public <T> T find(Class<T> entityClass, Object id) {
        Object row;
        synchronized (this) {
            row = id == null ? null : store(entityClass).get(key(id));
        }
        return row == null ? null : as(entityClass, row);
    }

    @Override
    public void remove(Class<?> entityClass, Object id) {
        if (id != null) {
            synchronized (this) {
                store(entityClass).remove(key(id));
            }
        }
    }

    @Override
    public void remove(Delete delete) {
        Statement statement = (Statement) delete;
        Predicate<Object> where = where(statement);
        synchronized (this) {
            int removed = 0;
            for (Iterator<Object> it = store(statement.entityClass).values().iterator(); it.hasNext();) {
                if (statement.max >= 0 && removed >= statement.max) {
                    break;
                }
                if (where.test(it.next())) {
                    it.remove();
                    removed++;
                }
            }
        }
    }

    @Override
    public StatementBuilder createStatementBuilder() {
        return new Statement.Builder();
    }

    @Override
    public <T> Query<T> createQuery(Select<T> select) {
        Statement statement = (Statement) select;
        return new Query<T>() {
            @Override
            public ResultSet<T> execute() {
                List<T> rows = (List<T>) run(statement);
                return new ResultSet<T>() {
                    @Override
                    public Iterator<T> iterator() {
                        return rows.iterator();
                    }

                    @Override
                    public List<T> asList() {
                        return rows;
                    }
                };
            }

            @Override
            public void close() {
                // nothing is held
            }
        };
    }

    // ---------------------------------------------------------------- statements

    /** One row of an aggregate result, by alias. */
    record Row(Map<String, Object> values) implements AggregateResult {
        @Override
        public Object get(String alias) {
            return values.get(alias);
        }
    }

    private List<Object> run(Statement statement) {
        Predicate<Object> where = where(statement);
        List<Object> rows;
        synchronized (this) {
            rows = new ArrayList<>(store(statement.entityClass).values());
        }
        rows.removeIf(where.negate());
        List<Object> out = new ArrayList<>();
        if (statement.aggregate) {
            List<Map<String, Object>> groups = aggregate(statement, rows);
            sort(groups, statement.order, Map::get, groups.isEmpty() ? k -> false : groups.get(0)::containsKey);
            page(groups, statement.skip, statement.max).forEach(g -> out.add(new Row(g)));
        } else {
            sort(rows, statement.order, MemoryRepository::resolve, k -> true);
            page(rows, statement.skip, statement.max).forEach(r -> out.add(as(statement.entityClass, r)));
        }
        return out;
    }

    /** Groups rows by the groupBy fields and distinct paths; one output row per group, with the count if asked. */
    private static List<Map<String, Object>> aggregate(Statement statement, List<Object> rows) {
        List<String[]> columns = new ArrayList<>(); // alias, path
        statement.groupBy.forEach(field -> columns.add(new String[] {field, field}));
        columns.addAll(statement.distinct);
        Map<List<Object>, Map<String, Object>> groups = new LinkedHashMap<>();
        if (columns.isEmpty()) {
            groups.put(new ArrayList<>(), new LinkedHashMap<>()); // a plain count gives one row, even over no rows
        }
        for (Object row : rows) {
            Map<String, Object> values = new LinkedHashMap<>();
            List<Object> key = new ArrayList<>();
            for (String[] column : columns) {
                Object value = resolve(row, column[1]);
                values.put(column[0], copy(value));
                key.add(groupKey(value));
            }
            Map<String, Object> group = groups.computeIfAbsent(key, k -> values);
            if (statement.countAlias != null) {
                group.merge(statement.countAlias, 1L, (a, b) -> (Long) a + 1L);
            }
        }
        if (statement.countAlias != null) {
            groups.values().forEach(g -> g.putIfAbsent(statement.countAlias, 0L));
        }
        return new ArrayList<>(groups.values());
    }

    /** Sorts stably by the accumulated keys (the first is primary); keys that are not usable are ignored. */
    private static <R> void sort(List<R> rows, List<Object[]> order, BiFunction<R, String, Object> value,
            Predicate<String> usable) {
        Comparator<R> comparator = null;
        for (Object[] key : order) {
            String path = (String) key[0];
            if (!usable.test(path)) {
                continue;
            }
            Comparator<R> next = Comparator.comparing(r -> value.apply(r, path), MemoryRepository::sortCompare);
            next = Boolean.TRUE.equals(key[1]) ? next : next.reversed();
            comparator = comparator == null ? next : comparator.thenComparing(next);
        }
        if (comparator != null) {
            rows.sort(comparator);
        }
    }

    private static <R> List<R> page(List<R> rows, int skip, int max) {
        int from = Math.min(Math.max(skip, 0), rows.size());
        int to = max < 0 ? rows.size() : (int) Math.min((long) from + max, rows.size());
        return rows.subList(from, to);
    }

    // ---------------------------------------------------------------- conditions

    /** Binds the statement's parameters (a fresh pass each time) to its markers and gives the row test. */
    private static Predicate<Object> where(Statement statement) {
        if (statement.where == null) {
            return row -> true;
        }
        return bind(statement.where, new ArrayList<>(statement.parameters).iterator());
    }

    /** Markers take parameters depth-first, left to right. */
    private static Predicate<Object> bind(Clause clause, Iterator<Object> parameters) {
        if (clause instanceof QueryModel.Junction junction) {
            List<Predicate<Object>> parts = new ArrayList<>();
            for (Clause part : junction.clauses) {
                parts.add(bind(part, parameters));
            }
            return junction.and ? row -> parts.stream().allMatch(p -> p.test(row))
                    : row -> parts.stream().anyMatch(p -> p.test(row));
        }
        if (clause instanceof QueryModel.Compare compare) {
            Function<Object, Object> left = operand(compare.left, parameters);
            Function<Object, Object> right = operand(compare.right, parameters);
            return row -> test(compare.op, left.apply(row), right.apply(row));
        }
        if (clause instanceof QueryModel.Like like) {
            Function<Object, Object> left = operand(like.left, parameters);
            Object pattern = operand(like.pattern, parameters).apply(null);
            Pattern regex = pattern == null ? null : Pattern.compile(String.valueOf(pattern));
            return row -> {
                Object value = left.apply(row);
                boolean matches = value != null && regex != null && regex.matcher(String.valueOf(value)).matches();
                return matches != like.negated;
            };
        }
        if (clause instanceof QueryModel.Contains contains) {
            Function<Object, Object> wanted = operand(contains.value, parameters);
            return row -> {
                Object value = resolve(row, contains.path);
                Object want = wanted.apply(row);
                if (value instanceof Collection<?> list) {
                    return list.stream().anyMatch(e -> test("eq", e, want));
                }
                return value != null && test("eq", value, want);
            };
        }
        if (clause instanceof QueryModel.IsNull isNull) {
            return row -> resolve(row, isNull.path) == null;
        }
        throw new IllegalArgumentException("Unknown clause " + clause);
    }

    private static Function<Object, Object> operand(Operand operand, Iterator<Object> parameters) {
        if (operand instanceof QueryModel.Field field) {
            return row -> resolve(row, field.path);
        }
        if (operand instanceof QueryModel.Trim trim) {
            Function<Object, Object> inner = operand(trim.operand, parameters);
            return row -> {
                Object value = inner.apply(row);
                return value == null ? null : String.valueOf(value).trim();
            };
        }
        if (operand instanceof QueryModel.Value value) {
            if (value.parameter && !parameters.hasNext()) {
                throw new IllegalStateException("More bind markers than parameters");
            }
            Object bound = value.parameter ? parameters.next() : value.literal;
            return row -> bound;
        }
        throw new IllegalArgumentException("Unknown operand " + operand);
    }

    private static boolean test(String op, Object a, Object b) {
        if (op.equals("eq") || op.equals("neq")) {
            boolean equal = a == null || b == null ? a == b : Integer.valueOf(0).equals(compare(a, b));
            return equal == op.equals("eq");
        }
        Integer c = compare(a, b);
        if (c == null) {
            return false;
        }
        switch (op) {
            case "lt": return c < 0;
            case "lte": return c <= 0;
            case "gt": return c > 0;
            case "gte": return c >= 0;
            default: throw new IllegalArgumentException("Unknown comparison " + op);
        }
    }

    /** Compares for conditions, coercing numeric and boolean text; null when a side is null or the kinds differ. */
    static Integer compare(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        if (a == null || b == null) {
            return null;
        }
        if (a instanceof Number && b instanceof String s && number(s) != null) {
            b = number(s);
        } else if (b instanceof Number && a instanceof String s && number(s) != null) {
            a = number(s);
        } else if (a instanceof Boolean && b instanceof String s && isBoolean(s)) {
            b = Boolean.valueOf(s.trim());
        } else if (b instanceof Boolean && a instanceof String s && isBoolean(s)) {
            a = Boolean.valueOf(s.trim());
        }
        if (a instanceof Number x && b instanceof Number y) {
            return compareNumbers(x, y);
        }
        if (a instanceof Number || b instanceof Number || a instanceof Boolean || b instanceof Boolean) {
            return a.equals(b) ? Integer.valueOf(0) : null; // a number or boolean against other text: incomparable
        }
        if (a.equals(b)) {
            return 0;
        }
        if (a.getClass() == b.getClass() && a instanceof Comparable) {
            return ((Comparable) a).compareTo(b);
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    /** A total order for sorting: nulls, numbers and dates, booleans, strings, then anything by its text. */
    static int sortCompare(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        int ra = rank(a);
        int rb = rank(b);
        if (ra != rb) {
            return Integer.compare(ra, rb);
        }
        return ra == 0 ? 0 : ra == 1 ? compareNumbers((Number) a, (Number) b)
                : ra == 2 ? Boolean.compare((Boolean) a, (Boolean) b) : String.valueOf(a).compareTo(String.valueOf(b));
    }

    private static int rank(Object v) {
        return v == null ? 0 : v instanceof Number ? 1 : v instanceof Boolean ? 2 : v instanceof String ? 3 : 4;
    }

    /** Dates and times become milliseconds, enums and characters text. */
    private static Object norm(Object v) {
        return v instanceof java.util.Date d ? (Object) d.getTime()
                : v instanceof Date d ? (Object) d.getTimeInMilliSeconds()
                : v instanceof DateTime d ? (Object) d.getTimeInMilliSeconds()
                : v instanceof Time t ? (Object) t.getMillisOfDay()
                : v instanceof Enum<?> e ? e.name() : v instanceof Character ? v.toString() : v;
    }

    private static int compareNumbers(Number a, Number b) {
        BigDecimal x = decimal(a);
        BigDecimal y = decimal(b);
        return x != null && y != null ? x.compareTo(y) : Double.compare(a.doubleValue(), b.doubleValue());
    }

    private static BigDecimal decimal(Number n) {
        return n instanceof BigDecimal d ? d : number(n.toString()); // null for NaN and infinities
    }

    private static BigDecimal number(String s) {
        try {
            return new BigDecimal(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static boolean isBoolean(String s) {
        return s.trim().equalsIgnoreCase("true") || s.trim().equalsIgnoreCase("false");
    }

    /** The grouping identity of a value: numbers by value, dates by millis, lists element-wise. */
    private static Object groupKey(Object v) {
        if (v instanceof Collection<?> list) {
            List<Object> keys = new ArrayList<>();
            list.forEach(e -> keys.add(groupKey(e)));
            return keys;
        }
        v = norm(v);
        if (v instanceof Number n && decimal(n) != null) {
            return decimal(n).stripTrailingZeros();
        }
        return v;
    }

    // ---------------------------------------------------------------- paths

    /**
     * The value at a path: a field (or getter) name, or "a.rest" where rest is looked up in a's DataBean data or Map
     * as a whole (split on the first dot only), mapped over a's elements for a Collection, or resolved in a bean.
     */
    static Object resolve(Object object, String path) {
        if (object == null) {
            return null;
        }
        int dot = path.indexOf('.');
        Object value = property(object, dot < 0 ? path : path.substring(0, dot));
        return dot < 0 ? value : descend(value, path.substring(dot + 1));
    }

    private static Object descend(Object value, String rest) {
        if (value == null) {
            return null;
        }
        if (value instanceof DataBean bean) {
            return bean.getData() == null ? null : bean.getData().get(rest);
        }
        if (value instanceof Map<?, ?> map) {
            return map.get(rest);
        }
        if (value instanceof Collection<?> list) {
            List<Object> values = new ArrayList<>();
            list.forEach(e -> values.add(descend(e, rest)));
            return values;
        }
        return resolve(value, rest);
    }

    private static Object property(Object object, String name) {
        if (object instanceof Map<?, ?> map) {
            return map.get(name);
        }
        return ACCESSORS.computeIfAbsent(object.getClass(), c -> new ConcurrentHashMap<>())
                .computeIfAbsent(name, n -> accessor(object.getClass(), n)).apply(object);
    }

    private static Function<Object, Object> accessor(Class<?> type, String name) {
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.getName().equals(name) && !Modifier.isStatic(field.getModifiers()) && accessible(field)) {
                    return o -> read(field, o);
                }
            }
        }
        String suffix = name.isEmpty() ? name : Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (Method method : type.getMethods()) {
            boolean getter = method.getName().equals("get" + suffix) || method.getName().equals("is" + suffix);
            if (getter && method.getParameterCount() == 0 && accessible(method)) {
                return o -> {
                    try {
                        return method.invoke(o);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                };
            }
        }
        return o -> null;
    }

    private static boolean accessible(AccessibleObject member) {
        try {
            member.setAccessible(true);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    // ---------------------------------------------------------------- keys and stores

    private synchronized Map<Object, Object> store(Class<?> entityClass) {
        return stores.computeIfAbsent(storeName(entityClass), name -> new LinkedHashMap<>());
    }

    static String storeName(Class<?> entityClass) {
        for (Class<?> c = entityClass; c != null; c = c.getSuperclass()) {
            NodeEntity entity = c.getAnnotation(NodeEntity.class);
            if (entity != null && !entity.name().isEmpty()) {
                return entity.name();
            }
        }
        return entityClass.getName();
    }

    /** The field marked {@code @Id}, accessible, or null. */
    public static Field idField(Class<?> type) {
        return ID_FIELDS.computeIfAbsent(type, t -> {
            for (Field field : fields(t)) {
                if (field.isAnnotationPresent(Id.class)) {
                    return field;
                }
            }
            return null;
        });
    }

    /** Simple ids as they are; a composite id as its property values by name, so it needs no equals. */
    private static Object key(Object id) {
        if (id instanceof String || id instanceof Number || id instanceof Boolean || id instanceof Enum) {
            return id;
        }
        List<Field> fields = fields(id.getClass());
        boolean marked = fields.stream().anyMatch(f -> f.isAnnotationPresent(Property.class));
        Map<String, Object> key = new TreeMap<>();
        for (Field field : fields) {
            if (!marked || field.isAnnotationPresent(Property.class)) {
                Object value = read(field, id);
                key.put(field.getName(), value == null ? null : key(value));
            }
        }
        return key;
    }

    // ---------------------------------------------------------------- copies

    /** A detached copy of a stored row as the given class: the row itself copied, or projected by field name. */
    private static <T> T as(Class<T> type, Object row) {
        if (type.isInstance(row)) {
            return (T) copy(row);
        }
        Object view = instantiate(type);
        if (view == null) {
            throw new IllegalStateException("Cannot create " + type.getName());
        }
        for (Field target : fields(type)) {
            for (Field source : fields(row.getClass())) {
                if (source.getName().equals(target.getName())) {
                    try {
                        target.set(view, copy(read(source, row)));
                    } catch (IllegalArgumentException | IllegalAccessException e) {
                        // incompatible type: left at its default
                    }
                    break;
                }
            }
        }
        return (T) view;
    }

    static Object copy(Object value) {
        return copy(value, new IdentityHashMap<>());
    }

    private static Object copy(Object value, Map<Object, Object> copies) {
        if (value == null || immutable(value.getClass())) {
            return value;
        }
        Object done = copies.get(value);
        if (done != null) {
            return done;
        }
        Class<?> type = value.getClass();
        Object copy;
        if (value instanceof java.util.Date date) {
            copy = date.clone();
        } else if (type.isArray()) {
            int length = Array.getLength(value);
            copy = Array.newInstance(type.getComponentType(), length);
            copies.put(value, copy);
            for (int i = 0; i < length; i++) {
                Array.set(copy, i, copy(Array.get(value, i), copies));
            }
        } else if (value instanceof Collection<?> source) {
            Collection<Object> target = (Collection<Object>) newJdkInstance(type);
            if (target == null) {
                target = value instanceof java.util.Set ? new LinkedHashSet<>() : new ArrayList<>();
            }
            copy = target;
            copies.put(value, copy);
            for (Object element : source) {
                target.add(copy(element, copies));
            }
        } else if (value instanceof Map<?, ?> source) {
            Map<Object, Object> target = (Map<Object, Object>) newJdkInstance(type);
            if (target == null) {
                target = new LinkedHashMap<>();
            }
            copy = target;
            copies.put(value, copy);
            for (Map.Entry<?, ?> entry : source.entrySet()) {
                target.put(copy(entry.getKey(), copies), copy(entry.getValue(), copies));
            }
        } else if (isPlatformClass(type) || (copy = instantiate(type)) == null) {
            return value; // shared: not reachable by reflection, or cannot be created
        } else {
            copies.put(value, copy);
            for (Field field : fields(type)) {
                write(field, copy, copy(read(field, value), copies));
            }
        }
        copies.put(value, copy);
        return copy;
    }

    private static boolean immutable(Class<?> type) {
        return type == String.class || type == Boolean.class || type == Character.class || type == Integer.class
                || type == Long.class || type == Double.class || type == Float.class || type == Short.class
                || type == Byte.class || type == BigDecimal.class || type == java.math.BigInteger.class || type == UUID.class
                || type == Class.class || type.isEnum() || Enum.class.isAssignableFrom(type)
                || type.getPackageName().equals("java.time") || type == Date.class || type == DateTime.class
                || type == Time.class;
    }

    private static boolean isPlatformClass(Class<?> type) {
        String name = type.getName();
        return name.startsWith("java.") || name.startsWith("javax.") || name.startsWith("jdk.")
                || name.startsWith("sun.") || name.startsWith("com.sun.");
    }

    /** A new empty collection or map of the same public JDK class, else null. */
    private static Object newJdkInstance(Class<?> type) {
        try {
            return Modifier.isPublic(type.getModifiers()) ? type.getConstructor().newInstance() : null;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    /**
     * A new instance whose fields are then overwritten: the no-arg constructor, else the (schema, data) constructor of
     * a DataBean, else the constructor with the fewest parameters given default arguments; null if none works.
     */
    private static Object instantiate(Class<?> type) {
        if (type.isInterface() || Modifier.isAbstract(type.getModifiers())) {
            return null;
        }
        List<Constructor<?>> constructors = new ArrayList<>(List.of(type.getDeclaredConstructors()));
        constructors.sort(Comparator.comparingInt((Constructor<?> c) -> {
            Class<?>[] p = c.getParameterTypes();
            boolean dataBean = p.length == 2 && p[0] == Map.class && p[1] == Map.class;
            return DataBean.class.isAssignableFrom(type) && dataBean ? 1 : 2 * p.length;
        }));
        for (Constructor<?> constructor : constructors) {
            Class<?>[] parameters = constructor.getParameterTypes();
            Object[] arguments = new Object[parameters.length];
            for (int i = 0; i < parameters.length; i++) {
                arguments[i] = parameters[i] == Map.class ? new HashMap<>()
                        : parameters[i].isPrimitive() ? Array.get(Array.newInstance(parameters[i], 1), 0) : null;
            }
            try {
                constructor.setAccessible(true);
                return constructor.newInstance(arguments);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                // try the next
            }
        }
        return null;
    }

    /** Every instance field of the class and its superclasses, accessible. */
    private static List<Field> fields(Class<?> type) {
        return FIELDS.computeIfAbsent(type, t -> {
            List<Field> fields = new ArrayList<>();
            for (Class<?> c = t; c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (!Modifier.isStatic(field.getModifiers()) && accessible(field)) {
                        fields.add(field);
                    }
                }
            }
            return fields;
        });
    }

    private static Object read(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void write(Field field, Object object, Object value) {
        try {
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
