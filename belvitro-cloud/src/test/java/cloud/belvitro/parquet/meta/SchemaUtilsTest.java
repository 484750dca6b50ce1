/*
 * Checks schema conversion in both directions between the library's table model and Parquet.
 * SchemaUtils.toSchema turns a Table into a MessageType, and the result is compared with a schema
 * parsed from text. ParquetSchemaConverter turns a MessageType into an ordered list of
 * ParquetColumnSchema entries.
 */
package cloud.belvitro.parquet.meta;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cloud.belvitro.parquet.meta.schema.ParquetColumnSchema;
import cloud.belvitro.parquet.meta.schema.ParquetDecimalMetadata;
import cloud.belvitro.parquet.meta.schema.ParquetSchemaConverter;
import cloud.belvitro.parquet.shared.ColumnType;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import org.apache.parquet.schema.MessageType;
import org.apache.parquet.schema.MessageTypeParser;
import org.apache.parquet.schema.OriginalType;
import org.apache.parquet.schema.PrimitiveType.PrimitiveTypeName;
import org.junit.jupiter.api.Test;

class SchemaUtilsTest {

    @Test
    void toSchemaMapsEveryColumnTypeAndNumbersOnlyPrimaryKeys() throws Exception {
        Table table = Table.builder("t")
                .addColumn(Column.builder("f", ColumnType.FLOAT).build())
                .addColumn(Column.builder("b", ColumnType.BOOLEAN).pkField(true).build())
                .addColumn(Column.builder("t", ColumnType.TIME).build())
                .addColumn(Column.builder("d", ColumnType.DATE).build())
                .addColumn(Column.builder("dt", ColumnType.DATETIME).build())
                .addColumn(Column.builder("s", ColumnType.STRING).pkField(true).build())
                .addColumn(Column.builder("i", ColumnType.INTEGER).build())
                .build();
        // The expected mapping is: FLOAT to double, BOOLEAN to boolean, TIME to int32 TIME_MILLIS,
        // DATE to int32 DATE, DATETIME to int96, STRING to binary UTF8 and INTEGER to int64, all
        // optional. Only the two key columns get field ids: b gets 0 and s gets 1, counted in
        // column order among keys alone.
        MessageType expected = MessageTypeParser.parseMessageType("message t { optional double f;"
                + " optional boolean b = 0; optional int32 t (TIME_MILLIS); optional int32 d (DATE);"
                + " optional int96 dt; optional binary s (UTF8) = 1; optional int64 i; }");
        assertEquals(expected, SchemaUtils.toSchema(table));

        Table binary = Table.builder("t").addColumn(Column.builder("x", ColumnType.BINARY).build()).build();
        // A BINARY column has no Parquet mapping here, so toSchema throws.
        assertThrows(RuntimeException.class, () -> SchemaUtils.toSchema(binary));

        // A column read from JSON without pkField still converts and gets no field id, so a
        // missing flag counts as not a key.
        Column withoutFlag = new ObjectMapper().readValue("{\"columnName\":\"i\",\"columnType\":\"INTEGER\"}", Column.class);
        assertEquals(MessageTypeParser.parseMessageType("message t { optional int64 i; }"),
                SchemaUtils.toSchema(Table.builder("t").addColumn(withoutFlag).build()));
    }

    @Test
    void parquetSchemaConverterKeepsOrderTypesAndDecimalMetadata() {
        MessageType schema = MessageTypeParser.parseMessageType(
                "message t { optional binary s (UTF8); required int64 amount (DECIMAL(10,2)); optional int32 d (DATE); }");
        List<ParquetColumnSchema> fields = ParquetSchemaConverter.convertToParquetTableSchema(schema).fields();
        // The result keeps field order, names, original types and primitive types. Decimal
        // precision 10 and scale 2 are carried only for the DECIMAL field; the other entries hold
        // null there.
        assertEquals(List.of(
                new ParquetColumnSchema("s", OriginalType.UTF8, PrimitiveTypeName.BINARY, null),
                new ParquetColumnSchema("amount", OriginalType.DECIMAL, PrimitiveTypeName.INT64,
                        new ParquetDecimalMetadata(10, 2)),
                new ParquetColumnSchema("d", OriginalType.DATE, PrimitiveTypeName.INT32, null)), fields);
    }
}
