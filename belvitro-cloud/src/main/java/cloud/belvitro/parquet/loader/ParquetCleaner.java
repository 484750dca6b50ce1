/*
 * Removes stale Parquet files from a destination tree in three steps that must run in order.
 * collectRecursively records every Parquet file found, resolve removes each path that is still
 * wanted, and clean deletes the rest together with their companion files.
 */
package cloud.belvitro.parquet.loader;

import cloud.belvitro.parquet.utils.DeleteUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Deletes all collected Parquet files that have not been resolved, together with their
 * .crc and .metadata companion files.
 */
class ParquetCleaner {

    private static final Logger logger = LoggerFactory.getLogger(ParquetCleaner.class);
    public static final String CRC = ".crc";
    /**
     * Holds absolute paths, so resolve matches whatever path form the caller passes; a concurrent
     * set.
     */
    private Set<String> filesToDelete;

    ParquetCleaner() {
        filesToDelete = ConcurrentHashMap.newKeySet();
    }

    /**
     * Descends into subdirectories and into entries that pass isParquetFile, so the Parquet files
     * of the whole tree are collected.
     */
    void collectRecursively(String source) {
        File file = new File(source);
        if (file.isDirectory()) {
            try (Stream<Path> files = Files.list(file.toPath())) {
                files.filter(path -> path.toFile().isDirectory() || ParquetValidator.isParquetFile(path.toFile()))
                    .forEach(path -> collectRecursively(path.toFile().getAbsolutePath()));
            } catch (IOException e) {
                throw new RuntimeException("Error while iterating over directory.", e);
            }
        }
        else if(ParquetValidator.isParquetFile(file)) {
            filesToDelete.add(file.getAbsolutePath());
        }
    }

    /**
     * Removing a path that was never collected does nothing, so new targets can be resolved
     * freely.
     */
    void resolve(String source) {
        File file = new File(source);
        filesToDelete.remove(file.getAbsolutePath());
    }

    /**
     * For /out/x.parquet, also removes /out/.x.parquet.crc and /out/.x.parquet.metadata if
     * present. The set is cleared only after every deletion succeeds; an exception leaves the
     * remaining paths in it.
     */
    void clean() {
        filesToDelete.forEach(path -> {
            delete(new File(path));
            deleteIfExists(new File(new File(path).getParentFile().getAbsolutePath() + File.separator + "." + new File(path).getName() + CRC));
            deleteIfExists(new File(new File(path).getParentFile().getAbsolutePath() + File.separator + "." + new File(path).getName() + ParquetMetadata.METADATA));
        });
        filesToDelete.clear();
    }

    /**
     * A collected file that has vanished or is no longer a regular file since collection, or that
     * DeleteUtils.delete reports as not deleted, aborts clean with a RuntimeException.
     */
    private void delete(File file) {
        if (!file.exists()) {
            logger.warn("Trying to delete. File {} does not exist.", file.getAbsolutePath());
            throw new RuntimeException("Trying to delete. File does not exist.");
        }

        if (!file.isFile()) {
            logger.warn("Trying to delete. File {} is not a regular file.", file.getAbsolutePath());
            throw new RuntimeException("Trying to delete. File is not a regular file.");
        }

        boolean success = DeleteUtils.delete(file);
        if (!success) {
            logger.error("Failed to delete {}.", file.getAbsolutePath());
            throw new RuntimeException("Failed to delete file.");
        }
    }

    /**
     * Companions are optional: a missing one is logged at debug level and skipped. The result of
     * DeleteUtils.delete is not checked here, so only a non-regular file raises an error.
     */
    private void deleteIfExists(File file) {
        if (!file.exists()) {
            logger.debug("Could not cleanup {}.", file.getAbsolutePath());
            return;
        }

        if (!file.isFile()) {
            logger.warn("Trying to delete. File {} is not a regular file.", file.getAbsolutePath());
            throw new RuntimeException("Trying to delete. File is not a regular file.");
        }
        DeleteUtils.delete(file);
    }
}
