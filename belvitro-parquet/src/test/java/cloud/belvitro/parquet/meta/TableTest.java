/*
 * Checks Table and Column: transport copies, sanitized names, case-insensitive column lookup, the
 * backing-file list and a column's JSON round trip. JUnit builds a new test instance per method,
 * so the table field starts with an empty backing-file list in each test.
 */
package cloud.belvitro.parquet.meta;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cloud.belvitro.parquet.shared.ColumnType;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;

class TableTest {

    private final Table table = Table.builder("my table.v1")
            .addColumn(Column.builder("id", ColumnType.INTEGER).pkField(true).build())
            .addColumn(Column.builder("a.b c", ColumnType.FLOAT).length(10).decimals(2).build())
            .build();

    @Test
    void transportCopiesNameAndColumnsInOrderButNoBackingFiles() {
        table.addBackingFiles(List.of(new File("x.parquet")));
        Table.TableTransport transport = table.toTransport();

        assertEquals("my table.v1", transport.getTableName());
        // The space and the dot in the table name both become underscores: "my table.v1" turns
        // into "my_table_v1".
        assertEquals("my_table_v1", transport.getSanitizedTableName());
        assertEquals(List.of("id", "a.b c"), transport.getColumns().stream()
                .map(Column.ColumnTransport::getColumnName).toList());
        // Looking up "A.B C" finds "a.b c", so getColumn ignores case. Its sanitized name replaces
        // only the dot and keeps the space, unlike the table name.
        Column.ColumnTransport column = transport.getColumn("A.B C");
        assertEquals("a_b c", column.getSanitizedColumnName());
        assertEquals(ColumnType.FLOAT, column.getColumnType());
        assertEquals(10, column.getFieldLength());
        assertEquals(2, column.getDecimals());
        // The builder never set pkField for this column, so it reads as false.
        assertFalse(column.getPkField());
        assertTrue(transport.getColumn("id").getPkField());
        assertNull(transport.getColumn("missing"));
        // toTransport does not drain the backing files; the list is still intact after the
        // transport is made.
        assertEquals(List.of(new File("x.parquet")), table.getBackingFiles());
    }

    @Test
    void backingFilesDrainOnReadAndCanBeRemoved() {
        File a = new File("a.parquet");
        File b = new File("b.parquet");
        table.addBackingFiles(List.of(a, b));
        table.removeBackingFiles(List.of(a));
        // The first read returns only b, and the second read returns an empty list, so each read
        // empties the list.
        assertEquals(List.of(b), table.getBackingFiles());
        assertTrue(table.getBackingFiles().isEmpty());
    }

    @Test
    void columnReadsFromJsonAndItsTransportWritesWithoutTheSanitizedName() throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        Column column = mapper.readValue(
                "{\"columnName\":\"a.b\",\"columnType\":\"DATE\",\"fieldLength\":8,\"pkField\":true}", Column.class);
        assertEquals("a.b", column.getColumnName());
        assertEquals(ColumnType.DATE, column.getColumnType());
        assertEquals(8, column.getFieldLength());
        // A decimals value missing from the JSON stays null rather than becoming zero.
        assertNull(column.getDecimals());
        assertTrue(column.getPkField());

        String json = mapper.writeValueAsString(column.toTransport());
        // The transport writes decimals as an explicit null and leaves the sanitized name out of
        // the JSON.
        assertEquals("{\"columnName\":\"a.b\",\"columnType\":\"DATE\",\"fieldLength\":8,\"decimals\":null,"
                + "\"pkField\":true}", json);
    }
}
