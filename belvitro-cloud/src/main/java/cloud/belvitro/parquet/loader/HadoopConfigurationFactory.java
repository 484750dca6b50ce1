/*
 * Prepares the process for Hadoop client use and builds Hadoop Configurations for a
 * Kerberos-secured HDFS. On Windows, loading the class copies winutils.exe from the classpath into
 * the bin folder of a temp dir and points hadoop.home.dir at that dir.
 * initializeHadoopDependencies repeats the copy when a home set from outside lacks the file.
 * getConfiguration writes a krb5.conf temp file, cached per distinct text in a static map, and
 * sets JVM-wide Kerberos and JAAS system properties as side effects, so calls with different
 * settings affect each other. When HA namenodes are given, it adds either numbered namenode
 * entries or, with a ZooKeeper quorum, a fixed two-namenode layout.
 */
package cloud.belvitro.parquet.loader;

import cloud.belvitro.parquet.shared.KerberosConfiguration;

import com.google.common.base.Joiner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.hadoop.conf.Configuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HadoopConfigurationFactory {

  private static final String HADOOP_HOME = "hadoop.home.dir";
  private static final Logger log = LoggerFactory.getLogger(HadoopConfigurationFactory.class);
  /**
   * Set by the static block, or by initializeHadoopDependencies when hadoop.home.dir was set from
   * outside. Otherwise it stays null.
   */
  private static File winutilsDir;
  /**
   * Maps the full krb5.conf text to the temp file written for it, so identical settings reuse one
   * file; entries are never removed.
   */
  private static final ConcurrentMap<String, File> kerberosConfigurations;

  static {
    // Runs once, at class load, and logs the value before this class may change it.
    log.info("'{}' is set to: {}", HADOOP_HOME, System.getProperty(HADOOP_HOME));
    //make winutils.exe available on windows
    if (SystemUtils.IS_OS_WINDOWS && System.getProperty(HADOOP_HOME) == null) {
      try {
        winutilsDir = Files.createTempDirectory("winutils").toFile();
      } catch (IOException e) {
        // An exception thrown from this static block surfaces as ExceptionInInitializerError, and
        // the class cannot be used afterwards.
        throw new RuntimeException("Failed to create a temp dir for winutils", e);
      }
      copyWinutilsToTempDir();
    }

    kerberosConfigurations = new ConcurrentHashMap<>();
  }

  /**
   * Makes sure all necessary dependencies are ready to be used. On windows, winutils.exe is copied again
   * if it is missing from the hadoop home directory.
   */
  public static void initializeHadoopDependencies() {
    // Copies only on Windows with hadoop.home.dir set and no <home>/bin/winutils.exe; the copy
    // then points hadoop.home.dir at the temp dir, replacing the value set from outside. Elsewhere
    // nothing happens.
    if (SystemUtils.IS_OS_WINDOWS && System.getProperty(HADOOP_HOME) != null &&
        !Paths.get(System.getProperty(HADOOP_HOME), "bin", "winutils.exe").toFile().exists()) {
      // A hadoop.home.dir set from outside leaves winutilsDir unset, so the temp dir is made here.
      if (winutilsDir == null) {
        try {
          winutilsDir = Files.createTempDirectory("winutils").toFile();
        } catch (IOException e) {
          throw new RuntimeException("Failed to create a temp dir for winutils", e);
        }
      }
      // A temp dir already made by the static block is reused, so its bin/winutils.exe is written
      // again.
      copyWinutilsToTempDir();
    }
  }

  /**
   * Needs winutilsDir set first. Reads winutils.exe through the context class loader and writes it
   * to <winutilsDir>/bin/winutils.exe, the layout the check in initializeHadoopDependencies
   * expects; hadoop.home.dir is set only after the copy succeeds.
   */
  private static void copyWinutilsToTempDir() {
    URL winutilsUrl = Thread.currentThread().getContextClassLoader().getResource("winutils.exe");
    if (winutilsUrl == null) {
      throw new RuntimeException("Not able to find winutils.exe");
    }
    File binFolder = new File(winutilsDir, "bin");
    log.info("Copying winutils.exe to: {}", binFolder.getAbsolutePath());
    // If mkdirs fails, opening the FileOutputStream fails, and that IOException is rethrown
    // wrapped in a RuntimeException.
    binFolder.mkdirs();
    try (InputStream is = winutilsUrl.openStream()) {
      File winutilsFile = new File(binFolder, "winutils.exe");
      try (FileOutputStream os = new FileOutputStream(winutilsFile)) {
        IOUtils.copy(is, os);
      }
      winutilsFile.setExecutable(true);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }

    log.info("Setting '{}' to {}", HADOOP_HOME, winutilsDir.getAbsolutePath());
    System.setProperty(HADOOP_HOME, winutilsDir.getAbsolutePath());
  }

  /**
   * getKdc() and getHaNamenodes() must not be null, since both are used without a check. Each call
   * returns a new Configuration but also overwrites java.security.krb5.conf, so the process-wide
   * Kerberos settings follow the latest call.
   */
  public static Configuration getConfiguration(KerberosConfiguration kerberosConfiguration) {

    Configuration configuration = new Configuration();
    configuration.set("fs.defaultFS", kerberosConfiguration.getUrl());

    // Builds the krb5.conf text. Example: realm R with KDCs a and b and no admin server adds '  R
    // = {', '    kdc = a', '    kdc = b', '  }' after the libdefaults block, which names R as the
    // default realm.
    List<String> lines = new ArrayList<>();
    lines.add("[libdefaults]");
    lines.add("  udp_preference_limit = 1");
    lines.add("  forwardable = true");
    lines.add("  proxiable = true");
    lines.add(String.format("  default_realm = %s", kerberosConfiguration.getRealm()));
    lines.add("[realms]");
    lines.add(String.format("  %s = {", kerberosConfiguration.getRealm()));
    kerberosConfiguration.getKdc().forEach(k -> lines.add(String.format("    kdc = %s", k)));
    Optional.ofNullable(kerberosConfiguration.getAdminServer())
        .ifPresent(adminServer -> lines.add(String.format("    admin_server = %s", adminServer)));
    lines.add("  }");

    // The joined text is the cache key, so any difference, even in KDC order, yields a separate
    // file.
    String krb5ConfString = Joiner.on(System.lineSeparator()).join(lines);
    // computeIfAbsent writes a file only for new text, and only once per key even under concurrent
    // calls; if writing fails the RuntimeException propagates and nothing is cached, so the next
    // call tries again.
    File krb5Conf = kerberosConfigurations.computeIfAbsent(krb5ConfString, contents -> {
      try {
        File f = File.createTempFile("krb5", ".conf");
        try (FileWriter fw = new FileWriter(f)) {
          fw.write(contents);
        }
        return f;
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
    });
    System.setProperty("java.security.krb5.conf", krb5Conf.getAbsolutePath());

    // The bundled jaas.conf is copied only when no login config is set; a value set from outside,
    // or by an earlier call here, is kept.
    if (StringUtils.isBlank(System.getProperty("java.security.auth.login.config"))) {
      URL url = Thread.currentThread().getContextClassLoader().getResource("jaas.conf");
      if (url == null) {
        throw new RuntimeException("Not able to find jaas.conf");
      }
      try (InputStream is = url.openStream()) {
        File jaasFile = File.createTempFile("jaas", ".conf");
        try (FileOutputStream os = new FileOutputStream(jaasFile)) {
          IOUtils.copy(is, os);
        }
        System.setProperty("java.security.auth.login.config", "file:///" + jaasFile.getAbsolutePath());
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
    }

    // Kerberos authentication with no fallback to simple authentication, unlike HdfsContextImpl,
    // which allows it.
    configuration.set("hadoop.security.authentication", "kerberos");
    configuration.set("dfs.namenode.kerberos.principal", kerberosConfiguration.getPrincipal());
    configuration.set("dfs.client.use.datanode.hostname", "true");
    configuration.set("dfs.client.datanode-restart.timeout", "30000");
    configuration.set("ipc.client.fallback-to-simple-auth-allowed", "false");

    // Optional settings are written only when non-null; otherwise the key keeps Hadoop's default.
    Optional.ofNullable(kerberosConfiguration.getRpcProtection()).ifPresent(rpcProtection ->
                                                                                configuration.set(
                                                                                    "hadoop.rpc.protection",
                                                                                    rpcProtection));
    Optional.ofNullable(kerberosConfiguration.getKeyProvider()).ifPresent(keyProvider ->
                                                                              configuration
                                                                                  .set("dfs.encryption.key.provider.uri",
                                                                                       keyProvider));

    // HA settings are added only when at least one HA namenode is given; getHost() serves as the
    // nameservice id in every key below.
    if (kerberosConfiguration.getHaNamenodes().size() > 0) {
      String serviceName = kerberosConfiguration.getHost();
      // A null or empty quorum selects the explicit list: one id per namenode, with the configured
      // ports.
      if (Optional.ofNullable(kerberosConfiguration.getZookeeperQuorum()).orElse(Collections.emptyList()).isEmpty()) {
        List<String> namenodes = new ArrayList<>();
        // Ids are nn0, nn1, ... in list order. Example: namenodes [h1, h2], host svc and port 8020
        // set dfs.namenode.rpc-address.svc.nn0 = h1:8020 and dfs.namenode.rpc-address.svc.nn1 =
        // h2:8020, then dfs.ha.namenodes.svc = nn0,nn1.
        for (int i = 0; i < kerberosConfiguration.getHaNamenodes().size(); i++) {
          String namenode = "nn" + i;
          namenodes.add(namenode);
          configuration.set("dfs.namenode.rpc-address." + serviceName + "." + namenode,
                            kerberosConfiguration.getHaNamenodes().get(i) + ":" + kerberosConfiguration.getPort());
          configuration.set("dfs.namenode.http-address." + serviceName + "." + namenode,
                            kerberosConfiguration.getHaNamenodes().get(i) + ":" + kerberosConfiguration.getNnHttpPort());
          configuration.set("dfs.namenode.https-address." + serviceName + "." + namenode,
                            kerberosConfiguration.getHaNamenodes().get(i) + ":" + kerberosConfiguration.getNnHttpsPort());
        }

        configuration.set("dfs.ha.namenodes." + serviceName, String.join(",", namenodes));
      } else {
        // Each quorum host gets port 2181: [z1, z2] becomes 'z1:2181,z2:2181'.
        configuration.set("ha.zookeeper.quorum", Joiner.on(",").join(kerberosConfiguration.getZookeeperQuorum()
                                                                          .stream()
                                                                          .map(zk -> zk + ":2181")
                                                                          .collect(Collectors.toList())));
        configuration.set("dfs.ha.automatic-failover.enabled", "true");
        configuration.set("dfs.ha.fencing.methods", "shell(/bin/true)");
        // This branch uses fixed ids nn1 and nn2 and fixed ports 50070, 50470 and 8020, ignoring
        // the configured ports, and reads only the first two namenodes; fewer than two entries
        // make get(1) throw IndexOutOfBoundsException.
        configuration.set("dfs.ha.namenodes." + serviceName, "nn1,nn2");
        configuration.set("dfs.namenode.http-address", kerberosConfiguration.getHaNamenodes().get(0) + ":50070");
        configuration.set("dfs.namenode.http-address." + serviceName + ".nn1",
                          kerberosConfiguration.getHaNamenodes().get(0) + ":50070");
        configuration.set("dfs.namenode.http-address." + serviceName + ".nn2",
                          kerberosConfiguration.getHaNamenodes().get(1) + ":50070");
        configuration.set("dfs.namenode.https-address", kerberosConfiguration.getHaNamenodes().get(0) + ":50470");
        configuration.set("dfs.namenode.https-address." + serviceName + ".nn1",
                          kerberosConfiguration.getHaNamenodes().get(0) + ":50470");
        configuration.set("dfs.namenode.https-address." + serviceName + ".nn2",
                          kerberosConfiguration.getHaNamenodes().get(1) + ":50470");
        configuration.set("dfs.namenode.rpc-address." + serviceName + ".nn1",
                          kerberosConfiguration.getHaNamenodes().get(0) + ":8020");
        configuration.set("dfs.namenode.rpc-address." + serviceName + ".nn2",
                          kerberosConfiguration.getHaNamenodes().get(1) + ":8020");
        // Every namenode goes into the edits dir with port 8485, followed by the service: [h1, h2]
        // and svc give 'qjournal:h1:8485,h2:8485/svc'.
        configuration.set("dfs.namenode.shared.edits.dir", "qjournal:" + Joiner.on(",").join(
            kerberosConfiguration.getHaNamenodes().stream()
                .map(namenode -> namenode + ":8485")
                .collect(Collectors.toList())) + "/" + serviceName);
      }

      // Set in both branches, so the client resolves the nameservice to its namenode ids through
      // ConfiguredFailoverProxyProvider.
      configuration.set("dfs.client.failover.proxy.provider." + serviceName,
                        "org.apache.hadoop.hdfs.server.namenode.ha.ConfiguredFailoverProxyProvider");
      configuration.set("dfs.nameservices", serviceName);
    }

    return configuration;
  }
}
