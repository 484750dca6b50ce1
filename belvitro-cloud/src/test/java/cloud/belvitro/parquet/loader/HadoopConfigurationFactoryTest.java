/*
 * Tests for HadoopConfigurationFactory.getConfiguration, which builds a Kerberos Hadoop
 * Configuration from a KerberosConfiguration and also writes a krb5.conf file at the path named by
 * the java.security.krb5.conf system property. The tests check that file and the configuration
 * keys for the basic settings, the optional ones and high-availability name nodes.
 */
package cloud.belvitro.parquet.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cloud.belvitro.parquet.shared.KerberosConfiguration;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.junit.jupiter.api.Test;

class HadoopConfigurationFactoryTest {

    /**
     * Base settings shared by the tests: a realm, two KDCs (one with an explicit port) and a
     * principal; each test adds its own options.
     */
    private static KerberosConfiguration.Builder builder() {
        return new KerberosConfiguration.Builder()
                .setRealm("EXAMPLE.COM")
                .setKdc(List.of("kdc1:88", "kdc2"))
                .setPrincipal("nn/_HOST@EXAMPLE.COM");
    }

    private static String krb5Conf() throws Exception {
        // Reads whatever krb5.conf the system property currently names, so it is called right
        // after the getConfiguration call it checks.
        return Files.readString(Paths.get(System.getProperty("java.security.krb5.conf")));
    }

    @Test
    void writesKrb5ConfAndSetsOptionalSettingsOnlyWhenGiven() throws Exception {
        Configuration plain = HadoopConfigurationFactory.getConfiguration(builder().build());
        String krb5 = krb5Conf();
        assertTrue(krb5.contains("default_realm = EXAMPLE.COM"), krb5);
        assertTrue(krb5.contains("EXAMPLE.COM = {"), krb5);
        assertTrue(krb5.contains("kdc = kdc1:88") && krb5.contains("kdc = kdc2"), krb5);
        // admin_server appears only when set. RPC protection falls back to the value of a plain
        // Configuration, and the key provider and name service keys stay unset.
        assertFalse(krb5.contains("admin_server"), krb5);
        assertEquals("kerberos", plain.get("hadoop.security.authentication"));
        assertEquals("nn/_HOST@EXAMPLE.COM", plain.get("dfs.namenode.kerberos.principal"));
        assertEquals(new Configuration().get("hadoop.rpc.protection"), plain.get("hadoop.rpc.protection"));
        assertNull(plain.get("dfs.encryption.key.provider.uri"));
        assertNull(plain.get("dfs.nameservices"));

        Configuration full = HadoopConfigurationFactory.getConfiguration(builder().setAdminServer("admin1")
                .setRpcProtection("privacy").setKeyProvider("kms://http@kms:9600/kms").build());
        assertTrue(krb5Conf().contains("admin_server = admin1"));
        assertEquals("privacy", full.get("hadoop.rpc.protection"));
        assertEquals("kms://http@kms:9600/kms", full.get("dfs.encryption.key.provider.uri"));
    }

    @Test
    void haNameNodesWithoutZooKeeperUseTheConfiguredPort() {
        // Without a ZooKeeper quorum, name nodes are numbered from nn0 and use the configured port
        // 8020 for RPC, with 50070 for HTTP. The host becomes both the default file system and the
        // name service.
        Configuration conf = HadoopConfigurationFactory.getConfiguration(builder().setHost("svc").setPort(8020)
                .setHaNamenodes(List.of("a", "b")).build());
        assertEquals("hdfs://svc", conf.get("fs.defaultFS"));
        assertEquals("svc", conf.get("dfs.nameservices"));
        assertEquals("nn0,nn1", conf.get("dfs.ha.namenodes.svc"));
        assertEquals("a:8020", conf.get("dfs.namenode.rpc-address.svc.nn0"));
        assertEquals("b:8020", conf.get("dfs.namenode.rpc-address.svc.nn1"));
        assertEquals("b:50070", conf.get("dfs.namenode.http-address.svc.nn1"));
        assertNull(conf.get("ha.zookeeper.quorum"));
    }

    @Test
    void haNameNodesWithZooKeeperQuorum() {
        // With a quorum, each ZooKeeper host gets port 2181 and name nodes are numbered from nn1.
        // Their RPC address uses 8020 rather than the configured 9000, and shared edits go to a
        // qjournal whose value ends with the name service.
        Configuration conf = HadoopConfigurationFactory.getConfiguration(builder().setHost("svc").setPort(9000)
                .setHaNamenodes(List.of("a", "b")).setZookeeperQuorum(List.of("z1", "z2")).build());
        assertEquals("z1:2181,z2:2181", conf.get("ha.zookeeper.quorum"));
        assertEquals("nn1,nn2", conf.get("dfs.ha.namenodes.svc"));
        assertEquals("b:8020", conf.get("dfs.namenode.rpc-address.svc.nn2"));
        String edits = conf.get("dfs.namenode.shared.edits.dir");
        assertTrue(edits.startsWith("qjournal:") && edits.contains("a:8485") && edits.endsWith("/svc"), edits);
        assertEquals("svc", conf.get("dfs.nameservices"));
    }
}
