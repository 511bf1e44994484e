/*
 * Reads three configuration values, builds a load-weighted Balancer over the api servers and
 * tallies twenty picks, then logs two lines through a GaeLogSubmitter. The submitter is made
 * inside AutoClosable.begin so that it gathers the lines logged in that block. The executor is
 * shut down and awaited only after the block, so the queued post can finish before main exits.
 */
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import us.belvara.Configuration;
import us.belvara.Singleton;
import us.belvara.balancer.Balancer;
import us.belvara.balancer.BalancerHelper;
import us.belvara.common.AutoClosable;
import us.belvara.log.GaeLogSubmitter;
import us.belvara.log.Log;

/**
 * A caller's part of the library: reads its configuration, picks servers by load and ships its logs.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        Configuration configuration = Configuration.configuration();
        System.out.println("environment: " + configuration.getEnvironment());
        System.out.println("build: " + configuration.getBuild());
        System.out.println("welcome: " + configuration.getPropertySafe("welcome"));

        // As BalancerHelperTest shows, the names stop at the first missing number and come back
        // highest first.
        List<String> servers = BalancerHelper.loadServerNamesWithPrefix("api");
        System.out.println("servers: " + servers);
        // Its own load provider: api2 is down, api3 has three times the capacity of api1.
        Map<String, Double> loads = Map.of("api1", 1D, "api3", 3D);
        // Singleton keys the instance by Balancer.class, so this supplier runs only once, and
        // refresh() is chained before next() is used, as in every test.
        Balancer balancer = Singleton.singleton(Balancer.class, () -> new Balancer(servers, List.of("api1"), loads::get, 1).refresh());
        Map<String, Integer> picks = new TreeMap<>();
        for (int i = 0; i < 20; i++) {
            picks.merge(balancer.next(), 1, Integer::sum);
        }
        System.out.println("20 picks: " + picks);

        ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
        AutoClosable.begin(() -> {
            new GaeLogSubmitter(executor);
            Log.TAGS.get().add("example");
            Log.i("Example", ".main(picks=%s)", picks);
            Log.w("Example", ".main():%s", "api2 is down");
        });
        executor.shutdown();
        executor.awaitTermination(10, TimeUnit.SECONDS);
    }
}
