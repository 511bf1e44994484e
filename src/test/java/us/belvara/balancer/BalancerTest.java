/*
 * Drives Balancer with made-up load functions and checks what 1000 draws of next() return after
 * refresh(). Only members with a positive load are picked, the heavier one more often, the
 * reserved list is used when no member has load, and every member of a large list is reached.
 */
package us.belvara.balancer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;

public class BalancerTest {
    private static Map<String, Integer> draw(Balancer balancer) {
        Map<String, Integer> counts = new HashMap<>();
        for (int i = 0; i < 1000; i++) {
            counts.merge(balancer.next(), 1, Integer::sum);
        }
        return counts;
    }

    @Test
    public void picksOnlyLoadedMembersAndTheHigherLoadMoreOften() {
        Map<String, Double> loads = new HashMap<>(ImmutableMap.of("a", 0D, "b", 1D, "c", 3D));
        List<String> all = Arrays.asList("a", "b", "c", "d");
        // a has load 0 and d has none, since get returns null, so only b and c may be picked, c
        // with three times the load of b.
        Map<String, Integer> counts = draw(new Balancer(all, Arrays.asList("a"), loads::get, 1).refresh());
        assertEquals(ImmutableSet.of("b", "c"), counts.keySet());
        assertTrue(counts.toString(), counts.get("c") > counts.get("b"));
    }

    @Test
    public void picksReservedMemberWhenNoneHasLoad() {
        // Every member reports 0, so each draw falls back to the reserved r.
        Balancer balancer = new Balancer(Arrays.asList("a", "b"), Arrays.asList("r"), name -> 0D, 1).refresh();
        assertEquals(ImmutableSet.of("r"), draw(balancer).keySet());
    }

    @Test
    public void asksTheMembersOfALastPartialBatch() {
        Map<String, Double> loads = ImmutableMap.of("b", 2D, "c", 2D);
        Set<String> asked = ConcurrentHashMap.newKeySet();
        // With 0.5 as the last argument, c must still be asked for its load and picked.
        Balancer balancer = new Balancer(Arrays.asList("a", "b", "c"), Arrays.asList("a"), name -> {
            asked.add(name);
            return loads.get(name);
        }, 0.5).refresh();
        assertTrue(asked.toString(), asked.contains("c"));
        assertEquals(ImmutableSet.of("b", "c"), draw(balancer).keySet());
    }

    @Test
    public void keepsEveryLoadOfABatchAskedInParallel() {
        List<String> all = new ArrayList<>();
        for (int i = 0; i < 200; i++) {
            all.add("m" + i);
        }
        // This is repeated fifty times because a lost load would show up on only some refreshes.
        for (int refresh = 0; refresh < 50; refresh++) {
            Balancer balancer = new Balancer(all, Arrays.asList("r"), name -> 1D, 1).refresh();
            Set<String> picked = new HashSet<>();
            // All 200 members have load 1, so drawing until each one is seen, at most 5000 times,
            // fails if any one was dropped.
            for (int i = 0; i < 5000 && picked.size() < all.size(); i++) {
                picked.add(balancer.next());
            }
            assertEquals(all.size(), picked.size());
        }
    }
}
