package cloud.belvitro.parquet;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cloud.belvitro.parquet.meta.SchemaUtils;
import cloud.belvitro.parquet.shared.ColumnType;

import java.io.File;
import java.util.List;

import org.apache.hadoop.fs.Path;
import org.apache.parquet.schema.MessageType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BelvitroParquetWriterTest {

    @TempDir
    File dir;

    private final MessageType schema = SchemaUtils.toSchema(TestTables.table(ColumnType.INTEGER, ColumnType.STRING));

    @Test
    void builderWithoutFileSystemRejectsANonDefaultBufferOrSanitization() {
        BelvitroParquetWriter.Builder buffered = new BelvitroParquetWriter.Builder(schema, new Path(dir.getPath()))
                .withMaxBufferedCount(10);
        assertThrows(UnsupportedOperationException.class, buffered::build);
        BelvitroParquetWriter.Builder unsanitized = new BelvitroParquetWriter.Builder(schema, new Path(dir.getPath()))
                .withSanitizationEnabled(false);
        assertThrows(UnsupportedOperationException.class, unsanitized::build);
    }

    @Test
    void targetEndingInParquetIsWrittenAsThatOneFile() throws Exception {
        File target = new File(dir, "single.parquet");
        try (BelvitroParquetWriter writer = new BelvitroParquetWriter.Builder(schema,
                new Path(target.getAbsolutePath())).build()) {
            writer.addRecord(new Object[]{1L, "one"});
            writer.addRecord(new Object[]{2L, "two"});
        }
        List<Object[]> rows = TestTables.readAll(target, null);
        assertEquals(2, rows.size());
        assertArrayEquals(new Object[]{2L, "two"}, rows.get(1));
    }
}
