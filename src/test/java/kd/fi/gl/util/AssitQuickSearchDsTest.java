/*
 * Checks AssitQuickSearchDs. initInvolve registers rows of hg and value for dimension f0001, and
 * the two rebuild methods then select among those rows. rebuildDatasetByFilter keeps rows whose hg
 * is listed, so a repeated 103 gives one row and the unknown 999 gives none. rebuildDatasetByFlex
 * keeps rows whose value is listed and whose hg is allowed, or every allowed row when the value
 * list is empty. A dimension that was never registered, such as f0002, gives an empty Optional.
 */
package kd.fi.gl.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class AssitQuickSearchDsTest {

    @Test
    void rebuildsRowsByHgAndByValue() {
        Store.load("examples/assistsearch.sql");
        AssitQuickSearchDs search = new AssitQuickSearchDs();
        search.initInvolve("f0001", QueryServiceHelper.queryDataSet("test", "gl_assist_bd", "hg, assval f0001",
            new QFilter("asstype", "=", "f0001").toArray(), null));

        assertEquals("[[101, 5001], [103, 5001]]",
            rows(search.rebuildDatasetByFilter("gl_assist_bd", "f0001", Arrays.asList(101L, 103L, 103L, 999L))));
        HashSet<Long> allowed = new HashSet<>(Arrays.asList(101L, 102L, 104L));
        assertEquals("[[101, 5001], [104, 5003]]",
            rows(search.rebuildDatasetByFlex("gl_assist_bd", "f0001", Arrays.asList(5001L, 5003L), allowed)));
        assertEquals("[[101, 5001], [102, 5002], [104, 5003]]",
            rows(search.rebuildDatasetByFlex("gl_assist_bd", "f0001", new ArrayList<>(), allowed)));
        assertFalse(search.rebuildDatasetByFilter("gl_assist_bd", "f0002", allowed).isPresent());
    }

    /**
     * Reads both columns of every row, which consumes the data set, and sorts the texts so that
     * row order does not matter.
     */
    private static String rows(Optional<DataSet> dataSet) {
        List<String> rows = new ArrayList<>();
        for (Row row : dataSet.get()) {
            rows.add("[" + row.get(0) + ", " + row.get(1) + "]");
        }
        Collections.sort(rows);
        return rows.toString();
    }
}
