/*
 * With test1, test2 and test4 configured, the names for prefix test stop at the gap before test4
 * and come back highest first.
 */
package us.belvara.balancer;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import us.belvara.TestServer;

public class BalancerHelperTest {
    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
    }

    @Test
    public void namesConsecutiveServersInReverseOrder() {
        assertEquals(Arrays.asList("test2", "test1"), BalancerHelper.loadServerNamesWithPrefix("test"));
    }
}
