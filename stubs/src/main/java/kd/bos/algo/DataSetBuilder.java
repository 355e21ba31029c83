package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.db.Store;

/**
 * Stand-in for the platform's data set builder: build() puts the appended rows in a new table of the store.
 */
public class DataSetBuilder {

    private final RowMeta rowMeta;
    private final List<Object[]> rows = new ArrayList<>();

    DataSetBuilder(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    public DataSetBuilder append(Row row) {
        Object[] values = new Object[rowMeta.getFieldCount()];
        for (int i = 0; i < values.length; i++) {
            values[i] = row.get(i);
        }
        rows.add(values);
        return this;
    }

    public DataSetBuilder append(Object[] values) {
        rows.add(values);
        return this;
    }

    public DataSet build() {
        String table = "tmp_" + Store.nextId();
        StringBuilder cols = new StringBuilder();
        for (Field f : rowMeta.getFields()) {
            cols.append(cols.length() == 0 ? "" : ", ").append(Expr.quote(f.getName())).append(' ')
                .append(f.getDataType().getSqlType());
        }
        Store.execute("CREATE TABLE " + table + " (" + cols + ")");
        String insert = "INSERT INTO " + table + " VALUES ("
            + String.join(",", Collections.nCopies(rowMeta.getFieldCount(), "?")) + ")";
        for (Object[] row : rows) {
            Store.execute(insert, Arrays.copyOf(row, rowMeta.getFieldCount()));
        }
        return new DataSet("SELECT * FROM " + table, new ArrayList<>());
    }
}
