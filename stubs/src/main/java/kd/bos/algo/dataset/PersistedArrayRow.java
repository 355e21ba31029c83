package kd.bos.algo.dataset;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * Stand-in for the platform's detached row: values held in an array, read by the row meta's names.
 */
public class PersistedArrayRow implements Row {

    private final RowMeta rowMeta;
    private final Object[] values;

    public PersistedArrayRow(RowMeta rowMeta, Object[] values, boolean copy) {
        this.rowMeta = rowMeta;
        this.values = copy ? values.clone() : values;
    }

    public PersistedArrayRow(RowMeta rowMeta, Object[] values) {
        this(rowMeta, values, false);
    }

    @Override
    public Object get(int index) {
        return values[index];
    }

    @Override
    public Object get(String field) {
        int index = rowMeta.getFieldIndex(field);
        if (index < 0) {
            throw new IllegalArgumentException("no field " + field);
        }
        return values[index];
    }

    @Override
    public String toString() {
        return java.util.Arrays.toString(values);
    }
}
