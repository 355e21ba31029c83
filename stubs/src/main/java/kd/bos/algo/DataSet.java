package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import kd.bos.algo.dataset.PersistedArrayRow;
import kd.bos.db.Store;

/**
 * Stand-in for the platform's data set: a query over the store (SQL text and its parameters). Each operation
 * returns a new data set that wraps this one as a subquery; this one stays readable. Reading runs the query once;
 * iterating consumes the rows, as on the platform.
 */
public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {

    private final String sql;
    private final List<Object> params;
    private RowMeta rowMeta;
    private List<Object[]> rows;
    private int cursor;

    public DataSet(String sql, List<Object> params) {
        this.sql = sql;
        this.params = params;
    }

    public String getSql() {
        return sql;
    }

    public List<Object> getParams() {
        return params;
    }

    public RowMeta getRowMeta() {
        if (rowMeta == null) {
            List<String> labels = new ArrayList<>();
            List<Integer> types = new ArrayList<>();
            Store.describe(sql, params, labels, types);
            Field[] fields = new Field[labels.size()];
            for (int i = 0; i < fields.length; i++) {
                fields[i] = new Field(labels.get(i), DataType.of(types.get(i)));
            }
            rowMeta = new RowMeta(fields);
        }
        return rowMeta;
    }

    private void load() {
        if (rows == null) {
            rows = Store.query(sql, params, null, null);
        }
    }

    @Override
    public boolean hasNext() {
        load();
        return cursor < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new PersistedArrayRow(getRowMeta(), rows.get(cursor++));
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    /**
     * Closing does nothing in this stub. The platform's data set releases its resources on close,
     * so code under test must still close it.
     */
    @Override
    public void close() {
    }

    public DataSet copy() {
        return new DataSet(sql, params);
    }

    /** Column name (lower case) -> quoted reference, qualified by the table alias when one is given. */
    Map<String, String> columns(String alias) {
        Map<String, String> map = new HashMap<>();
        for (Field f : getRowMeta().getFields()) {
            map.put(f.getName().toLowerCase(), (alias == null ? "" : alias + ".") + Expr.quote(f.getName()));
        }
        return map;
    }

    String from() {
        return "(" + sql + ") d";
    }

    public DataSet filter(String expr) {
        return filter(expr, null);
    }

    public DataSet filter(String expr, Map<String, Object> vars) {
        List<Object> p = new ArrayList<>(params);
        String where = Expr.translate(expr, columns(null), vars, p);
        return new DataSet("SELECT * FROM " + from() + " WHERE " + where, p);
    }

    public DataSet select(String... items) {
        List<String> all = new ArrayList<>();
        for (String item : items) {
            all.addAll(Expr.split(item));
        }
        Map<String, String> cols = columns(null);
        StringBuilder s = new StringBuilder();
        List<Object> exprParams = new ArrayList<>();
        for (String item : all) {
            String[] ea = Expr.item(item);
            s.append(s.length() == 0 ? "" : ", ").append(Expr.translate(ea[0], cols, null, exprParams))
                .append(" AS ").append(Expr.quote(ea[1]));
        }
        exprParams.addAll(params);
        return new DataSet("SELECT " + s + " FROM " + from(), exprParams);
    }

    public DataSet addField(String expr, String alias) {
        return addFields(new String[] {expr}, new String[] {alias});
    }

    public DataSet addFields(String[] exprs, String[] aliases) {
        StringBuilder s = new StringBuilder("SELECT d.*");
        List<Object> p = new ArrayList<>();
        for (int i = 0; i < exprs.length; i++) {
            s.append(", ").append(Expr.translate(exprs[i], columns(null), null, p)).append(" AS ")
                .append(Expr.quote(aliases[i]));
        }
        p.addAll(params);
        return new DataSet(s + " FROM " + from(), p);
    }

    public DataSet addNullField(String... names) {
        StringBuilder s = new StringBuilder("SELECT d.*");
        for (String name : names) {
            s.append(", NULL AS ").append(Expr.quote(name));
        }
        return new DataSet(s + " FROM " + from(), params);
    }

    public DataSet union(DataSet... others) {
        StringBuilder s = new StringBuilder("SELECT * FROM (" + sql + ") u0");
        List<Object> p = new ArrayList<>(params);
        for (int i = 0; i < others.length; i++) {
            s.append(" UNION ALL SELECT * FROM (").append(others[i].sql).append(") u").append(i + 1);
            p.addAll(others[i].params);
        }
        return new DataSet(s.toString(), p);
    }

    public JoinDataSet join(DataSet right, JoinType type) {
        return new JoinDataSet(this, right, type);
    }

    public JoinDataSet leftJoin(DataSet right) {
        return join(right, JoinType.LEFT);
    }

    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(this, fields == null ? new String[0] : fields);
    }

    public GroupbyDataSet groupBy() {
        return groupBy(new String[0]);
    }

    @Override
    public String toString() {
        return sql + " " + Arrays.toString(params.toArray());
    }
}
