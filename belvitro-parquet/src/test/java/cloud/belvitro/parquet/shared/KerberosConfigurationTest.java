/*
 * Checks how KerberosConfiguration.getUrl builds its file-system URL from the host, the port and
 * the list of HA name nodes.
 */
package cloud.belvitro.parquet.shared;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class KerberosConfigurationTest {

    @Test
    void urlIsLocalWithoutHostAndNamesThePortOnlyForASingleNameNode() {
        // With no host set, the URL points at the local file system.
        assertEquals("file:///", new KerberosConfiguration.Builder().build().getUrl());
        assertEquals("hdfs://nn:8020", new KerberosConfiguration.Builder().setHost("nn").setPort(8020).build().getUrl());
        assertEquals("hdfs://nn", new KerberosConfiguration.Builder().setHost("nn").build().getUrl());
        assertEquals("hdfs://svc", new KerberosConfiguration.Builder().setHost("svc").setPort(8020)
                .setHaNamenodes(List.of("a", "b")).build().getUrl());
    }
}
