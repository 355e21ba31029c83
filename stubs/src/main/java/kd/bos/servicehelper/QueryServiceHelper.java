package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.OrmQuery;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the platform's entity query service, over the store (see OrmQuery for the paths it reads).
 */
public class QueryServiceHelper {

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
        String orderBys) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBys, -1);
    }

    /**
     * algoKey is ignored in this stub, while the platform uses it to name the DataSet it returns.
     */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
        String orderBys, int top) {
        return new OrmQuery(entityName).dataSet(selectFields, filters, orderBys, top);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
        String orderBys) {
        return query(entityName, selectFields, filters, orderBys, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
        String orderBys, int top) {
        DataSet ds = queryDataSet(entityName, entityName, selectFields, filters, orderBys, top);
        String[] names = ds.getRowMeta().getFieldNames();
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (Row row : ds) {
            DynamicObject obj = new DynamicObject();
            for (int i = 0; i < names.length; i++) {
                obj.set(names[i], row.get(i));
            }
            rows.add(obj);
        }
        return rows;
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBys, int top) {
        List<Object> ids = new ArrayList<>();
        for (Row row : queryDataSet(entityName, entityName, "id", filters, orderBys, top)) {
            if (!ids.contains(row.get(0))) {
                ids.add(row.get(0));
            }
        }
        return ids;
    }
}
