/*
 * Mirrors Parquet files from a Hadoop file system into a local directory, copying a file only when
 * its local copy or recorded metadata differs from the remote status. Each public download call
 * first passes the destination to a ParquetCleaner. It then walks the sources inside
 * hdfsContext.execute, resolves each target path, and calls clean only after the walk. Changed
 * files are copied on a two-thread pool, and each copy is followed by a hidden YAML metadata file
 * beside it, which changed reads back on later runs. Callers wait on the returned futures; close
 * waits for the pool and then closes the shared file system.
 */
package cloud.belvitro.parquet.loader;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.util.Shell;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteParquetDownloader extends ParquetDownloader {

    private final static Logger logger = LoggerFactory.getLogger(RemoteParquetDownloader.class);

    /**
     * Shared by every download call on this instance, so at most two copies run at once and the
     * rest queue; after close the pool rejects new copies.
     */
    private final ExecutorService executorService = Executors.newFixedThreadPool(2);

    private final HdfsContext hdfsContext;

    public RemoteParquetDownloader(HdfsContext hdfsContext) {
        this.hdfsContext = hdfsContext;
    }

    @Override
    public boolean download(String source, String destination) {
        ParquetCleaner parquetCleaner = new ParquetCleaner();
        parquetCleaner.collectRecursively(destination);
        return hdfsContext.execute(() -> {
            // newInstance gives a file system of its own rather than the cached one. The try block
            // closes it only after the get below has waited for every copy that uses it.
            try (FileSystem fileSystem = FileSystem.newInstance(hdfsContext.getConfiguration())){
                List<Future<Void>> completableFutures = new ArrayList<>();
                searchRecursively(fileSystem, source, destination, completableFutures, parquetCleaner);
                parquetCleaner.clean();
                // The array cast holds because every element comes from supplyAsync; a failed copy
                // surfaces here as ExecutionException.
                CompletableFuture.allOf(completableFutures.toArray(new CompletableFuture[0])).get();
                // True only if at least one file was found changed; an unchanged or empty source
                // gives false.
                return !completableFutures.isEmpty();
            } catch (IOException e) {
                throw new RuntimeException("Error opening file system.", e);
            } catch (InterruptedException | ExecutionException e) {
                throw new RuntimeException("Not able to complete downloads.", e);
            }
        });
    }

    @Override
    public Optional<Future<Void>> downloadAsynchronous(String source, String destination) {
        List<Future<Void>> completableFutures = new ArrayList<>();
        ParquetCleaner parquetCleaner = new ParquetCleaner();
        parquetCleaner.collectRecursively(destination);
        hdfsContext.execute(() -> {
            try {
                // FileSystem.get returns the cached, shared instance, so it is not closed here;
                // the copies queued on the pool keep using it after this method returns.
                FileSystem fileSystem = FileSystem.get(hdfsContext.getConfiguration());
                searchRecursively(fileSystem, source, destination, completableFutures, parquetCleaner);
                return null;
            } catch (IOException e) {
                throw new RuntimeException("Error opening file system.", e);
            }
        });
        parquetCleaner.clean();
        // Empty means nothing needed copying; otherwise the future completes when every copy has,
        // or exceptionally if any copy fails.
        return completableFutures.isEmpty() ? Optional.empty() :
                Optional.of(CompletableFuture.allOf(completableFutures.toArray(new CompletableFuture[0])));
    }

    @Override
    public Optional<Future<Void>> downloadAsynchronous(List<String> sources, String destination) {
        List<Future<Void>> completableFutures = new ArrayList<>();
        ParquetCleaner parquetCleaner = new ParquetCleaner();
        parquetCleaner.collectRecursively(destination);
        hdfsContext.execute(() -> {
            try {
                FileSystem fileSystem = FileSystem.get(hdfsContext.getConfiguration());
                downloadAll(sources, destination, fileSystem, parquetCleaner, completableFutures);
                return null;
            } catch (IOException e) {
                throw new RuntimeException("Error opening file system.", e);
            }
        });
        parquetCleaner.clean();
        return completableFutures.isEmpty() ? Optional.empty() :
                Optional.of(CompletableFuture.allOf(completableFutures.toArray(new CompletableFuture[0])));
    }

    /**
     * Treats each source as a single file, with no directory walk and no Parquet check, and
     * targets the destination plus the source's last name element. Example: /data/x/part.parquet
     * with destination /tmp/out targets /tmp/out/part.parquet.
     */
    private void downloadAll(List<String> sources, String destination, FileSystem fileSystem, ParquetCleaner parquetCleaner, List<Future<Void>> completableFutures) {
        sources.forEach(source -> {
            Path sourcePath = new Path(source);
            Path targetPath = new Path(destination, sourcePath.getName());
            parquetCleaner.resolve(targetPath.toString());
            downloadIfChanged(fileSystem, source, targetPath.toString(), completableFutures);
        });
    }

    @Override
    public void close() {
        // Stops new copies from being accepted and waits for the queued ones, which still use the
        // shared file system instance that is closed afterwards.
        executorService.shutdown();
        try {
            executorService.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
        } catch (InterruptedException e) {
            // An interrupted wait restores the interrupt flag and still goes on to close the file
            // system, even if copies are running.
            Thread.currentThread().interrupt();
        }
        hdfsContext.execute(() -> {
            try {
                FileSystem fileSystem = FileSystem.get(hdfsContext.getConfiguration());
                fileSystem.close();
            } catch (IOException e) {
                throw new RuntimeException("Error closing file system.", e);
            }
            return null;
        });
    }

    /**
     * A source that is not a directory yields nothing. Subdirectories recurse with the destination
     * extended by their name, and only files ParquetValidator accepts are resolved and checked.
     * Example: /data holding sub/a.parquet, with destination /tmp/out, targets
     * /tmp/out/sub/a.parquet.
     */
    private void searchRecursively(FileSystem fileSystem, String source, String destination, List<Future<Void>> completableFutures, ParquetCleaner parquetCleaner) {
        hdfsContext.execute(() -> {
            Path sourcePath = new Path(source);
            try {
                if (fileSystem.getFileStatus(sourcePath).isDirectory()) {
                    for (FileStatus fileStatus : fileSystem.listStatus(sourcePath)) {
                        logger.debug("looping over files {} with destination {}", fileStatus.getPath(), destination + File.separator + fileStatus.getPath().getName());
                        if (fileStatus.isDirectory()) {
                            searchRecursively(fileSystem, fileStatus.getPath().toString(), destination + File.separator + fileStatus.getPath().getName(), completableFutures, parquetCleaner);
                        } else if (ParquetValidator.isParquetFile(fileSystem, fileStatus.getPath())) {
                            parquetCleaner.resolve(destination + File.separator + fileStatus.getPath().getName());
                            downloadIfChanged(fileSystem, fileStatus.getPath().toString(), destination + File.separator + fileStatus.getPath().getName(), completableFutures);
                        }
                    }
                }
                return null;
            } catch (IOException e) {
                throw new RuntimeException("Error using file system.", e);
            }
        });
    }

    /**
     * The changed check and the add to the list run inside hdfsContext.execute, while the copy and
     * the metadata write run later on the pool.
     */
    private void downloadIfChanged(FileSystem fileSystem, String source, String destination, List<Future<Void>> completableFutures) {
        hdfsContext.execute(() -> {
            if (changed(fileSystem, source, destination))
                completableFutures.add(CompletableFuture.supplyAsync(() -> {
                    Path sourcePath = new Path(source);
                    try {
                        logger.debug("actually downloading from {} to {}", source, destination);
                        fileSystem.copyToLocalFile(sourcePath, new Path(destination));
                        // Metadata is written only after the copy succeeds, from the remote status
                        // read at that moment; a failed copy writes none.
                        writeMetadata(fileSystem.getFileStatus(sourcePath), destination);
                    } catch (IOException e) {
                        if (e instanceof Shell.ExitCodeException) {
                            logger.error("Error while executing shell command. {}", e.toString(), e);
                        }
                        throw new RuntimeException("Error while copying to local file.", e);
                    }

                    return null;
                }, executorService));

            return null;
        });
    }

    /**
     * A write failure is only logged. The copied file stays, and the missing metadata file makes
     * the next changed check report a change.
     */
    private void writeMetadata(FileStatus fileStatus, String destination) {
        ObjectMapper mapper = new ObjectMapper(new YAMLFactory());
        try {
            mapper.writeValue(new File(toMetadata(destination)), ParquetMetadata.fromFileStatus(fileStatus));
        } catch (IOException e) {
            logger.error("Error while trying to write metadata.", e);
        }
    }

    private String toMetadata(String path) {
        File parquetFile = new File(path);
        // Example: /tmp/out/a.parquet maps to /tmp/out/.a.parquet followed by
        // ParquetMetadata.METADATA, a dot file beside the Parquet file.
        return parquetFile.getParent() + File.separator + "." + parquetFile.getName() + ParquetMetadata.METADATA;
    }

    /**
     * Cheap local checks go first, and any of them reports a change: no local file, no metadata
     * file, unreadable metadata, or a local length that differs from the recorded one. Only then
     * is the remote status fetched and compared with ParquetMetadata.equals. Example: a 1000-byte
     * local file whose metadata records 1000 and matches the remote status gives false, so nothing
     * is copied.
     */
    private boolean changed(FileSystem fileSystem, String source, String destination) {
        File destinationFile = new File(destination);
        if (!destinationFile.exists()) return true;
        File destinationMetaFile = new File(toMetadata(destination));
        if (!destinationMetaFile.exists()) return true;

        ParquetMetadata parquetMetadata = fromMetadataFile(destinationMetaFile.getAbsolutePath());
        if (parquetMetadata == null) return true;

        if (destinationFile.length() != parquetMetadata.getLength()) return true;

        return hdfsContext.execute(() -> {
            Path sourcePath = new Path(source);
            FileStatus fileStatus;
            try {
                fileStatus = fileSystem.getFileStatus(sourcePath);
                if (!ParquetMetadata.fromFileStatus(fileStatus).equals(parquetMetadata)) return true;
            } catch (IOException e) {
                throw new RuntimeException("Error while comparing to remote file.", e);
            }
            return false;
        });
    }

    private ParquetMetadata fromMetadataFile(String path) {
        ObjectMapper mapper = new ObjectMapper(new YAMLFactory());
        // Empty strings in the YAML are read as null for object values instead of failing the
        // read.
        mapper.enable(DeserializationFeature.ACCEPT_EMPTY_STRING_AS_NULL_OBJECT);
        try {
            return mapper.readValue(new File(path), ParquetMetadata.class);
        } catch (Exception e) {
            logger.error("Error while reading metadata file.", e);
            return null;
        }
    }
}
