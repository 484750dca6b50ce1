/*
 * Logs in to Kerberos through JAAS with the configured user name and password, then runs Hadoop
 * actions as the resulting user. The constructor logs in once. execute wraps each action in doAs,
 * and getConfiguration returns the configuration that file systems are opened with.
 */
package cloud.belvitro.parquet.loader;

import cloud.belvitro.parquet.shared.KerberosConfiguration;

import java.io.IOException;
import java.security.PrivilegedExceptionAction;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.security.UserGroupInformation;

public class SecureHdfsContextImpl implements HdfsContext {

    private final UserGroupInformation userGroupInformation;
    private final Configuration configuration;

    public SecureHdfsContextImpl(KerberosConfiguration kerberosConfiguration) {
        this.configuration = HadoopConfigurationFactory.getConfiguration(kerberosConfiguration);
        // setConfiguration is static, so this configuration applies to UserGroupInformation across
        // the JVM; it is set before the subject becomes a UserGroupInformation.
        UserGroupInformation.setConfiguration(this.configuration);
        try {
            // The entry name selects the login module from the JAAS configuration. The handler
            // answers only name and password callbacks and leaves any others unanswered.
            LoginContext loginContext = new LoginContext("BelvitroHdfsService", callbacks -> {
                for (Callback c : callbacks) {
                    if (c instanceof NameCallback) ((NameCallback) c).setName(kerberosConfiguration.getUsername());
                    if (c instanceof PasswordCallback)
                        ((PasswordCallback) c).setPassword(kerberosConfiguration.getPassword().toCharArray());
                }
            });
            loginContext.login();
            this.userGroupInformation = UserGroupInformation.getUGIFromSubject(loginContext.getSubject());
        } catch (LoginException | IOException e) {
            throw new RuntimeException("Error creating UGI.", e);
        }
    }

    @Override
    public <T> T execute(Action<T> action) {
        try {
            return userGroupInformation.doAs(
                    (PrivilegedExceptionAction<T>) action::run
            );
        } catch (Exception e) {
            throw new RuntimeException("Error while executing privileged action", e);
        }
    }

    @Override
    public Configuration getConfiguration() {
        return configuration;
    }
}
