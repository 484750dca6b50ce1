/*
 * Checks ThreadedParquetWriter, which spreads published rows over worker threads writing Parquet
 * files into one folder. With two workers, the first test publishes rows through both entry points
 * and then reads back exactly two files. The second test shows that a worker failure turns later
 * addRecord calls and close into IllegalStateException.
 */
package cloud.belvitro.parquet.writer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cloud.belvitro.parquet.TestTables;
import cloud.belvitro.parquet.meta.SchemaUtils;
import cloud.belvitro.parquet.shared.ColumnType;

import java.io.File;
import java.util.Set;
import java.util.TreeSet;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ThreadedParquetWriterTest {

    @TempDir
    File dir;

    private ThreadedParquetWriter writer() throws Exception {
        // Every test uses two workers, a one-column INTEGER schema and the local file system
        // rooted at the temp folder.
        return new ThreadedParquetWriter(2, SchemaUtils.toSchema(TestTables.table(ColumnType.INTEGER)),
                new Path(dir.getAbsolutePath()), FileSystem.getLocal(new Configuration()), 64, true);
    }

    @Test
    void everyPublishedRowIsWrittenByOneOfTheWorkers() throws Exception {
        try (ThreadedParquetWriter writer = writer()) {
            for (long i = 0; i < 1000; i++) {
                // Even values go through addRecord, and odd values are placed into the buffer from
                // getNextRow and then sent with publishRow, so both paths feed the same workers.
                if (i % 2 == 0) {
                    writer.addRecord(new Object[]{i});
                } else {
                    writer.getNextRow()[0] = i;
                    writer.publishRow();
                }
            }
        }
        // The TreeSet merges values from both files; a size of 1000 shows that every value from 0
        // to 999 was written at least once.
        Set<Long> read = new TreeSet<>();
        File[] files = dir.listFiles((d, name) -> name.endsWith(".parquet"));
        assertEquals(2, files.length);
        for (File file : files) {
            TestTables.readAll(file, null).forEach(row -> read.add((Long) row[0]));
        }
        assertEquals(1000, read.size());
    }

    @Test
    void aFailedWorkerStopsLaterPublishingAndClose() throws Exception {
        ThreadedParquetWriter writer = writer();
        // A string in the INTEGER column makes the worker that takes it fail. The failure shows up
        // only on a later call, so the loop keeps publishing with 1 ms pauses; 100,000 iterations
        // bound the wait.
        writer.addRecord(new Object[]{"not a number"});
        assertThrows(IllegalStateException.class, () -> {
            for (long i = 0; i < 100_000; i++) {
                writer.addRecord(new Object[]{i});
                Thread.sleep(1);
            }
        });
        // close reports the same failure instead of completing normally.
        assertThrows(IllegalStateException.class, writer::close);
    }
}
