package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the platform's join builder: on(..) key pairs, select(left, right) columns, finish().
 */
public class JoinDataSet {

    private final DataSet left;
    private final DataSet right;
    private final JoinType type;
    private final List<String[]> keys = new ArrayList<>();
    private String[] leftFields;
    private String[] rightFields;

    JoinDataSet(DataSet left, DataSet right, JoinType type) {
        this.left = left;
        this.right = right;
        this.type = type;
    }

    public JoinDataSet on(String leftField, String rightField) {
        keys.add(new String[] {leftField, rightField});
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftFields = leftFields;
        this.rightFields = rightFields;
        return this;
    }

    public DataSet finish() {
        Map<String, String> l = left.columns("l");
        Map<String, String> r = right.columns("r");
        List<Object> p = new ArrayList<>();
        StringBuilder s = new StringBuilder();
        appendItems(s, leftFields == null ? left.getRowMeta().getFieldNames() : leftFields, l, p);
        appendItems(s, rightFields == null ? right.getRowMeta().getFieldNames() : rightFields, r, p);
        StringBuilder on = new StringBuilder();
        for (String[] k : keys) {
            on.append(on.length() == 0 ? "" : " AND ").append(l.get(k[0].toLowerCase())).append(" = ")
                .append(r.get(k[1].toLowerCase()));
        }
        p.addAll(left.getParams());
        p.addAll(right.getParams());
        return new DataSet("SELECT " + s + " FROM (" + left.getSql() + ") l " + type.sql + " (" + right.getSql()
            + ") r ON " + (on.length() == 0 ? "1=1" : on), p);
    }

    private static void appendItems(StringBuilder s, String[] items, Map<String, String> cols, List<Object> p) {
        for (String item : items) {
            String[] ea = Expr.item(item);
            s.append(s.length() == 0 ? "" : ", ").append(Expr.translate(ea[0], cols, null, p)).append(" AS ")
                .append(Expr.quote(ea[1]));
        }
    }
}
