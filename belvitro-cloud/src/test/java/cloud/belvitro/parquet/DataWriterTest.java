/*
 * Tests for DataWriter, which writes the rows of a Table into Parquet files under a folder and
 * registers them as the table's backing files. The builder selects the writer version, buffer
 * size, compression codec, file name prefix, sanitization and varchar length tracking. addData
 * takes one row or a list, and close or finish registers the files. Each test reads the files back
 * through TestTables.readAll, often with the Timestamp INT96 converter, and compares them with
 * what was written, covering both writer versions where their behaviour differs.
 */
package cloud.belvitro.parquet;

import static cloud.belvitro.parquet.shared.ColumnType.BOOLEAN;
import static cloud.belvitro.parquet.shared.ColumnType.DATE;
import static cloud.belvitro.parquet.shared.ColumnType.DATETIME;
import static cloud.belvitro.parquet.shared.ColumnType.FLOAT;
import static cloud.belvitro.parquet.shared.ColumnType.INTEGER;
import static cloud.belvitro.parquet.shared.ColumnType.STRING;
import static cloud.belvitro.parquet.shared.ColumnType.TIME;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cloud.belvitro.parquet.converters.Int96ToLocalDateTimeValueConverter;
import cloud.belvitro.parquet.converters.Int96ToTimestampValueConverter;
import cloud.belvitro.parquet.exceptions.ParquetCastException;
import cloud.belvitro.parquet.exceptions.ParquetException;
import cloud.belvitro.parquet.meta.Table;

import java.io.File;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.sql.rowset.serial.SerialClob;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.parquet.hadoop.ParquetFileReader;
import org.apache.parquet.hadoop.metadata.CompressionCodecName;
import org.apache.parquet.hadoop.util.HadoopInputFile;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DataWriterTest {

    @TempDir
    File dir;

    /**
     * Midnight UTC of 2024-03-05 in epoch milliseconds: its epoch day times 86,400,000
     * milliseconds per day.
     */
    private static final long DAY = LocalDate.of(2024, 3, 5).toEpochDay() * 86_400_000L;

    /**
     * One row with a value of every column type, one that is all null, and one of zeros and empty
     * values. Time(3_723_000) is 1 h 2 min 3 s after the epoch, and DAY + 45_296_789 is
     * 12:34:56.789 on that day, so milliseconds must survive the round trip.
     */
    private static final Object[][] ROWS = {
            {42L, "héllo", 1.5, new Date(DAY), new Time(3_723_000), new Timestamp(DAY + 45_296_789), true},
            {null, null, null, null, null, null, null},
            {-7L, "", -0.25, new Date(0), new Time(0), new Timestamp(0), false}};

    @Test
    void writesEveryColumnTypeIntoFilesOfTheRecordLimitAndReadsThemBack() throws Exception {
        Table table = TestTables.table(INTEGER, STRING, FLOAT, DATE, TIME, DATETIME, BOOLEAN);
        // A buffer of two records with three rows spreads the rows over two files, and UTC mode
        // makes the timestamps equal to what Int96ToTimestampValueConverter reads back.
        try (DataWriter writer = DataWriter.builder(table, dir).withMaxBufferedCount(2).build()) {
            writer.setUtcMode(true);
            writer.addData(List.of(ROWS));
        }
        assertReadBack(table, 2);
    }

    @Test
    void secondVersionWritesTheSameRowsAndHasNoUtcMode() throws Exception {
        Table table = TestTables.table(INTEGER, STRING, FLOAT, DATE, TIME, DATETIME, BOOLEAN);
        // The second version refuses setUtcMode, and with its default settings it writes all three
        // rows into one file.
        try (DataWriter writer = DataWriter.builder(table, dir).withVersion(ParquetWriter.Version.VERSION_2).build()) {
            assertThrows(UnsupportedOperationException.class, () -> writer.setUtcMode(true));
            writer.addData(List.of(ROWS));
        }
        assertReadBack(table, 1);
    }

    private void assertReadBack(Table table, int fileCount) throws Exception {
        // Sorting by name makes the check independent of registration order; the names must then
        // sort in the order the rows were written, or the row-by-row comparison fails.
        List<File> files = new ArrayList<>(table.getBackingFiles());
        files.sort(Comparator.comparing(File::getName));
        assertEquals(fileCount, files.size());
        List<Object[]> read = new ArrayList<>();
        for (File file : files) {
            assertTrue(file.getName().endsWith(".parquet"));
            read.addAll(TestTables.readAll(file, new Int96ToTimestampValueConverter()));
        }
        assertEquals(3, read.size());
        for (int i = 0; i < ROWS.length; i++) {
            assertArrayEquals(ROWS[i], read.get(i));
        }
    }

    @Test
    void secondVersionWritesRowGroupsOf5000AndANewFileAfter500000Records() throws Exception {
        Table table = TestTables.table(INTEGER);
        try (DataWriter writer = DataWriter.builder(table, dir).withVersion(ParquetWriter.Version.VERSION_2).build()) {
            for (long i = 0; i < 500_001; i++) {
                writer.addData(new Object[]{i});
            }
        }
        List<File> files = new ArrayList<>(table.getBackingFiles());
        files.sort(Comparator.comparing(File::getName));
        assertEquals(2, files.size());
        int[][] expected = {{100, 500_000}, {1, 1}};
        for (int i = 0; i < 2; i++) {
            try (ParquetFileReader reader = ParquetFileReader.open(
                    HadoopInputFile.fromPath(new Path(files.get(i).getAbsolutePath()), new Configuration()))) {
                assertEquals(expected[i][0], reader.getFooter().getBlocks().size());
                assertEquals(expected[i][1], reader.getRecordCount());
            }
        }
    }

    @Test
    void utcModeStoresTimestampsAsUtcRatherThanDefaultZoneTime() throws Exception {
        // The default zone is switched to one nine hours ahead of UTC and restored in finally, so
        // other tests keep the zone they started with.
        TimeZone defaultZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        try {
            for (boolean utcMode : new boolean[]{true, false}) {
                Table table = TestTables.table(DATETIME);
                try (DataWriter writer = DataWriter.builder(table, dir).build()) {
                    writer.setUtcMode(utcMode);
                    writer.addData(new Object[]{new Timestamp(0)});
                }
                Object read = TestTables.readAll(table.getBackingFiles().get(0),
                        new Int96ToLocalDateTimeValueConverter()).get(0)[0];
                // Timestamp(0) is midnight UTC; in UTC mode the stored wall time is 00:00, and
                // otherwise it is the default zone's 09:00.
                assertEquals(LocalDateTime.of(1970, 1, 1, utcMode ? 0 : 9, 0), read);
            }
        } finally {
            TimeZone.setDefault(defaultZone);
        }
    }

    @Test
    void compressionCodecIsUsedFromTheFirstFile() throws Exception {
        Table table = TestTables.table(INTEGER);
        // The codec must already apply to the first file, which is checked on the first column
        // chunk of its first row group.
        try (DataWriter writer = DataWriter.builder(table, dir).withCompressionCodec(CompressionCodecName.GZIP).build()) {
            writer.addData(new Object[]{1L});
        }
        try (ParquetFileReader reader = ParquetFileReader.open(HadoopInputFile.fromPath(
                new Path(table.getBackingFiles().get(0).getAbsolutePath()), new Configuration()))) {
            assertEquals(CompressionCodecName.GZIP, reader.getFooter().getBlocks().get(0).getColumns().get(0).getCodec());
        }
    }

    @Test
    void prefixNamesTheFilesAndASecondWriterClearsTheFolder() throws Exception {
        Table table = TestTables.table(INTEGER);
        // With the prefix run, the first file is named run_0_0_0.parquet.
        try (DataWriter writer = DataWriter.builder(table, dir).withFileNamePrefix("run").build()) {
            writer.addData(new Object[]{1L});
        }
        assertEquals("run_0_0_0.parquet", table.getBackingFiles().get(0).getName());

        // Building a second writer for the same table and folder removes the earlier file at once,
        // before any data or close. Closing it with no rows still registers one file, named
        // without a prefix.
        DataWriter second = DataWriter.builder(table, dir).build();
        assertFalse(new File(dir, "run_0_0_0.parquet").exists());
        second.close();
        assertEquals("0_0_0.parquet", table.getBackingFiles().get(0).getName());
    }

    @Test
    void sanitizationStripsFormatCharactersAndFoldsLineEndingsOnlyWhenOn() throws Exception {
        // The text holds a zero-width space and two CRLF line endings. With sanitization on, the
        // format character is dropped and the two line breaks fold into one \n, giving ab\nc; with
        // it off, the text is stored unchanged.
        String text = "a\u200Bb\r\n\r\nc";
        for (boolean on : new boolean[]{true, false}) {
            Table table = TestTables.table(STRING);
            try (DataWriter writer = DataWriter.builder(table, dir).withSanitizationEnabled(on).build()) {
                writer.addData(new Object[]{text});
            }
            Object read = TestTables.readAll(table.getBackingFiles().get(0), null).get(0)[0];
            assertEquals(on ? "ab\nc" : text, read);
        }
    }

    @Test
    void closeAfterFinishRegistersTheFilesOnce() throws Exception {
        Table table = TestTables.table(INTEGER);
        // finish followed by the try's close must leave the single file registered only once, so
        // close after finish does not add it again.
        try (DataWriter writer = DataWriter.builder(table, dir).build()) {
            writer.addData(new Object[]{1L});
            writer.finish();
        }
        assertEquals(1, table.getBackingFiles().size());
    }

    @Test
    void clobTextOutsideAsciiIsKept() throws Exception {
        for (ParquetWriter.Version version : ParquetWriter.Version.values()) {
            Table table = TestTables.table(STRING);
            try (DataWriter writer = DataWriter.builder(table, dir).withVersion(version).build()) {
                // Text read from a Clob must keep its non-ASCII characters é and € in both writer
                // versions; the version name labels a failure.
                writer.addData(new Object[]{new SerialClob("héllo €".toCharArray())});
            }
            assertEquals("héllo €", TestTables.readAll(table.getBackingFiles().get(0), null).get(0)[0], version.name());
        }
    }

    @Test
    void varcharLengthIsTheLongestUtf8LengthPerStringColumn() throws Exception {
        // Lengths are counted in UTF-8 bytes: ééé is 3 × 2 = 6 bytes and beats abcd's 4, so c0
        // reports 6. c2, which only ever holds null, is still reported as 1, and the INTEGER
        // column c1 has no entry.
        try (DataWriter writer = DataWriter.builder(TestTables.table(STRING, INTEGER, STRING), dir)
                .withCalculateVarcharColumnLength(true).build()) {
            writer.addData(new Object[]{"ééé", 1L, null});
            writer.addData(new Object[]{"abcd", 2L, null});
            assertEquals(Map.of("c0", 6, "c2", 1), writer.getStatistics().getBinaryColumnsLength());
            assertEquals(2, writer.getStatistics().getRecordCount());
        }
    }

    @Test
    void aValueOfTheWrongTypeNamesItsColumnAndStopsTheWriterBeforeItsColumnsGoUneven() throws Exception {
        for (ParquetWriter.Version version : ParquetWriter.Version.values()) {
            Table table = TestTables.table(STRING, INTEGER);
            // With a buffer of one record, the rows accepted before the failure end up in the
            // files for VERSION_1.
            try (DataWriter writer = DataWriter.builder(table, dir).withVersion(version).withMaxBufferedCount(1).build()) {
                writer.addData(new Object[]{"a", 1L});
                // A row that is missing a column is rejected, but the writer stays usable and
                // takes the next full row.
                assertThrows(ParquetException.class, () -> writer.addData(new Object[]{"b"}));
                writer.addData(new Object[]{"b", 2L});
                // A value that cannot be cast to INTEGER raises ParquetCastException, whose
                // message names the column in quotes. From then on the writer refuses further
                // rows, even a valid one.
                ParquetCastException e = assertThrows(ParquetCastException.class,
                        () -> writer.addData(new Object[]{"c", "not a number"}));
                assertTrue(e.getMessage().contains("\"c1\""), e.getMessage());
                assertThrows(ParquetException.class, () -> writer.addData(new Object[]{"d", 4L}));
            }
            List<File> files = new ArrayList<>(table.getBackingFiles());
            files.sort(Comparator.comparing(File::getName));
            List<Object[]> read = new ArrayList<>();
            for (File file : files) {
                read.addAll(TestTables.readAll(file, null));
            }
            // The second version keeps 5000 records in memory, and drops them with the failed one.
            Object[][] expected = version == ParquetWriter.Version.VERSION_1
                    ? new Object[][]{{"a", 1L}, {"b", 2L}} : new Object[0][];
            assertArrayEquals(expected, read.toArray(), version.name());
        }
    }
}
