package kd.bos.db;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the platform's SQL builder: fragments joined with spaces, with their parameters.
 */
public class SqlBuilder {

    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String fragment, Object... values) {
        sql.append(' ').append(fragment);
        Collections.addAll(params, values);
        return this;
    }

    /** field IN (?, ...); an empty list matches nothing. */
    public SqlBuilder appendIn(String field, Object[] values) {
        if (values.length == 0) {
            sql.append(' ').append(field).append(" IN (NULL)");
            return this;
        }
        sql.append(' ').append(field).append(" IN (").append(String.join(",", Collections.nCopies(values.length, "?")))
            .append(')');
        Collections.addAll(params, values);
        return this;
    }

    public SqlBuilder appendIn(String field, Collection<?> values) {
        return appendIn(field, values.toArray());
    }

    public String getSql() {
        return sql.toString();
    }

    public List<Object> getParams() {
        return params;
    }

    @Override
    public String toString() {
        return sql.toString();
    }
}
