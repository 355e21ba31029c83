package kd.bos.algo;

import java.sql.Types;

/**
 * Stand-in for the platform's data set column types, each with the store's SQL type.
 */
public final class DataType {

    public static final DataType LongType = new DataType("Long", "BIGINT");
    public static final DataType IntegerType = new DataType("Integer", "INT");
    public static final DataType BigDecimalType = new DataType("BigDecimal", "DECIMAL(38,10)");
    public static final DataType StringType = new DataType("String", "VARCHAR");
    public static final DataType BooleanType = new DataType("Boolean", "BOOLEAN");
    public static final DataType DateType = new DataType("Date", "TIMESTAMP");
    public static final DataType UnknownType = new DataType("Unknown", "VARCHAR");

    private final String name;
    private final String sqlType;

    private DataType(String name, String sqlType) {
        this.name = name;
        this.sqlType = sqlType;
    }

    public String getSqlType() {
        return sqlType;
    }

    public static DataType of(int jdbcType) {
        switch (jdbcType) {
            case Types.BIGINT:
                return LongType;
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                return IntegerType;
            case Types.DECIMAL:
            case Types.NUMERIC:
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.REAL:
                return BigDecimalType;
            case Types.BOOLEAN:
            case Types.BIT:
                return BooleanType;
            case Types.DATE:
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return DateType;
            case Types.NULL:
                return UnknownType;
            default:
                return StringType;
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
