package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.db.Store;
import kd.bos.db.Store.Column;
import kd.bos.db.Store.Entity;

/**
 * Stand-in helper: compiles an entity query (select paths, filters, order) to SQL over the entity tables. A path
 * is p, ref.p (one left join per step), ref_id or ref.id (the stored id), entry.p (one row per entry row).
 */
public class OrmQuery {

    private final Entity root;
    private final Map<String, String> joinAliases = new LinkedHashMap<>();
    private final Map<String, Entity> joinEntities = new LinkedHashMap<>();
    private final StringBuilder joins = new StringBuilder();
    /** Reference properties added to the root at run time: name -> {column, target entity, target key property}. */
    private final Map<String, String[]> references = new LinkedHashMap<>();

    public OrmQuery(String entityName) {
        root = Store.entity(entityName);
        if (root == null) {
            throw new IllegalArgumentException("no table for entity " + entityName);
        }
    }

    /** Adds a reference property to the root: its column holds the value of the target's key property. */
    public void addReference(String name, String column, String target, String keyProp) {
        references.put(name.toLowerCase(), new String[] {column, target, keyProp});
    }

    /** The SQL column of a property path. */
    public String column(String path) {
        String[] parts = path.trim().split("\\.");
        Entity cur = root;
        String alias = "t0";
        String prefix = "";
        for (int i = 0; i < parts.length; i++) {
            String p = parts[i].toLowerCase();
            boolean last = i == parts.length - 1;
            Column c = cur.prop(p);
            String[] ref = cur == root ? references.get(p) : null;
            if (ref != null && !last) {
                prefix = prefix + "." + p;
                Entity target = Store.entity(ref[1]);
                alias = join(prefix, target, alias + "." + ref[0], target.prop(ref[2]).column);
                cur = target;
                continue;
            }
            if (last) {
                if (p.equals("id")) {
                    return alias + "." + cur.keyColumn();
                }
                if (c == null && p.endsWith("_id")) {
                    c = cur.prop(p.substring(0, p.length() - 3));
                }
                if (c == null) {
                    throw new IllegalArgumentException("no property " + path + " on " + root.name);
                }
                return alias + "." + c.column;
            }
            prefix = prefix + "." + p;
            if (c != null && c.target != null) {
                if (i + 1 == parts.length - 1 && parts[i + 1].equalsIgnoreCase("id")) {
                    return alias + "." + c.column;
                }
                Entity target = Store.entity(c.target);
                if (target == null) {
                    throw new IllegalArgumentException("no table for entity " + c.target);
                }
                alias = join(prefix, target, alias + "." + c.column, "fid");
                cur = target;
            } else if (cur.entries.containsKey(p)) {
                Entity entry = cur.entries.get(p);
                alias = join(prefix, entry, alias + "." + cur.keyColumn(), "fid");
                cur = entry;
            } else {
                throw new IllegalArgumentException("no property " + path + " on " + root.name);
            }
        }
        throw new IllegalArgumentException(path);
    }

    private String join(String prefix, Entity target, String from, String key) {
        String alias = joinAliases.get(prefix);
        if (alias == null) {
            alias = "t" + (joinAliases.size() + 1);
            joinAliases.put(prefix, alias);
            joinEntities.put(prefix, target);
            joins.append(" LEFT JOIN ").append(target.table).append(' ').append(alias).append(" ON ").append(alias)
                .append('.').append(key).append(" = ").append(from);
        }
        return alias;
    }

    /** Compiles the query; top below 1 means all rows. */
    public DataSet dataSet(String selectFields, QFilter[] filters, String orderBys, int top) {
        List<Object> params = new ArrayList<>();
        joinOn(filters, params);
        StringBuilder select = new StringBuilder();
        for (String item : split(selectFields)) {
            String[] pa = pathAlias(item);
            select.append(select.length() == 0 ? "" : ", ").append(column(pa[0])).append(" AS \"").append(pa[1])
                .append('"');
        }
        String where = where(filters, params);
        StringBuilder order = new StringBuilder();
        if (orderBys != null && !orderBys.isBlank()) {
            for (String item : split(orderBys)) {
                String[] w = item.trim().split("\\s+");
                order.append(order.length() == 0 ? " ORDER BY " : ", ").append(column(w[0]))
                    .append(w.length > 1 ? " " + w[1] : "");
            }
        }
        String sql = "SELECT " + select + " FROM " + root.table + " t0" + joins + where + order
            + (top > 0 ? " LIMIT " + top : "");
        return new DataSet(sql, params);
    }

    /** Makes the joins that QFilter.join asks for, with their filters as further join conditions. */
    public void joinOn(QFilter[] filters, List<Object> params) {
        for (QFilter f : filters == null ? new QFilter[0] : filters) {
            if (f != null && f.isJoin()) {
                Object[] v = (Object[]) f.getValue();
                column((String) v[0]);
                joins.append(" AND ").append(((QFilter) v[1]).toSql(this, params));
            }
        }
    }

    public String where(QFilter[] filters, List<Object> params) {
        StringBuilder where = new StringBuilder();
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.isJoin()) {
                    String cond = f.toSql(this, params);
                    where.append(where.length() == 0 ? " WHERE " : " AND ").append(cond);
                }
            }
        }
        return where.toString();
    }

    /** The joins made so far. */
    public String joins() {
        return joins.toString();
    }

    /** The FROM clause with the joins made so far. */
    public String from() {
        return root.table + " t0" + joins;
    }

    public static List<String> split(String list) {
        List<String> items = new ArrayList<>();
        for (String s : list.split(",")) {
            if (!s.isBlank()) {
                items.add(s.trim());
            }
        }
        return items;
    }

    /** A select item as {path, alias}: "path alias", "path as alias" or "path" (named as written). */
    public static String[] pathAlias(String item) {
        String[] w = item.trim().split("\\s+");
        if (w.length >= 3 && w[1].equalsIgnoreCase("as")) {
            return new String[] {w[0], w[2]};
        }
        return new String[] {w[0], w.length > 1 ? w[1] : w[0]};
    }
}
