package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the platform's group-by builder. Aggregates accumulate; finish() may be called again.
 */
public class GroupbyDataSet {

    private final DataSet source;
    private final String[] fields;
    private final List<String> aggregates = new ArrayList<>();

    GroupbyDataSet(DataSet source, String[] fields) {
        this.source = source;
        this.fields = fields;
    }

    public GroupbyDataSet sum(String field) {
        return sum(field, field);
    }

    public GroupbyDataSet sum(String field, String alias) {
        return aggregate("SUM", field, alias);
    }

    private GroupbyDataSet aggregate(String fn, String field, String alias) {
        Map<String, String> cols = source.columns(null);
        aggregates.add(fn + "(" + Expr.translate(field, cols, null, new ArrayList<>()) + ") AS " + Expr.quote(alias));
        return this;
    }

    public DataSet finish() {
        Map<String, String> cols = source.columns(null);
        StringBuilder s = new StringBuilder();
        StringBuilder group = new StringBuilder();
        for (String f : fields) {
            String ref = cols.get(f.toLowerCase());
            s.append(s.length() == 0 ? "" : ", ").append(ref).append(" AS ").append(Expr.quote(f));
            group.append(group.length() == 0 ? "" : ", ").append(ref);
        }
        for (String a : aggregates) {
            s.append(s.length() == 0 ? "" : ", ").append(a);
        }
        return new DataSet("SELECT " + s + " FROM " + source.from()
            + (group.length() == 0 ? "" : " GROUP BY " + group), source.getParams());
    }
}
