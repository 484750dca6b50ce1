/*
 * Checks that ParquetValidator accepts a real Parquet file and rejects both a hidden copy of that
 * file and a plain text file. Each case is checked through the java.io.File overload and again
 * through the Hadoop FileSystem and Path overload, and both must agree.
 */
package cloud.belvitro.parquet.loader;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cloud.belvitro.parquet.TestTables;

import java.io.File;
import java.nio.file.Files;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ParquetValidatorTest {

    @TempDir
    File dir;

    @Test
    void tellsParquetFilesFromTextAndDotFiles() throws Exception {
        FileSystem fileSystem = FileSystem.getLocal(new Configuration());
        File parquet = new File(dir, "a.parquet");
        // The dot file holds exactly the same bytes as the valid file, so its rejection can only
        // come from the leading dot in its name.
        File dotFile = new File(dir, ".a.parquet");
        File text = new File(dir, "a.txt");
        TestTables.writeFile(fileSystem, new Path(parquet.getAbsolutePath()), 1);
        Files.copy(parquet.toPath(), dotFile.toPath());
        // This text file does not start with the Parquet magic bytes, so its rejection rests on
        // content rather than on its name.
        Files.writeString(text.toPath(), "PAR0 is not the magic number");

        assertTrue(ParquetValidator.isParquetFile(parquet));
        assertTrue(ParquetValidator.isParquetFile(fileSystem, new Path(parquet.getAbsolutePath())));
        for (File other : new File[]{dotFile, text}) {
            assertFalse(ParquetValidator.isParquetFile(other));
            assertFalse(ParquetValidator.isParquetFile(fileSystem, new Path(other.getAbsolutePath())));
        }
    }
}
