/*
 * Tests for BelvitroParquetReader on files written by DataWriter (through TestTables) or by the
 * plain Parquet example writer. Each test writes a small file into the JUnit temporary folder. It
 * then opens a reader on the file's absolute path with a fresh Hadoop Configuration. It checks the
 * rows that readChunk returns as Object arrays, the INT96 conversions chosen through
 * setInt96ValueConverter, the schema and size metadata, and what validateParquetFile does on a
 * good and a damaged file.
 */
package cloud.belvitro.parquet;

import static cloud.belvitro.parquet.shared.ColumnType.DATETIME;
import static cloud.belvitro.parquet.shared.ColumnType.INTEGER;
import static cloud.belvitro.parquet.shared.ColumnType.STRING;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cloud.belvitro.parquet.converters.Int96ToLocalDateTimeValueConverter;
import cloud.belvitro.parquet.converters.Int96ToTimestampValueConverter;
import cloud.belvitro.parquet.exceptions.ParquetException;
import cloud.belvitro.parquet.exceptions.ParquetValidationException;
import cloud.belvitro.parquet.meta.SchemaUtils;
import cloud.belvitro.parquet.meta.SizingInformation;
import cloud.belvitro.parquet.meta.Table;

import java.io.File;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.parquet.example.data.Group;
import org.apache.parquet.example.data.simple.SimpleGroupFactory;
import org.apache.parquet.hadoop.ParquetWriter;
import org.apache.parquet.hadoop.example.ExampleParquetWriter;
import org.apache.parquet.schema.MessageType;
import org.apache.parquet.schema.MessageTypeParser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BelvitroParquetReaderTest {

    @TempDir
    File dir;

    /**
     * Opens a reader over the whole file with the file's own schema; a test that needs a
     * projection calls the three-argument constructor directly.
     */
    private BelvitroParquetReader reader(File file) {
        return new BelvitroParquetReader(new Path(file.getAbsolutePath()), new Configuration());
    }

    @Test
    void requestedColumnMissingFromTheFileReadsAsNull() throws Exception {
        File file = TestTables.write(dir, TestTables.table(INTEGER), new Object[]{5L}, new Object[]{6L}).get(0);
        // The requested schema puts a column the file lacks, extra, ahead of the file's own c0, so
        // each row follows the request's column order and has a null for the missing value.
        MessageType requested = MessageTypeParser.parseMessageType(
                "message t { optional binary extra (UTF8); optional int64 c0; }");
        try (BelvitroParquetReader reader = new BelvitroParquetReader(new Path(file.getAbsolutePath()),
                new Configuration(), requested)) {
            assertArrayEquals(new Object[][]{{null, 5L}, {null, 6L}}, reader.readChunk(10).toArray());
        }
        // A request made only of absent columns still yields one row per stored record, each a
        // single null, so the row count comes from the file and not from the columns read.
        try (BelvitroParquetReader reader = new BelvitroParquetReader(new Path(file.getAbsolutePath()),
                new Configuration(), MessageTypeParser.parseMessageType("message t { optional binary extra (UTF8); }"))) {
            assertArrayEquals(new Object[][]{{null}, {null}}, reader.readChunk(10).toArray());
        }
    }

    @Test
    void rowsHoldEveryLeafColumnOfANestedGroup() throws Exception {
        MessageType schema = MessageTypeParser.parseMessageType(
                "message m { required group g { required int32 a; required int32 b; } required int32 c; }");
        // ExampleParquetWriter is used here because the file must hold a real nested group, which
        // the table helpers do not build.
        File file = new File(dir, "nested.parquet");
        try (ParquetWriter<Group> writer = ExampleParquetWriter.builder(new Path(file.getAbsolutePath()))
                .withType(schema).build()) {
            Group row = new SimpleGroupFactory(schema).newGroup();
            row.addGroup("g").append("a", 1).append("b", 2);
            writer.write(row.append("c", 3));
        }
        // With no converter and no projection, group g is flattened into its leaves a and b,
        // followed by c, giving 1, 2, 3 in schema order.
        assertArrayEquals(new Object[]{1, 2, 3}, TestTables.readAll(file, null).get(0));
    }

    @Test
    void int96ReadsAsLocalDateTimeTimestampOrRawBigInteger() throws Exception {
        LocalDateTime written = LocalDateTime.of(2024, 3, 5, 12, 30, 15, 123_000_000);
        File file = TestTables.write(dir, TestTables.table(DATETIME), new Object[]{written}).get(0);

        // The same stored value reads as the written LocalDateTime, or as a Timestamp of that wall
        // time taken at UTC, depending on the converter.
        assertEquals(written, TestTables.readAll(file, new Int96ToLocalDateTimeValueConverter()).get(0)[0]);
        assertEquals(Timestamp.from(written.toInstant(ZoneOffset.UTC)),
                TestTables.readAll(file, new Int96ToTimestampValueConverter()).get(0)[0]);
        // Rebuilds the stored 12 bytes: 8 bytes of nanoseconds into the day, then 4 bytes of
        // Julian day, both little-endian; 12:30:15.123 gives 45,015 s, that is 45,015,123,000,000
        // ns.
        byte[] littleEndian = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN)
                .putLong(written.toLocalTime().toNanoOfDay())
                .putInt((int) written.toLocalDate().toEpochDay() + BelvitroParquetReader.JULIAN_DAY_OFFSET)
                .array();
        // Without a converter the reader returns these bytes, in their stored order, as a
        // BigInteger.
        assertEquals(new BigInteger(littleEndian), TestTables.readAll(file, null).get(0)[0]);
    }

    @Test
    void readsInChunksAndNotAfterClose() throws Exception {
        Object[][] rows = {{1L}, {2L}, {3L}, {4L}, {5L}};
        File file = TestTables.write(dir, TestTables.table(INTEGER), rows).get(0);
        BelvitroParquetReader reader = reader(file);
        // Five rows read two at a time come back as chunks of 2, 2 and 1 rows, and then an empty
        // list marks the end, which is the condition readAll loops on.
        for (Object[][] chunk : new Object[][][]{{{1L}, {2L}}, {{3L}, {4L}}, {{5L}}, {}}) {
            assertArrayEquals(chunk, reader.readChunk(2).toArray());
        }
        reader.close();
        // After close, reading fails with ParquetException instead of returning an empty chunk.
        assertThrows(ParquetException.class, () -> reader.readChunk(2));
    }

    @Test
    void fileOfAWriterWithoutRowsReadsAsNoRows() throws Exception {
        // A DataWriter closed without rows still registers one file, and reading it gives no rows
        // rather than an error.
        File file = TestTables.write(dir, TestTables.table(INTEGER)).get(0);
        assertTrue(TestTables.readAll(file, null).isEmpty());
    }

    @Test
    void schemaSizesAndValidationOfAGoodAndATruncatedFile() throws Exception {
        Table table = TestTables.table(INTEGER, STRING);
        File file = TestTables.write(dir, table, new Object[]{1L, "a"}, new Object[]{2L, "b"}).get(0);

        // The reader's schema must equal the one SchemaUtils derives from the table, and a file
        // with data must report positive compressed and uncompressed totals.
        assertEquals(SchemaUtils.toSchema(table), reader(file).getSchema());
        SizingInformation sizing = reader(file).getSizingInformation();
        assertTrue(sizing.getTotalCompressedSize() > 0);
        assertTrue(sizing.getTotalUncompressedSize() > 0);
        try (BelvitroParquetReader reader = reader(file)) {
            assertDoesNotThrow(reader::validateParquetFile);
        }

        byte[] bytes = Files.readAllBytes(file.toPath());
        File truncated = new File(dir, "truncated.parquet");
        // Dropping the last 20 bytes cuts into the footer that Parquet keeps at the end of a file,
        // and validateParquetFile must report this as ParquetValidationException.
        Files.write(truncated.toPath(), Arrays.copyOf(bytes, bytes.length - 20));
        try (BelvitroParquetReader reader = reader(truncated)) {
            assertThrows(ParquetValidationException.class, reader::validateParquetFile);
        }
    }
}
