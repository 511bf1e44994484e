/*
 * Checks that Configuration, pointed at TestServer, lets the local file win over the remote one
 * for a shared key, falls back to remote-only keys and throws IllegalArgumentException for an
 * unknown key.
 */
package us.belvara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.BeforeClass;
import org.junit.Test;

public class ConfigurationTest {
    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
    }

    @Test
    public void readsLocalBuildAndRemoteProperties() {
        Configuration configuration = Configuration.configuration();
        assertEquals("local", configuration.getProperty("shared"));
        assertEquals("remote", configuration.getPropertySafe("remote.only"));
        assertThrows(IllegalArgumentException.class, () -> configuration.getPropertySafe("missing"));
        // The remote file sets environment=prod.
        assertEquals(Environment.Production, configuration.getEnvironment());
        assertEquals("1.0-SNAPSHOT", configuration.getBuild());
    }
}
