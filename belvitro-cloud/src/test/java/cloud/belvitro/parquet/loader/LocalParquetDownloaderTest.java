/*
 * Tests for LocalParquetDownloader, which copies Parquet files from a local source folder, or from
 * a list of files, into a destination folder. The synchronous download returns whether anything
 * was copied. The asynchronous forms return a Future only when a copy is needed. Source files are
 * written with TestTables.writeFile, and changing the row count changes the file size.
 */
package cloud.belvitro.parquet.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cloud.belvitro.parquet.TestTables;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Future;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LocalParquetDownloaderTest {

    @TempDir
    File root;

    private void writeParquet(File file, int rows) throws Exception {
        TestTables.writeFile(FileSystem.getLocal(new Configuration()), new Path(file.getAbsolutePath()), rows);
    }

    @Test
    void mirrorsParquetFilesSkipsUnchangedOnesAndDeletesStaleOnes() throws Exception {
        File source = new File(root, "source");
        File destination = new File(root, "destination");
        // The source holds a top-level Parquet file, a nested one with the same name, a file whose
        // name starts with a dot, and a text file, which exercises recursion and filtering.
        writeParquet(new File(source, "a.parquet"), 1);
        writeParquet(new File(source, "sub/a.parquet"), 2);
        writeParquet(new File(source, ".hidden.parquet"), 1);
        Files.writeString(new File(source, "notes.txt").toPath(), "not parquet");

        try (LocalParquetDownloader downloader = new LocalParquetDownloader()) {
            assertTrue(downloader.download(source.getPath(), destination.getPath()));
            // Each copied file gets a sidecar in the same folder, named with a leading dot and a
            // .metadata suffix; hidden and non-Parquet files are not copied.
            for (String name : new String[]{"a.parquet", ".a.parquet.metadata", "sub/a.parquet", "sub/.a.parquet.metadata"}) {
                assertTrue(new File(destination, name).isFile(), name);
            }
            assertEquals(new File(source, "sub/a.parquet").length(), new File(destination, "sub/a.parquet").length());
            assertFalse(new File(destination, "notes.txt").exists());
            assertFalse(new File(destination, ".hidden.parquet").exists());
            // An unchanged source copies nothing, so download returns false.
            assertFalse(downloader.download(source.getPath(), destination.getPath()));

            // Rewriting a.parquet with 50 rows changes its size, so the next download copies it
            // again.
            writeParquet(new File(source, "a.parquet"), 50);
            assertTrue(downloader.download(source.getPath(), destination.getPath()));
            assertEquals(new File(source, "a.parquet").length(), new File(destination, "a.parquet").length());

            assertTrue(new File(source, "sub/a.parquet").delete());
            // Removing a source file deletes its copy and sidecar from the destination. Download
            // still returns false because nothing was copied, and the other files stay.
            assertFalse(downloader.download(source.getPath(), destination.getPath()));
            assertFalse(new File(destination, "sub/a.parquet").exists());
            assertFalse(new File(destination, "sub/.a.parquet.metadata").exists());
            assertTrue(new File(destination, "a.parquet").isFile());
        }
    }

    @Test
    void asynchronousDownloadsGiveAFutureOnlyWhenSomethingIsCopied() throws Exception {
        File source = new File(root, "source");
        File a = new File(source, "a.parquet");
        writeParquet(a, 1);
        File tree = new File(root, "tree");
        File listed = new File(root, "listed");

        try (LocalParquetDownloader downloader = new LocalParquetDownloader()) {
            // The Future completes once the copy is done; a second call for the same unchanged
            // source gives an empty Optional.
            Optional<Future<Void>> copy = downloader.downloadAsynchronous(source.getPath(), tree.getPath());
            copy.orElseThrow().get();
            assertTrue(new File(tree, "a.parquet").isFile());
            assertFalse(downloader.downloadAsynchronous(source.getPath(), tree.getPath()).isPresent());

            // The list form copies the named files straight into the destination folder, and it
            // skips them in the same way once they are current.
            downloader.downloadAsynchronous(List.of(a.getPath()), listed.getPath()).orElseThrow().get();
            assertTrue(new File(listed, "a.parquet").isFile());
            assertFalse(downloader.downloadAsynchronous(List.of(a.getPath()), listed.getPath()).isPresent());
        }
    }
}
