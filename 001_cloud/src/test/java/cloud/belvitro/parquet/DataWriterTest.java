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
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cloud.belvitro.parquet.converters.Int96ToTimestampValueConverter;
import cloud.belvitro.parquet.exceptions.ParquetCastException;
import cloud.belvitro.parquet.meta.Table;

import java.io.File;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DataWriterTest {

    @TempDir
    File dir;

    @Test
    void writesEveryColumnTypeIntoFilesOfTheRecordLimitAndReadsThemBack() throws Exception {
        Table table = TestTables.table(INTEGER, STRING, FLOAT, DATE, TIME, DATETIME, BOOLEAN);
        long day = LocalDate.of(2024, 3, 5).toEpochDay() * 86_400_000L;
        Object[][] rows = {
                {42L, "héllo", 1.5, new Date(day), new Time(3_723_000), new Timestamp(day + 45_296_789), true},
                {null, null, null, null, null, null, null},
                {-7L, "", -0.25, new Date(0), new Time(0), new Timestamp(0), false}};
        try (DataWriter writer = DataWriter.builder(table, dir).withMaxBufferedCount(2).build()) {
            writer.setUtcMode(true);
            for (Object[] row : rows) {
                writer.addData(row);
            }
        }

        List<File> files = new ArrayList<>(table.getBackingFiles());
        files.sort(Comparator.comparing(File::getName));
        assertEquals(2, files.size());
        List<Object[]> read = new ArrayList<>();
        for (File file : files) {
            assertTrue(file.getName().endsWith(".parquet"));
            read.addAll(TestTables.readAll(file, new Int96ToTimestampValueConverter()));
        }
        assertEquals(3, read.size());
        for (int i = 0; i < rows.length; i++) {
            assertArrayEquals(rows[i], read.get(i));
        }
    }

    @Test
    void aValueOfTheWrongTypeNamesItsColumn() throws Exception {
        try (DataWriter writer = DataWriter.builder(TestTables.table(STRING, INTEGER), dir).build()) {
            ParquetCastException e = assertThrows(ParquetCastException.class,
                    () -> writer.addData(new Object[]{"a", "not a number"}));
            assertTrue(e.getMessage().contains("\"c1\""), e.getMessage());
        }
    }
}
