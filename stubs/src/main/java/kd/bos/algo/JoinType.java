package kd.bos.algo;

/**
 * Stand-in for the platform's join types.
 */
public enum JoinType {
    INNER("INNER JOIN"), LEFT("LEFT JOIN"), RIGHT("RIGHT JOIN"), FULL("FULL JOIN");

    final String sql;

    JoinType(String sql) {
        this.sql = sql;
    }
}
