/*
 * Length and modification time of a file, built from a local File or a Hadoop FileStatus and saved
 * as a YAML sidecar. Equality over both fields tells whether a file changed.
 */
package cloud.belvitro.parquet.loader;

import java.io.File;
import java.util.Objects;

import org.apache.hadoop.fs.FileStatus;

public class ParquetMetadata {

  public static final String METADATA = ".metadata";

  private long modificationTime;
  private long length;

  /**
   * Bean accessors and the implicit no-argument constructor let Jackson write and read the
   * sidecar.
   */
  public long getModificationTime() {
    return modificationTime;
  }

  public void setModificationTime(long modificationTime) {
    this.modificationTime = modificationTime;
  }

  public long getLength() {
    return length;
  }

  public void setLength(long length) {
    this.length = length;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o != null && getClass() == o.getClass()) {
      ParquetMetadata that = (ParquetMetadata) o;
      // Both fields must match; a difference in either counts as a change.
      return modificationTime == that.modificationTime && length == that.length;
    } else {
      return false;
    }
  }

  @Override
  public int hashCode() {
    return Objects.hash(modificationTime, length);
  }

  public static ParquetMetadata fromFileStatus(FileStatus fileStatus) {
    ParquetMetadata parquetMetadata = new ParquetMetadata();
    parquetMetadata.setLength(fileStatus.getLen());
    parquetMetadata.setModificationTime(fileStatus.getModificationTime());
    return parquetMetadata;
  }

  /**
   * File.length and lastModified both return 0 for a missing file, so a missing source yields (0,
   * 0).
   */
  public static ParquetMetadata fromFile(File file) {
    ParquetMetadata parquetMetadata = new ParquetMetadata();
    parquetMetadata.setLength(file.length());
    parquetMetadata.setModificationTime(file.lastModified());
    return parquetMetadata;
  }
}
