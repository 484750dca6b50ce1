/*
 * Plain HdfsContext: execute runs the action directly on the calling thread, and its single
 * Configuration points at the given file system URL with no Kerberos setup.
 */
package cloud.belvitro.parquet.loader;

import org.apache.hadoop.conf.Configuration;

public class HdfsContextImpl implements HdfsContext {

  private final Configuration configuration = new Configuration();

  public HdfsContextImpl(String fileSystemUrl) {
    configuration.set("fs.defaultFS", fileSystemUrl);
    configuration.set("dfs.client.datanode-restart.timeout", "30000");
    // Unlike the Kerberos configuration, this one allows falling back to simple authentication.
    configuration.set("ipc.client.fallback-to-simple-auth-allowed", "true");
  }

  @Override
  public <T> T execute(Action<T> action) {
    return action.run();
  }

  @Override
  public Configuration getConfiguration() {
    return configuration;
  }
}
