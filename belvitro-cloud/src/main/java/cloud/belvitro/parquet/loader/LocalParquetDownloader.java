/*
 * Mirrors Parquet files from a local file or directory tree into a destination directory, copying
 * only files whose source changed since the last copy. Each public call first collects the Parquet
 * files already under destination into a ParquetCleaner. It then marks every target that still has
 * a source as resolved and schedules copies on a shared pool of 10 threads, after which the
 * cleaner deletes the unresolved, stale files. Next to each copy a hidden YAML sidecar records the
 * source's length and modification time, which changed compares on the next call. download waits
 * for all copies; the downloadAsynchronous variants return a combined future, or empty when
 * nothing needed copying.
 */
package cloud.belvitro.parquet.loader;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalParquetDownloader extends ParquetDownloader {

  private static final Logger logger = LoggerFactory.getLogger(LocalParquetDownloader.class);

  /**
   * Fixed pool of 10 threads shared by every call on this instance; close shuts it down.
   */
  private final ExecutorService executorService;

  public LocalParquetDownloader() {
    executorService = Executors.newFixedThreadPool(10);
  }

  @Override
  public boolean download(String source, String destination) {
    // Collect before searching: resolve can only remove paths already collected, and clean then
    // deletes whatever is left.
    ParquetCleaner parquetCleaner = new ParquetCleaner();
    parquetCleaner.collectRecursively(destination);
    try {
      List<Future<Void>> completableFutures = new ArrayList<>();
      searchRecursively(source, destination, completableFutures, parquetCleaner);
      // Clean runs before waiting; every target being copied was resolved, so only stale files are
      // deleted, never one a copy is writing.
      parquetCleaner.clean();
      // Waits for every copy; a failed copy arrives as ExecutionException and is rethrown as a
      // RuntimeException.
      CompletableFuture.allOf(completableFutures.toArray(new CompletableFuture[0])).get();
      // True only when at least one copy was scheduled; false when everything was up to date or no
      // Parquet file was found.
      return !completableFutures.isEmpty();
    } catch (InterruptedException | ExecutionException e) {
      throw new RuntimeException("Not able to complete downloads.", e);
    } catch (IOException e) {
      throw new UncheckedIOException("Not able to complete downloads.", e);
    }
  }

  @Override
  public Optional<Future<Void>> downloadAsynchronous(String source, String destination) {
    List<Future<Void>> completableFutures = new ArrayList<>();
    ParquetCleaner parquetCleaner = new ParquetCleaner();
    parquetCleaner.collectRecursively(destination);
    try {
      searchRecursively(source, destination, completableFutures, parquetCleaner);
    } catch (IOException e) {
      throw new UncheckedIOException("Not able to complete downloads.", e);
    }
    parquetCleaner.clean();
    // Copy failures are not thrown here; they complete the returned future exceptionally.
    return completableFutures.isEmpty() ? Optional.empty() :
           Optional.of(CompletableFuture.allOf(completableFutures.toArray(new CompletableFuture[0])));
  }

  @Override
  public Optional<Future<Void>> downloadAsynchronous(List<String> sources, String destination) {
    List<Future<Void>> completableFutures = new ArrayList<>();
    ParquetCleaner parquetCleaner = new ParquetCleaner();
    parquetCleaner.collectRecursively(destination);
    downloadAll(sources, destination, parquetCleaner, completableFutures);
    parquetCleaner.clean();
    return completableFutures.isEmpty() ? Optional.empty() :
           Optional.of(CompletableFuture.allOf(completableFutures.toArray(new CompletableFuture[0])));
  }

  /**
   * Places each source directly under destination by file name, keeping no subfolders, so sources
   * with the same name share one target. Unlike searchRecursively, it does not check
   * isParquetFile, so any listed file is copied.
   */
  private void downloadAll(List<String> sources, String destination, ParquetCleaner parquetCleaner,
                           List<Future<Void>> completableFutures) {
    sources.forEach(source -> {
      File sourcePath = new File(source);
      File targetPath = new File(destination, sourcePath.getName());
      parquetCleaner.resolve(targetPath.toString());
      downloadIfChanged(source, targetPath.toString(), completableFutures);
    });
  }

  @Override
  public void close() {
    // Lets copies already submitted finish; a later call that schedules a copy gets
    // RejectedExecutionException from the shut-down pool.
    executorService.shutdown();
  }

  private void searchRecursively(String source, String destination, List<Future<Void>> completableFutures,
                                 ParquetCleaner parquetCleaner) throws IOException {
    // Files.walk includes the start path, so a source that is one file is visited too; a missing
    // source throws NoSuchFileException, which callers wrap in UncheckedIOException.
    try (Stream<Path> possibleParquetFiles = Files.walk(Paths.get(source))) {
      List<File> parquetFiles = possibleParquetFiles.filter(parquetFile -> ParquetValidator
              .isParquetFile(parquetFile.toFile()))
          .map(Path::toFile)
          .collect(Collectors.toList());

      for (File parquetFile : parquetFiles) {
        // Keeps the folders below source, so files with the same name in different subdirectories
        // get their own destination. A source that is one file goes directly under destination.
        String target = destination + File.separator + (Files.isDirectory(Paths.get(source))
            ? Paths.get(source).relativize(parquetFile.toPath()) : parquetFile.getName());
        // Example: source /data, file /data/a/x.parquet and destination /out give
        // /out/a/x.parquet. resolve uses the absolute path, so it matches what collectRecursively
        // stored even for a relative destination.
        parquetCleaner.resolve(target);
        downloadIfChanged(parquetFile.getAbsolutePath(), target, completableFutures);
      }
    }
  }

  /**
   * Schedules a copy only when changed reports a difference. The task creates the parent folders,
   * replaces any old copy, then writes the sidecar from the source; an IOException fails that
   * task's future.
   */
  private void downloadIfChanged(String source, String destination, List<Future<Void>> completableFutures) {
    if (changed(source, destination)) {
      completableFutures.add(CompletableFuture.supplyAsync(() -> {
        try {
          logger.debug("actually downloading from {} to {}", source, destination);
          Files.createDirectories(Paths.get(destination).getParent());
          Files.copy(Paths.get(source), Paths.get(destination), StandardCopyOption.REPLACE_EXISTING);
          writeMetadata(new File(source), destination);
          return null;
        } catch (IOException e) {
          throw new RuntimeException("Error while copying to local file.", e);
        }
      }, executorService));
    }
  }

  /**
   * A failed write is only logged and the copy stays; a missing or unreadable sidecar makes
   * changed report true next time, so the file is copied again.
   */
  private void writeMetadata(File file, String destination) {
    ObjectMapper mapper = new ObjectMapper(new YAMLFactory());
    try {
      mapper.writeValue(new File(toMetadata(destination)), ParquetMetadata.fromFile(file));
    } catch (IOException e) {
      logger.error("Error while trying to write metadata.", e);
    }
  }

  /**
   * Example: /out/a/x.parquet gives /out/a/.x.parquet.metadata, the same name ParquetCleaner.clean
   * removes.
   */
  private String toMetadata(String path) {
    File parquetFile = new File(path);
    return parquetFile.getParent() + File.separator + "." + parquetFile.getName() + ParquetMetadata.METADATA;
  }

  /**
   * Checks in order: copy missing, sidecar missing, sidecar unreadable, copy length differing from
   * the recorded length, then the source's current length and modification time against the
   * recorded pair. Example: recorded (100 bytes, time T) and a source touched to T+1 gives true.
   */
  private boolean changed(String source, String destination) {
    File destinationFile = new File(destination);
    if (!destinationFile.exists()) {
      return true;
    }

    File destinationMetaFile = new File(toMetadata(destination));
    if (!destinationMetaFile.exists()) {
      return true;
    }

    ParquetMetadata parquetMetadata = fromMetadataFile(destinationMetaFile.getAbsolutePath());
    if (parquetMetadata == null) {
      return true;
    }

    if (destinationFile.length() != parquetMetadata.getLength()) {
      return true;
    }

    File sourcePath = new File(source);
    return !ParquetMetadata.fromFile(sourcePath).equals(parquetMetadata);
  }

  private ParquetMetadata fromMetadataFile(String path) {
    ObjectMapper mapper = new ObjectMapper(new YAMLFactory());
    mapper.enable(DeserializationFeature.ACCEPT_EMPTY_STRING_AS_NULL_OBJECT);
    // Any failure to read or parse is logged and yields null, which changed treats as a change.
    try {
      return mapper.readValue(new File(path), ParquetMetadata.class);
    } catch (Exception e) {
      logger.error("Error while reading metadata file.", e);
      return null;
    }
  }
}
