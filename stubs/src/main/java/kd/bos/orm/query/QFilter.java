package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the platform's query filter: property path, compare type, value; and/or change the filter in place
 * and return it. Every value goes to the store as a parameter.
 */
public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nest = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    /** A raw SQL condition of the stand-in; "{id}" stands for the entity's key column. */
    public static QFilter sql(String condition, Object... params) {
        return new QFilter(null, "sql", new Object[] {condition, params});
    }

    /**
     * Joins the reference property entityAlias on joinField (a path on the referenced entity) with the filter as
     * further join condition; the query applies it to the join, not to the rows (see OrmQuery). The stand-in's
     * joins are all left joins, the only hint callers give; the flag changes nothing here.
     */
    public static QFilter join(String entityAlias, String joinField, QFilter filter, kd.bos.orm.ORMHint.JoinHint hint,
        boolean flag) {
        return new QFilter(entityAlias, "join", new Object[] {joinField, filter, hint});
    }

    public boolean isJoin() {
        return cp.equals("join");
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nest.add(new Object[] {"AND", filter});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** The filter as SQL: paths resolved by the query, values appended to params. */
    public String toSql(OrmQuery query, List<Object> params) {
        StringBuilder s = new StringBuilder("(").append(own(query, params));
        for (Object[] n : nest) {
            s.append(' ').append(n[0]).append(' ').append(((QFilter) n[1]).toSql(query, params));
        }
        return s.append(')').toString();
    }

    private String own(OrmQuery query, List<Object> params) {
        if (cp.equals("sql")) {
            Object[] v = (Object[]) value;
            params.addAll(Arrays.asList((Object[]) v[1]));
            return ((String) v[0]).replace("{id}", query.column("id"));
        }
        String col = query.column(property);
        if (cp.equals("in") || cp.equals("not in")) {
            Collection<?> values = value instanceof Collection ? (Collection<?>) value
                : value instanceof Object[] ? Arrays.asList((Object[]) value)
                : value != null && value.getClass().isArray() ? primitives(value) : Collections.singletonList(value);
            if (values.isEmpty()) {
                return cp.equals("in") ? "1=0" : "1=1";
            }
            params.addAll(values);
            return col + (cp.equals("in") ? " IN (" : " NOT IN (") + String.join(",", Collections.nCopies(values.size(), "?")) + ")";
        }
        if (value == null) {
            return col + (cp.equals("=") ? " IS NULL" : " IS NOT NULL");
        }
        params.add(value instanceof Enum ? value.toString() : value);
        String op = cp.equals("!=") ? "<>" : cp;
        return col + " " + op + " ?";
    }

    private static List<Object> primitives(Object array) {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < java.lang.reflect.Array.getLength(array); i++) {
            list.add(java.lang.reflect.Array.get(array, i));
        }
        return list;
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value + (nest.isEmpty() ? "" : " " + nest.size() + " nested");
    }
}
