package kd.bos.db;

/**
 * Stand-in for the platform's database route. Every route leads to the one in-memory store.
 */
public class DBRoute {

    private final String name;

    public DBRoute(String name) {
        this.name = name;
    }

    public static DBRoute of(String name) {
        return new DBRoute(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
