/*
 * Turns a Table's column list into a Parquet MessageType named after the table, with one primitive
 * field per column in column order.
 */
package cloud.belvitro.parquet.meta;

import static org.apache.parquet.schema.OriginalType.DATE;
import static org.apache.parquet.schema.OriginalType.TIME_MILLIS;
import static org.apache.parquet.schema.OriginalType.UTF8;
import static org.apache.parquet.schema.PrimitiveType.PrimitiveTypeName.BINARY;
import static org.apache.parquet.schema.PrimitiveType.PrimitiveTypeName.DOUBLE;
import static org.apache.parquet.schema.PrimitiveType.PrimitiveTypeName.INT32;
import static org.apache.parquet.schema.PrimitiveType.PrimitiveTypeName.INT64;
import static org.apache.parquet.schema.PrimitiveType.PrimitiveTypeName.INT96;
import static org.apache.parquet.schema.Type.Repetition.OPTIONAL;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.parquet.schema.MessageType;
import org.apache.parquet.schema.PrimitiveType;
import org.apache.parquet.schema.Type;

public class SchemaUtils {

    /**
     * Maps each column, in order, to an OPTIONAL Parquet primitive. Only primary-key columns get a
     * field ID, counted from 0 in order of appearance. Example: key columns at positions 1 and 4
     * get IDs 0 and 1. A column read from JSON without the flag has it null, which is no key.
     */
    public static MessageType toSchema(Table table) {
        // A mutable counter is needed because the lambda cannot change a local int; the stream is
        // sequential, so the IDs follow column order.
        AtomicInteger integer = new AtomicInteger();
        List<Type> fields = table.getColumns().stream().map(col -> {
            Type.ID id = Boolean.TRUE.equals(col.getPkField()) ? new Type.ID(integer.getAndIncrement()) : null;
            // A null column type makes this switch throw NullPointerException before any case is
            // reached.
            switch (col.getColumnType()) {
                case FLOAT:
                    // FLOAT columns are stored as 64-bit DOUBLE, not 32-bit FLOAT.
                    return new PrimitiveType(OPTIONAL, DOUBLE, 0, col.getColumnName(), null, null, id);
                case BOOLEAN:
                    return new PrimitiveType(OPTIONAL, PrimitiveType.PrimitiveTypeName.BOOLEAN, 0, col.getColumnName(), null, null, id);
                case TIME:
                    // TIME and DATE are 32-bit integers annotated as milliseconds of the day and
                    // as a date; the length argument 0 matters only for fixed-length types.
                    return new PrimitiveType(OPTIONAL, INT32, 0, col.getColumnName(), TIME_MILLIS, null, id);
                case DATE:
                    return new PrimitiveType(OPTIONAL, INT32, 0, col.getColumnName(), DATE, null, id);
                case DATETIME:
                    // DATETIME becomes INT96 with no logical annotation.
                    return new PrimitiveType(OPTIONAL, INT96, 0, col.getColumnName(), null, null, id);
                case STRING:
                    return new PrimitiveType(OPTIONAL, BINARY, 0, col.getColumnName(), UTF8, null, id);
                case INTEGER:
                    // INTEGER becomes a 64-bit INT64. The column's fieldLength and decimals play
                    // no part in any of these mappings.
                    return new PrimitiveType(OPTIONAL, INT64, 0, col.getColumnName(), null, null, id);
                // Reached by any ColumnType constant without a case above, which fails the whole
                // schema.
                default:
                    throw new RuntimeException("Illegal column type " + col.getColumnType());
            }
        }).collect(Collectors.toList());
        return new MessageType(table.getTableName(), fields);
    }

}
