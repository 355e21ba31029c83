package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;

import kd.bos.algo.DataSet;

/**
 * Stand-in for the platform's raw database access, over the in-memory store.
 */
public class DB {

    /**
     * The route is ignored here, while the platform queries the database the route names.
     */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return new DataSet(sql, new ArrayList<>());
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return new DataSet(sql, new ArrayList<>(Arrays.asList(params == null ? new Object[0] : params)));
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return new DataSet(sql.getSql(), new ArrayList<>(sql.getParams()));
    }

    public static long genGlobalLongId() {
        return Store.nextId();
    }
}
