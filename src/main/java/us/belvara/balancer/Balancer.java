package us.belvara.balancer;

import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.collect.ImmutableSortedMap;
import com.google.common.collect.Ordering;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.RandomUtils;

import us.belvara.log.Log;

/**
 * Server balance helper.
 * Try to pick the fastest and most available server.
 */
public class Balancer {
    private final List<String> allMembers;
    private final List<String> reservedMembers;
    private final Function<String, Double> provider;
    private final int targetActiveSize;
    private Map<String, Double> activeMembers = new HashMap<>();
    private double totalLoad = 0D;

    /**
     * Create new balancer.
     *
     * @param allMembers      Names of all members in network.
     * @param reservedMembers Members that usually available, just put one if you have no guest.
     * @param provider        Load provider, take a name and return its load. Members with null or non-positive load are skipped.
     * @param activeFactor    Percent of all members to has pick chance.
     */
    public Balancer(List<String> allMembers, List<String> reservedMembers, Function<String, Double> provider, double activeFactor) {
        this.allMembers = allMembers;
        this.reservedMembers = reservedMembers;
        this.provider = provider;
        // Example: 10 members with activeFactor 0.25 gives ceil(2.5) = 3.
        this.targetActiveSize = (int) Math.ceil(allMembers.size() * activeFactor);
    }

    /**
     * Refresh balancer load.
     *
     * @return this
     */
    public Balancer refresh() {
        // A concurrent map is needed because the parallel stream writes from several threads.
        Map<String, Double> active = new ConcurrentHashMap<>();
        List<String> checking = new ArrayList<>();
        // Members are probed in list order, in batches of at least two, until targetActiveSize
        // members report a positive load. The last member always flushes the pending batch. A
        // batch can overshoot the target. Example: target 3, batch of 3, 2 respond; the next batch
        // is max(1, 2) = 2.
        for (String member : allMembers) {
            if (active.size() >= targetActiveSize) {
                continue;
            }
            int remaining = targetActiveSize - active.size();
            if (remaining < 2) {
                remaining = 2;
            }
            checking.add(member);
            if (checking.size() < remaining && !member.equals(allMembers.get(allMembers.size() - 1))) {
                continue;
            }
            checking.parallelStream().forEach((m) -> {
                Double load = provider.apply(m);
                if (load != null && load > 0) {
                    active.put(m, load);
                }
            });
            checking.clear();
        }

        // Highest load first; ties broken by name so equal loads are not treated as duplicate keys
        Ordering<String> ordering = Ordering.natural().reverse().nullsLast().onResultOf(Functions.forMap(active, null))
                .compound(Ordering.natural());

        // Sorted highest load first, so next() scans heavier members first.
        activeMembers = ImmutableSortedMap.copyOf(active, ordering);
        Optional<Double> total = activeMembers.values().stream().reduce((a, b) -> a + b);
        totalLoad = total.isPresent() ? total.get() : 0D;
        Log.i(this, ".refresh(all=%s,reserved=%s,activeSize=%s):total=%s, %s",
                allMembers, reservedMembers, targetActiveSize, totalLoad, activeMembers);
        return this;
    }

    /**
     * Try pick the next member with high performance or just a reserved member.
     *
     * @return name of server.
     */
    public String next() {
        if (totalLoad == 0D || activeMembers.isEmpty()) {
            // Fallback when nothing is active. reservedMembers must not be empty, or get(0)
            // throws.
            return reservedMembers.get(RandomUtils.nextInt(0, reservedMembers.size()));
        }
        // Weighted pick. With loads A=3 and B=1, total is 4: a draw in [0,3) picks A and [3,4)
        // picks B.
        double random = RandomUtils.nextDouble(0, totalLoad);
        double currentChance = 0;

        for (String name : activeMembers.keySet()) {
            currentChance += activeMembers.get(name);
            if (random < currentChance) {
                return name;
            }
        }
        // Reached only if rounding leaves the draw at or above the running sum.
        return reservedMembers.get(RandomUtils.nextInt(0, reservedMembers.size()));
    }
}
