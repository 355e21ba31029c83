package kd.bos.dataentity.utils;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.IDataEntityBase;

/**
 * Stand-in for the platform's ORM utilities: a deep copy of a data object with its entries; referenced base data
 * is shared, not copied.
 */
public class OrmUtils {

    /**
     * This stub ignores onlyDbProperty and copies every property, unlike the platform, which then
     * copies only properties stored in the database.
     */
    public static Object clone(IDataEntityBase dataEntity, boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        DynamicObject src = (DynamicObject) dataEntity;
        DynamicObject copy = new DynamicObject(src.getEntity());
        if (src.getEntity() != null) {
            src.getEntity().entries.keySet().forEach(src::get);
        }
        for (Map.Entry<String, Object> e : src.toMap().entrySet()) {
            Object value = e.getValue();
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add((DynamicObject) clone(row, onlyDbProperty, clearPrimaryKeyValue));
                }
                value = rows;
            }
            copy.set(e.getKey(), value);
        }
        if (clearPrimaryKeyValue) {
            copy.set("id", null);
        }
        return copy;
    }
}
