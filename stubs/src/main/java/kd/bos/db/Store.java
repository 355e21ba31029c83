package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the platform's database layer: one in-memory H2 database serves every route. On first use it runs
 * schema.sql from the classpath. Entities are found by their table comment (see schema.sql's header).
 */
public final class Store {

    public static final String URL = "jdbc:h2:mem:gl;CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_DELAY=-1";

    private static Connection connection;
    private static Map<String, Entity> entities;

    private Store() {
    }

    public static synchronized Connection connection() {
        if (connection == null) {
            try {
                connection = DriverManager.getConnection(URL);
                connection.createStatement().execute("RUNSCRIPT FROM 'classpath:schema.sql'");
            } catch (SQLException e) {
                throw new IllegalStateException("store: " + e.getMessage(), e);
            }
        }
        return connection;
    }

    /** Empties the store, runs schema.sql again, then the data script: a file path, or "classpath:name". */
    public static synchronized void load(String path) {
        execute("DROP ALL OBJECTS");
        execute("RUNSCRIPT FROM 'classpath:schema.sql'");
        runScript(path);
    }

    /** Runs a SQL script: a file path, or "classpath:name". */
    public static synchronized void runScript(String path) {
        execute("RUNSCRIPT FROM ?", path);
        entities = null;
    }

    public static synchronized int execute(String sql, Object... params) {
        try (PreparedStatement ps = prepare(sql, java.util.Arrays.asList(params))) {
            return ps.execute() ? 0 : ps.getUpdateCount();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " in: " + sql, e);
        }
    }

    /** Runs a query and returns its column labels (first element) and rows. */
    public static synchronized List<Object[]> query(String sql, List<Object> params, List<String> labels, List<Integer> types) {
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData md = rs.getMetaData();
            int n = md.getColumnCount();
            if (labels != null) {
                for (int i = 1; i <= n; i++) {
                    labels.add(md.getColumnLabel(i));
                    types.add(md.getColumnType(i));
                }
            }
            List<Object[]> rows = new ArrayList<>();
            while (rs.next()) {
                Object[] row = new Object[n];
                for (int i = 0; i < n; i++) {
                    row[i] = rs.getObject(i + 1);
                }
                rows.add(row);
            }
            return rows;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " in: " + sql, e);
        }
    }

    /** Column labels and JDBC types of a query, without running it. */
    public static synchronized void describe(String sql, List<Object> params, List<String> labels, List<Integer> types) {
        try (PreparedStatement ps = prepare(sql, params)) {
            ResultSetMetaData md = ps.getMetaData();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                labels.add(md.getColumnLabel(i));
                types.add(md.getColumnType(i));
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " in: " + sql, e);
        }
    }

    public static synchronized long nextId() {
        List<Object[]> rows = query("SELECT NEXT VALUE FOR gl_id_seq", new ArrayList<>(), null, null);
        return ((Number) rows.get(0)[0]).longValue();
    }

    private static PreparedStatement prepare(String sql, List<Object> params) throws SQLException {
        PreparedStatement ps = connection().prepareStatement(sql);
        for (int i = 0; i < params.size(); i++) {
            Object v = params.get(i);
            if (v instanceof java.util.Date && !(v instanceof java.sql.Timestamp) && !(v instanceof java.sql.Date)) {
                v = new java.sql.Timestamp(((java.util.Date) v).getTime());
            }
            ps.setObject(i + 1, v);
        }
        return ps;
    }

    /** The entity named by a table comment; null when no table carries that name. */
    public static synchronized Entity entity(String name) {
        if (entities == null) {
            entities = loadEntities();
        }
        return entities.get(name.toLowerCase(Locale.ROOT));
    }

    private static Map<String, Entity> loadEntities() {
        Map<String, Entity> result = new HashMap<>();
        Map<String, Entity> byTable = new HashMap<>();
        for (Object[] t : query("SELECT TABLE_NAME, REMARKS FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'PUBLIC'"
                + " AND REMARKS IS NOT NULL AND REMARKS <> ''", new ArrayList<>(), null, null)) {
            Entity e = new Entity((String) t[1], (String) t[0]);
            result.put(e.name.toLowerCase(Locale.ROOT), e);
            byTable.put(e.table, e);
        }
        for (Object[] c : query("SELECT TABLE_NAME, COLUMN_NAME, REMARKS FROM INFORMATION_SCHEMA.COLUMNS"
                + " WHERE TABLE_SCHEMA = 'PUBLIC' ORDER BY ORDINAL_POSITION", new ArrayList<>(), null, null)) {
            Entity e = byTable.get((String) c[0]);
            if (e != null) {
                e.addColumn((String) c[1], (String) c[2], result);
            }
        }
        for (Entity e : byTable.values()) {
            int dot = e.name.lastIndexOf('.');
            if (dot > 0) {
                Entity parent = result.get(e.name.substring(0, dot).toLowerCase(Locale.ROOT));
                if (parent != null) {
                    e.parent = parent;
                    parent.entries.put(e.name.substring(dot + 1).toLowerCase(Locale.ROOT), e);
                }
            }
        }
        return result;
    }

    /** One entity (or entry collection) and its properties, read from the schema. */
    public static final class Entity {
        public final String name;
        public final String table;
        /** property (lower case) -> column */
        public final Map<String, Column> props = new LinkedHashMap<>();
        /** entry name (lower case) -> entry entity */
        public final Map<String, Entity> entries = new LinkedHashMap<>();
        public Entity parent;

        Entity(String name, String table) {
            this.name = name;
            this.table = table;
        }

        public boolean isEntry() {
            return parent != null;
        }

        /** The key column: fentryid for an entry, fid otherwise. */
        public String keyColumn() {
            return isEntry() ? "fentryid" : "fid";
        }

        public Column prop(String name) {
            return props.get(name.toLowerCase(Locale.ROOT));
        }

        void addColumn(String column, String remark, Map<String, Entity> all) {
            String col = column.toLowerCase(Locale.ROOT);
            if (col.equals("fid") && name.indexOf('.') > 0) {
                return;
            }
            if (col.equals(keyColumnName())) {
                props.put("id", new Column("id", column, null, null));
                return;
            }
            String prop = col.startsWith("f") ? col.substring(1) : col;
            String target = null;
            String param = null;
            if (remark != null && !remark.isBlank()) {
                String[] words = remark.trim().split("\\s+");
                if (words.length >= 2) {
                    prop = words[0].toLowerCase(Locale.ROOT);
                    target = words[1];
                    param = words.length > 2 ? words[2] : null;
                } else if (all.containsKey(words[0].toLowerCase(Locale.ROOT)) && prop.endsWith("id")) {
                    prop = prop.substring(0, prop.length() - 2);
                    target = words[0];
                } else {
                    prop = words[0].toLowerCase(Locale.ROOT);
                }
            }
            props.put(prop, new Column(prop, column, target, param));
        }

        private String keyColumnName() {
            return name.indexOf('.') > 0 ? "fentryid" : "fid";
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * A property's column; target is the referenced entity's name for base data, else null; param is a third word
     * of the comment (the assist type id of an assistant-data reference), else null.
     */
    public static final class Column {
        public final String prop;
        public final String column;
        public final String target;
        public final String param;

        Column(String prop, String column, String target, String param) {
            this.prop = prop;
            this.column = column;
            this.target = target;
            this.param = param;
        }
    }
}
