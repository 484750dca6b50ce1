package cloud.belvitro.parquet.loader;

import org.apache.hadoop.conf.Configuration;

/**
 * Provides a context for running HDFS operations.
 */
public interface HdfsContext {

  <T> T execute(Action<T> action);

  Configuration getConfiguration();

}
