package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.Store;
import kd.bos.db.Store.Entity;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the platform's business data service: loads whole data objects (every property; references and
 * entries resolved when read) of the rows that meet the filters.
 */
public class BusinessDataServiceHelper {

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return loadAll(entityName, filters).toArray(new DynamicObject[0]);
    }

    /**
     * No cache is kept in this stub: each call reads the store again, and selectProperties is
     * ignored, as in load.
     */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties,
        QFilter[] filters) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject obj : loadAll(entityName, filters)) {
            map.put(obj.getPkValue(), obj);
        }
        return map;
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        return loadFromCache(entityName, null, new QFilter("id", "in", pks).toArray());
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        return loadFromCache(entityName, null, filters);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        List<DynamicObject> found = loadAll(entityName, new QFilter("id", "=", pk).toArray());
        return found.isEmpty() ? null : found.get(0);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    /** A new data object of the entity, every property present and empty. */
    public static DynamicObject newDynamicObject(String entityName) {
        DynamicObject obj = new DynamicObject(Store.entity(entityName));
        for (String prop : obj.getEntity().props.keySet()) {
            obj.set(prop, null);
        }
        return obj;
    }

    static List<DynamicObject> loadAll(String entityName, QFilter[] filters) {
        Entity entity = Store.entity(entityName);
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys(entityName, filters, null, -1);
        if (ids.isEmpty()) {
            return new java.util.ArrayList<>();
        }
        return DynamicObject.load(entity, "fid IN (" + String.join(",", java.util.Collections.nCopies(ids.size(), "?"))
            + ") ORDER BY fid", ids.toArray());
    }
}
