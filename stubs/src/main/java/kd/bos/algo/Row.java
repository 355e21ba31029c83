package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Stand-in for the platform's data set row: values read by column name (any case) or index.
 */
public interface Row {

    Object get(int index);

    Object get(String field);

    default Long getLong(String field) {
        return Values.toLong(get(field));
    }

    default Integer getInteger(String field) {
        return Values.toInteger(get(field));
    }

    default String getString(String field) {
        return Values.toStr(get(field));
    }

    default BigDecimal getBigDecimal(String field) {
        return Values.toBigDecimal(get(field));
    }

    default Boolean getBoolean(String field) {
        return Values.toBoolean(get(field));
    }

    default Date getDate(String field) {
        return Values.toDate(get(field));
    }
}
