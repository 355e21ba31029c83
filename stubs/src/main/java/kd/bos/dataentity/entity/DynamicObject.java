package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Values;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.Store;
import kd.bos.db.Store.Column;
import kd.bos.db.Store.Entity;
import kd.bos.entity.EntityMetadataCache;

/**
 * Stand-in for the platform's data object: map-backed, keys in any case. Getters convert types; dotted paths
 * follow references; a missing value reads as 0, null or false. An object loaded from an entity resolves its
 * references as data objects and its entries as collections when first read.
 */
public class DynamicObject extends DataEntityBase {

    private final Entity entity;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final Map<String, String> names = new LinkedHashMap<>();

    public DynamicObject() {
        this(null);
    }

    public DynamicObject(Entity entity) {
        this.entity = entity;
    }

    public Entity getEntity() {
        return entity;
    }

    /** The type of the entity (or entry) this object was loaded from, built from the schema. */
    public DynamicObjectType getDataEntityType() {
        return entity == null ? null : EntityMetadataCache.getDataEntityType(entity.name);
    }

    public DynamicObjectType getDynamicObjectType() {
        return getDataEntityType();
    }

    public Object get(String path) {
        String key = path.toLowerCase();
        if (values.containsKey(key)) {
            return resolve(key, values.get(key));
        }
        int dot = key.indexOf('.');
        if (dot > 0) {
            Object head = get(key.substring(0, dot));
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(key.substring(dot + 1));
            }
            return null;
        }
        if (key.endsWith("_id") && (values.containsKey(key.substring(0, key.length() - 3)))) {
            Object v = get(key.substring(0, key.length() - 3));
            return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
        }
        if (entity != null && entity.entries.containsKey(key) && get("id") != null) {
            Entity entry = entity.entries.get(key);
            DynamicObjectCollection rows = new DynamicObjectCollection();
            rows.addAll(load(entry, "fid = ?", get("id")));
            set(key, rows);
            return rows;
        }
        return null;
    }

    private Object resolve(String key, Object value) {
        if (entity != null && value != null && !(value instanceof DynamicObject)) {
            Column c = entity.prop(key);
            if (c != null && c.target != null) {
                Entity target = Store.entity(c.target);
                List<DynamicObject> found = target == null ? new ArrayList<>()
                    : load(target, target.keyColumn() + " = ?", value);
                DynamicObject ref = found.isEmpty() ? null : found.get(0);
                values.put(key, ref);
                return ref;
            }
        }
        return value;
    }

    public void set(String prop, Object value) {
        String key = prop.toLowerCase();
        values.put(key, value);
        names.putIfAbsent(key, prop);
    }

    public boolean containsProperty(String prop) {
        return values.containsKey(prop.toLowerCase());
    }

    public Object getPkValue() {
        return get("id");
    }

    public long getLong(String path) {
        Object v = get(path);
        Long l = v instanceof DynamicObject ? Values.toLong(((DynamicObject) v).getPkValue()) : Values.toLong(v);
        return l == null ? 0L : l;
    }

    public int getInt(String path) {
        return (int) getLong(path);
    }

    public BigDecimal getBigDecimal(String path) {
        BigDecimal d = Values.toBigDecimal(get(path));
        return d == null ? BigDecimal.ZERO : d;
    }

    public String getString(String path) {
        Object v = get(path);
        return v instanceof DynamicObject ? Values.toStr(((DynamicObject) v).getPkValue()) : Values.toStr(v);
    }

    public boolean getBoolean(String path) {
        Boolean b = Values.toBoolean(get(path));
        return b != null && b;
    }

    public Date getDate(String path) {
        return Values.toDate(get(path));
    }

    public DynamicObject getDynamicObject(String path) {
        Object v = get(path);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String path) {
        Object v = get(path);
        if (v == null) {
            DynamicObjectCollection c = new DynamicObjectCollection();
            set(path, c);
            return c;
        }
        return (DynamicObjectCollection) v;
    }

    /** The values as set or loaded, under their names. */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            map.put(names.getOrDefault(e.getKey(), e.getKey()), e.getValue());
        }
        return map;
    }

    /** Loads the rows of an entity's table that meet a SQL condition, with every column. */
    public static List<DynamicObject> load(Entity entity, String condition, Object... params) {
        List<String> labels = new ArrayList<>();
        List<Object[]> rows = Store.query("SELECT * FROM " + entity.table + " WHERE " + condition
            + (entity.isEntry() ? " ORDER BY fseq, fentryid" : ""), java.util.Arrays.asList(params), labels, new ArrayList<>());
        Map<String, String> propByColumn = new LinkedHashMap<>();
        for (Column c : entity.props.values()) {
            propByColumn.put(c.column.toLowerCase(), c.prop);
        }
        List<DynamicObject> result = new ArrayList<>();
        for (Object[] row : rows) {
            DynamicObject obj = new DynamicObject(entity);
            for (int i = 0; i < labels.size(); i++) {
                String prop = propByColumn.get(labels.get(i).toLowerCase());
                if (prop != null) {
                    obj.set(prop, row[i]);
                }
            }
            result.add(obj);
        }
        return result;
    }

    @Override
    public String toString() {
        return (entity == null ? "" : entity.name) + toMap();
    }
}
