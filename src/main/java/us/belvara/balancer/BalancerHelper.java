/*
 * Builds server names prefix1, prefix2 and so on while "server.<prefix><n>.url" exists in the
 * merged configuration, then returns them highest number first.
 */
package us.belvara.balancer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import us.belvara.Configuration;

public class BalancerHelper {
    public static List<String> loadServerNamesWithPrefix(String prefix) {
        List<String> servers = new ArrayList<>();
        Properties properties = Configuration.configuration().getProperties();
        // Stops at the first gap: keys for web1, web2 and web4 yield web2, web1.
        for (int i = 1; properties.containsKey("server." + prefix + i + ".url"); i++) {
            servers.add(prefix + i);
        }
        Collections.reverse(servers);
        return servers;
    }
}
