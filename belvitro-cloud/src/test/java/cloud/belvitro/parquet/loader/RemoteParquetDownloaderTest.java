/*
 * Runs RemoteParquetDownloader against an in-process HDFS cluster with one DataNode, started once
 * before all tests in the class and shut down after them. One test mirrors a directory tree,
 * repeats the download, deletes a source file and downloads again, and then copies a listed file.
 * The other test checks that closing the downloader does not discard asynchronous copies that are
 * already queued.
 */
package cloud.belvitro.parquet.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cloud.belvitro.parquet.TestTables;

import java.io.File;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Future;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RemoteParquetDownloaderTest {

    @TempDir
    static File root;

    private static MiniDFSCluster cluster;

    @BeforeAll
    static void startHdfs() throws Exception {
        Configuration conf = new Configuration();
        // The cluster keeps its storage under the class-wide temp directory, so JUnit removes it
        // after the run.
        conf.set(MiniDFSCluster.HDFS_MINIDFS_BASEDIR, new File(root, "hdfs").getAbsolutePath());
        cluster = new MiniDFSCluster.Builder(conf).numDataNodes(1).build();
    }

    @AfterAll
    static void stopHdfs() {
        cluster.shutdown();
    }

    @Test
    void mirrorsParquetFilesFromHdfs() throws Exception {
        FileSystem hdfs = cluster.getFileSystem();
        TestTables.writeFile(hdfs, new Path("/data/a.parquet"), 1);
        TestTables.writeFile(hdfs, new Path("/data/sub/b.parquet"), 1);
        File destination = new File(root, "destination");
        File listed = new File(root, "listed");

        // The cluster picks the NameNode port when it is built, so the URL can only be formed from
        // it after startup.
        HdfsContext context = new HdfsContextImpl("hdfs://localhost:" + cluster.getNameNodePort());
        try (RemoteParquetDownloader downloader = new RemoteParquetDownloader(context)) {
            // The first call returns true, keeps the sub folder layout, and writes a hidden
            // .a.parquet.metadata file beside the copied a.parquet.
            assertTrue(downloader.download("/data", destination.getPath()));
            assertTrue(new File(destination, "a.parquet").isFile());
            assertTrue(new File(destination, ".a.parquet.metadata").isFile());
            assertTrue(new File(destination, "sub/b.parquet").isFile());
            // A repeat with nothing changed on HDFS returns false.
            assertFalse(downloader.download("/data", destination.getPath()));

            hdfs.delete(new Path("/data/a.parquet"), false);
            // This call also returns false, yet it removes the local copy of the deleted file, so
            // false does not mean that the destination was left untouched.
            assertFalse(downloader.download("/data", destination.getPath()));
            assertFalse(new File(destination, "a.parquet").exists());

            // The list overload places b.parquet directly under listed rather than under sub.
            // orElseThrow fails the test if no copy was scheduled, and get waits for the copy and
            // rethrows any failure.
            downloader.downloadAsynchronous(List.of("/data/sub/b.parquet"), listed.getPath()).orElseThrow().get();
            assertTrue(new File(listed, "b.parquet").isFile());
        }
    }

    @Test
    void closeLetsTheQueuedCopiesFinish() throws Exception {
        FileSystem hdfs = cluster.getFileSystem();
        for (int i = 0; i < 10; i++) {
            TestTables.writeFile(hdfs, new Path("/queued/" + i + ".parquet"), 1);
        }
        File destination = new File(root, "queued");

        Optional<Future<Void>> copies;
        try (RemoteParquetDownloader downloader = new RemoteParquetDownloader(
                new HdfsContextImpl("hdfs://localhost:" + cluster.getNameNodePort()))) {
            // The future is taken inside the try block but awaited only after close has run, so
            // all ten files arriving shows that close lets queued copies finish.
            copies = downloader.downloadAsynchronous("/queued", destination.getPath());
        }
        copies.orElseThrow().get();
        // Only names ending in .parquet are counted, so any .metadata files written beside the
        // copies do not push the total past 10.
        assertEquals(10, destination.list((dir, name) -> name.endsWith(".parquet")).length);
    }
}
