/*
 * Singleton keeps one instance per class, and a separate one for each extra name.
 */
package us.belvara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class SingletonTest {
    @Test
    public void keepsOneInstancePerClassAndName() {
        AtomicInteger calls = new AtomicInteger();
        StringBuilder first = Singleton.singleton(StringBuilder.class, () -> new StringBuilder("" + calls.incrementAndGet()));
        // The second supplier is never called, so the counter stays at 1.
        assertSame(first, Singleton.singleton(StringBuilder.class, () -> new StringBuilder("" + calls.incrementAndGet())));
        assertEquals(1, calls.get());
        // The name "other" gives a new slot even for the same class.
        assertNotSame(first, Singleton.singleton("other", StringBuilder.class, StringBuilder::new));
    }
}
