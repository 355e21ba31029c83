package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Values;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.Store;
import kd.bos.db.Store.Column;
import kd.bos.db.Store.Entity;

/**
 * Stand-in for the platform's save service: writes data objects to their entity's table (insert or update by key).
 * Only the properties an object carries are written; an object without an id gets a new one. An entry collection
 * the object carries replaces the stored entry rows.
 */
public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] dataEntities) {
        Object[] pks = new Object[dataEntities.length];
        for (int i = 0; i < dataEntities.length; i++) {
            pks[i] = write(dataEntities[i].getEntity(), dataEntities[i], null);
        }
        return pks;
    }

    private static Object write(Entity entity, DynamicObject obj, Object parentId) {
        if (Values.toLong(obj.getPkValue()) == null || Values.toLong(obj.getPkValue()) == 0L) {
            obj.set("id", DB.genGlobalLongId());
        }
        Object pk = obj.getPkValue();
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        columns.add(entity.keyColumn());
        values.add(pk);
        if (entity.isEntry()) {
            columns.add("fid");
            values.add(parentId);
        }
        for (Column c : entity.props.values()) {
            boolean hasId = c.target != null && obj.containsProperty(c.prop + "_id");
            if (c.prop.equals("id") || !hasId && !obj.containsProperty(c.prop)) {
                continue;
            }
            Object v = obj.get(hasId ? c.prop + "_id" : c.prop);
            columns.add(c.column);
            values.add(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
        }
        Store.execute("MERGE INTO " + entity.table + " (" + String.join(", ", columns) + ") KEY (" + entity.keyColumn()
            + ") VALUES (" + String.join(", ", Collections.nCopies(columns.size(), "?")) + ")", values.toArray());
        for (Map.Entry<String, Entity> entry : entity.entries.entrySet()) {
            if (obj.containsProperty(entry.getKey())) {
                Store.execute("DELETE FROM " + entry.getValue().table + " WHERE fid = ?", pk);
                for (DynamicObject row : (DynamicObjectCollection) obj.get(entry.getKey())) {
                    write(entry.getValue(), row, pk);
                }
            }
        }
        return pk;
    }
}
