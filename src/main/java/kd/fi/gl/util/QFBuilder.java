/*
 * Gathers QFilter conditions in the order they are added and hands them out as an array for the
 * query helpers.
 */
package kd.fi.gl.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * Collects filters that all must hold.
 */
public class QFBuilder {

    private final List<QFilter> filters = new ArrayList<>();

    public QFBuilder() {
    }

    public QFBuilder(String property, String cp, Object value) {
        add(property, cp, value);
    }

    public QFBuilder add(String property, String cp, Object value) {
        return add(new QFilter(property, cp, value));
    }

    public QFBuilder add(QFilter filter) {
        filters.add(filter);
        // Returns this so that calls can be chained.
        return this;
    }

    public QFilter[] toArray() {
        // Each call builds a new array, so filters added later do not change an array already
        // handed out.
        return filters.toArray(new QFilter[0]);
    }
}
