/*
 * Tests for BelvitroParquetWriter, built through its Builder, and for BelvitroParquetWriter2,
 * which both write records given as Object arrays to a Hadoop Path under a Parquet schema. They
 * check which builder options need a FileSystem. They also check how float columns take float,
 * double and BigDecimal values, and that a target whose name ends in .parquet stays a single file.
 * Every file is read back through TestTables.readAll.
 */
package cloud.belvitro.parquet;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cloud.belvitro.parquet.meta.SchemaUtils;
import cloud.belvitro.parquet.shared.ColumnType;

import java.io.File;
import java.math.BigDecimal;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.parquet.hadoop.ParquetFileReader;
import org.apache.parquet.hadoop.util.HadoopInputFile;
import org.apache.parquet.schema.MessageType;
import org.apache.parquet.schema.MessageTypeParser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BelvitroParquetWriterTest {

    @TempDir
    File dir;

    /**
     * Two columns, c0 as INTEGER and c1 as STRING, built with the same table helper as the other
     * tests so that the schema matches what DataWriter writes.
     */
    private final MessageType schema = SchemaUtils.toSchema(TestTables.table(ColumnType.INTEGER, ColumnType.STRING));

    @Test
    void builderWithoutFileSystemRejectsANonDefaultBufferOrSanitization() {
        // Without withFileSystem the builder accepts only the default buffer and sanitization
        // settings; a change to either is refused when build is called, not when the option is
        // set.
        BelvitroParquetWriter.Builder buffered = new BelvitroParquetWriter.Builder(schema, new Path(dir.getPath()))
                .withMaxBufferedCount(10);
        assertThrows(UnsupportedOperationException.class, buffered::build);
        BelvitroParquetWriter.Builder unsanitized = new BelvitroParquetWriter.Builder(schema, new Path(dir.getPath()))
                .withSanitizationEnabled(false);
        assertThrows(UnsupportedOperationException.class, unsanitized::build);
    }

    @Test
    void floatColumnsHoldFourByteValuesInBothWriters() throws Exception {
        MessageType floats = MessageTypeParser.parseMessageType("message m { optional float f; }");
        File first = new File(dir, "first.parquet");
        File second = new File(dir, "second.parquet");
        // A float, a double and a BigDecimal are each narrowed to a four-byte float; 2.25 and -0.5
        // are exact in a float, so they read back equal.
        Object[][] values = {{1.5f}, {2.25}, {new BigDecimal("-0.5")}};
        try (BelvitroParquetWriter writer = new BelvitroParquetWriter.Builder(floats,
                new Path(first.getAbsolutePath())).build()) {
            for (Object[] value : values) {
                writer.addRecord(value);
            }
        }
        try (BelvitroParquetWriter2 writer = new BelvitroParquetWriter2(floats, new Path(second.getAbsolutePath()),
                FileSystem.getLocal(new Configuration()), "")) {
            for (Object[] value : values) {
                writer.addRecord(value);
            }
        }
        for (File file : new File[]{first, second}) {
            assertArrayEquals(new Object[][]{{1.5f}, {2.25f}, {-0.5f}}, TestTables.readAll(file, null).toArray());
        }
    }

    @Test
    void targetEndingInParquetIsWrittenAsThatOneFileAlsoPastTheRecordLimits() throws Exception {
        File target = new File(dir, "single.parquet");
        try (BelvitroParquetWriter writer = new BelvitroParquetWriter.Builder(schema,
                new Path(target.getAbsolutePath())).build()) {
            writer.addRecord(new Object[]{1L, "one"});
            writer.addRecord(new Object[]{2L, "two"});
        }
        // Two records under the default limits produce exactly the named file, which can be read
        // directly at the target path.
        List<Object[]> rows = TestTables.readAll(target, null);
        assertEquals(2, rows.size());
        assertArrayEquals(new Object[]{2L, "two"}, rows.get(1));

        FileSystem local = FileSystem.getLocal(new Configuration());
        // With a file system and a buffer of one record, the same target is overwritten with the
        // same two rows instead of being split into one file per buffer.
        try (BelvitroParquetWriter writer = new BelvitroParquetWriter.Builder(schema,
                new Path(target.getAbsolutePath())).withFileSystem(local).withMaxBufferedCount(1).build()) {
            writer.addRecord(new Object[]{1L, "one"});
            writer.addRecord(new Object[]{2L, "two"});
        }
        assertArrayEquals(rows.toArray(), TestTables.readAll(target, null).toArray());

        // 500,001 records go past the 500,000-record point at which DataWriter's second version
        // opens a new file, yet this writer keeps all of them in the one target file.
        try (BelvitroParquetWriter2 writer = new BelvitroParquetWriter2(schema, new Path(target.getAbsolutePath()),
                local, "")) {
            for (long i = 0; i < 500_001; i++) {
                writer.addRecord(new Object[]{i, null});
            }
        }
        try (ParquetFileReader reader = ParquetFileReader.open(HadoopInputFile.fromPath(
                new Path(target.getAbsolutePath()), new Configuration()))) {
            assertEquals(500_001, reader.getRecordCount());
        }
    }
}
