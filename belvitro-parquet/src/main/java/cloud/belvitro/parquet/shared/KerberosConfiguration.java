/*
 * Carries the settings for reaching an HDFS cluster with Kerberos: realm, KDC hosts, admin server,
 * principal, key provider, credentials, namenode host and ports, HA namenodes, ZooKeeper quorum
 * and RPC protection. Builder supplies defaults for the root path, the namenode HTTP and HTTPS
 * ports and the three lists. The public no-arg constructor leaves every field null instead. Once
 * an instance exists, only username and password can change. getUrl derives the filesystem URL
 * from the host, the port and the HA list.
 */
package cloud.belvitro.parquet.shared;

import java.util.ArrayList;
import java.util.List;

public class KerberosConfiguration {

    private String host;

    private String realm;

    private List<String> kdc;

    private String adminServer;

    private List<String> haNamenodes;

    private List<String> zookeeperQuorum;

    private String principal;

    private String keyProvider;

    private Integer port;

    private String rootPath;

    private String password;

    private String username;

    private Integer nnHttpPort;

    private Integer nnHttpsPort;

    private String rpcProtection;

    /**
     * The list fields start out empty. The setters replace a list rather than copy it, so the
     * built configuration shares the list objects the caller passed in.
     */
    public static class Builder {
        private String host;

        private String realm;

        private List<String> kdc = new ArrayList<>();

        private List<String> haNamenodes = new ArrayList<>();

        private List<String> zookeeperQuorum = new ArrayList<>();

        private String principal;

        private String keyProvider;

        private String password;

        private String username;

        private Integer port;

        /**
         * A default applies only when its setter is never called. Passing null to a setter
         * replaces the default with null.
         */
        private String rootPath = "/tenants";

        private String adminServer;

        private Integer nnHttpPort = 50070;

        private Integer nnHttpsPort = 50470;

        private String rpcProtection;

        public Builder setHost(String host) {
            this.host = host;
            return this;
        }

        public Builder setRealm(String realm) {
            this.realm = realm;
            return this;
        }

        public Builder setKdc(List<String> kdc) {
            this.kdc = kdc;
            return this;
        }

        public Builder setHaNamenodes(List<String> haNamenodes) {
            this.haNamenodes = haNamenodes;
            return this;
        }

        public Builder setZookeeperQuorum(List<String> zookeeperQuorum) {
            this.zookeeperQuorum = zookeeperQuorum;
            return this;
        }

        public Builder setPrincipal(String principal) {
            this.principal = principal;
            return this;
        }

        public Builder setKeyProvider(String keyProvider) {
            this.keyProvider = keyProvider;
            return this;
        }

        public Builder setPassword(String password) {
            this.password = password;
            return this;
        }

        public Builder setUsername(String username) {
            this.username = username;
            return this;
        }

        public Builder setPort(Integer port) {
            this.port = port;
            return this;
        }

        public Builder setRootPath(String rootPath) {
            this.rootPath = rootPath;
            return this;
        }

        public Builder setAdminServer(String adminServer) {
            this.adminServer = adminServer;
            return this;
        }

        public Builder setNnHttpPort(Integer nnHttpPort) {
            this.nnHttpPort = nnHttpPort;
            return this;
        }

        public Builder setNnHttpsPort(Integer nnHttpsPort) {
            this.nnHttpsPort = nnHttpsPort;
            return this;
        }

        public Builder setRpcProtection(String rpcProtection) {
            this.rpcProtection = rpcProtection;
            return this;
        }

        /**
         * Each call creates a new configuration, but all instances built from one builder share
         * its list objects.
         */
        public KerberosConfiguration build() {
            return new KerberosConfiguration(host, realm, kdc, adminServer, haNamenodes, zookeeperQuorum,
                    principal, keyProvider, port, rootPath, password, username, nnHttpPort, nnHttpsPort, rpcProtection);
        }
    }

    private KerberosConfiguration(String host, String realm, List<String> kdc, String adminServer,
                                  List<String> haNamenodes, List<String> zookeeperQuorum,
                                  String principal, String keyProvider, Integer port,
                                  String rootPath, String password, String username,
                                  Integer nnHttpPort, Integer nnHttpsPort, String rpcProtection) {
        this.host = host;
        this.realm = realm;
        this.kdc = kdc;
        this.adminServer = adminServer;
        this.haNamenodes = haNamenodes;
        this.zookeeperQuorum = zookeeperQuorum;
        this.principal = principal;
        this.keyProvider = keyProvider;
        this.port = port;
        this.rootPath = rootPath;
        this.password = password;
        this.username = username;
        this.nnHttpPort = nnHttpPort;
        this.nnHttpsPort = nnHttpsPort;
        this.rpcProtection = rpcProtection;
    }

    /**
     * Unlike Builder, this leaves every field null, including the lists, rootPath, nnHttpPort and
     * nnHttpsPort.
     */
    public KerberosConfiguration() {
    }

    public String getHost() {
        return host;
    }

    public String getRealm() {
        return realm;
    }

    public List<String> getKdc() {
        return kdc;
    }

    public String getPrincipal() {
        return principal;
    }

    public String getKeyProvider() {
        return keyProvider;
    }

    public String getPassword() {
        return password;
    }

    public String getUsername() {
        return username;
    }

    public List<String> getHaNamenodes() {
        return haNamenodes;
    }

    public List<String> getZookeeperQuorum() {
        return zookeeperQuorum;
    }

    /**
     * These are the only setters on a built object; every other setting stays as constructed.
     */
    public void setPassword(String password) {
        this.password = password;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public Integer getPort() {
        return port;
    }

    public String getRootPath() {
        return rootPath;
    }

    public String getUrl() {
        if (this.host == null || this.host.isEmpty()) {
            return "file:///";
        }

        // Because of short-circuiting, haNamenodes is read only when port is set and not -1, and
        // at that point it must not be null. Builder starts it as an empty list.
        if (this.port == null || this.port == -1 || !haNamenodes.isEmpty()) {
            return "hdfs://" + this.host;
        }

        return "hdfs://" + this.host + ":" + this.port;
    }

    public String getAdminServer() {
        return adminServer;
    }

    public Integer getNnHttpPort() {
        return nnHttpPort;
    }

    public Integer getNnHttpsPort() {
        return nnHttpsPort;
    }

    public String getRpcProtection() {
        return rpcProtection;
    }
}
