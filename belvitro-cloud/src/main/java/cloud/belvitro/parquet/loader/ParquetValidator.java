/*
 * Decides whether a file, on a Hadoop file system or on local disk, is Parquet: its name must not
 * start with a dot and its first bytes must equal the four-byte PARQUET_MAGIC_NUMBER.
 */
package cloud.belvitro.parquet.loader;

import java.io.File;
import java.util.Arrays;

import org.apache.commons.io.filefilter.MagicNumberFileFilter;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

public class ParquetValidator {

    private static final byte[] PARQUET_MAGIC_NUMBER = {80, 65, 82, 49};

    private ParquetValidator() {
    }

    public static boolean isParquetFile(FileSystem fileSystem, Path sourcePath) {
        if (isDotFile(sourcePath.getName())) return false;
        byte[] bytes = new byte[PARQUET_MAGIC_NUMBER.length];
        // Any failure to open or read, such as a missing file, gives false instead of an
        // exception.
        try (FSDataInputStream fsDataInputStream = fileSystem.open(sourcePath)) {
            fsDataInputStream.read(bytes);
        } catch (Exception e) {
            return false;
        }
        return Arrays.equals(bytes, PARQUET_MAGIC_NUMBER);
    }

    public static boolean isParquetFile(File file) {
        if (isDotFile(file.getName())) return false;
        // The Commons IO filter compares the file's leading bytes with the same constant the
        // Hadoop variant uses.
        MagicNumberFileFilter parquetFileFilter = new MagicNumberFileFilter(PARQUET_MAGIC_NUMBER);
        return parquetFileFilter.accept(file);
    }

    private static boolean isDotFile(String filename) {
        return filename.startsWith(".");
    }
}
