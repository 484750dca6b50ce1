/*
 * Starts an embedded Apache Kerby KDC once for the class, registers one user with a password, and
 * builds SecureHdfsContextImpl from a KerberosConfiguration that points at that KDC. One test
 * checks that an action passed to execute runs as the logged-in Kerberos user. The other checks
 * that a wrong password makes the constructor itself throw.
 */
package cloud.belvitro.parquet.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cloud.belvitro.parquet.shared.KerberosConfiguration;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.util.List;

import org.apache.hadoop.security.UserGroupInformation;
import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SecureHdfsContextImplTest {

    private static final String REALM = "BELVITRO.TEST";

    @TempDir
    static File workDir;

    private static SimpleKdcServer kdc;

    private static int port;

    @BeforeAll
    static void startKdc() throws Exception {
        // Binding port 0 makes the OS choose a free port; the socket is closed right away so the
        // KDC can listen on that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        kdc = new SimpleKdcServer();
        kdc.setWorkDir(workDir);
        kdc.setKdcRealm(REALM);
        kdc.setKdcHost("localhost");
        // With UDP off, the KDC listens only on this TCP port, so the configuration's KDC list
        // needs just one localhost:port entry.
        kdc.setAllowUdp(false);
        kdc.setKdcTcpPort(port);
        kdc.init();
        kdc.start();
        // The principal is created with the same password that configuration("secret") passes, so
        // only that value logs in.
        kdc.createPrincipal("alice", "secret");
    }

    @AfterAll
    static void stopKdc() throws Exception {
        kdc.stop();
    }

    /**
     * Every field except the password is fixed: the realm, the single KDC address, a service
     * principal for localhost and the user name alice.
     */
    private static KerberosConfiguration configuration(String password) {
        return new KerberosConfiguration.Builder()
                .setRealm(REALM)
                .setKdc(List.of("localhost:" + port))
                .setPrincipal("nn/localhost@" + REALM)
                .setUsername("alice")
                .setPassword(password)
                .build();
    }

    @Test
    void logsInWithNameAndPasswordAndRunsActionsAsThatUser() {
        SecureHdfsContextImpl context = new SecureHdfsContextImpl(configuration("secret"));
        // getCurrentUser is read inside the action, so it reports the identity that execute runs
        // under. Its checked IOException is wrapped because the supplier lambda cannot throw it.
        UserGroupInformation user = context.execute(() -> {
            try {
                return UserGroupInformation.getCurrentUser();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        // The realm-qualified name and the KERBEROS method show a real ticket login for alice.
        assertEquals("alice@" + REALM, user.getUserName());
        assertEquals(UserGroupInformation.AuthenticationMethod.KERBEROS, user.getAuthenticationMethod());
    }

    @Test
    void wrongPasswordFailsTheLogin() {
        // The failure comes from the constructor, so the login happens when the context is built
        // and surfaces as a RuntimeException with this exact message.
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> new SecureHdfsContextImpl(configuration("wrong")));
        assertEquals("Error creating UGI.", e.getMessage());
    }
}
