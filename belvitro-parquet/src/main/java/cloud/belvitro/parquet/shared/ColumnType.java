/*
 * Converts the internal ColumnType to and from JDBC type codes and short Belvitro type names.
 * Every lookup falls back to a string type for any input it does not list.
 */
package cloud.belvitro.parquet.shared;

import java.sql.Types;

/**
 * Internal column type. The conversions to and from JDBC codes and Belvitro names lose detail, so
 * round trips can change the type.
 */
public enum ColumnType {
    INTEGER,
    DATE,
    TIME,
    DATETIME,
    FLOAT,
    BOOLEAN,
    BINARY,
    STRING;

    /**
     * TIME is folded into DATETIME together with the timestamp codes, so no code yields TIME. Any
     * code not listed gives STRING.
     */
    public static ColumnType fromSqlType(int sqlType) {
        switch (sqlType) {
            // -102 and -101 are vendor-specific timestamp type codes
            case -102:
            case -101:
            case Types.TIME:
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return DATETIME;
            case Types.DATE:
                return DATE;
            case Types.REAL:
            case Types.FLOAT:
            case Types.DOUBLE:
            case Types.NUMERIC:
            case Types.DECIMAL:
                return FLOAT;
            case Types.BOOLEAN:
            case Types.BIT:
                return BOOLEAN;
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
            case Types.BIGINT:
                return INTEGER;
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
                return STRING;
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
                return BINARY;
            default:
                return STRING;
        }
    }

    /**
     * Round trip: BINARY has no case here, so it becomes VARCHAR, which fromSqlType reads back as
     * STRING. TIME becomes Types.TIME and is read back as DATETIME. Passing null throws, because
     * switching on a null enum does.
     */
    public static int toSqlType(ColumnType type) {
        switch (type) {
            case TIME:
                return Types.TIME;
            case DATE:
                return Types.DATE;
            case DATETIME:
                return Types.TIMESTAMP;
            case FLOAT:
                return Types.FLOAT;
            case INTEGER:
                return Types.INTEGER;
            case BOOLEAN:
                return Types.BIT;
            default:
                return Types.VARCHAR;
        }
    }

    /**
     * Comparison ignores case. Null or any other name, such as "BOOLEAN", gives STRING.
     */
    public static ColumnType fromBelvitroType(String type) {
        if ("INT".equalsIgnoreCase(type)) {
            return INTEGER;
        }
        if ("DATE".equalsIgnoreCase(type)) {
            return DATE;
        }
        if ("FLOAT".equalsIgnoreCase(type)) {
            return FLOAT;
        }
        return STRING;
    }

    /**
     * BOOLEAN shares "INT" with INTEGER, so it reads back as INTEGER. DATETIME, TIME and DATE all
     * become "DATE" and read back as DATE.
     */
    public static String toBelvitroType(ColumnType type) {
        switch (type) {
            case INTEGER:
            case BOOLEAN:
                return "INT";
            case DATETIME:
            case TIME:
            case DATE:
                return "DATE";
            case FLOAT:
                return "FLOAT";
            default:
                return "STRING";
        }
    }

}
