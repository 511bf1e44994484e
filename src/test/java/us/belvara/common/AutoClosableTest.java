/*
 * Checks that an AutoClosable subclass, when built, joins the innermost running AutoClosable.begin
 * and is closed when that block ends. begin returns a Callable's result and refuses construction
 * outside any block. It closes every member even if one close throws, then rethrows that throw as
 * the cause of a RuntimeException.
 */
package us.belvara.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class AutoClosableTest {
    /**
     * JUnit makes a new test instance for each test, so each test starts with an empty list.
     */
    private final List<String> closed = new ArrayList<>();

    private class Resource extends AutoClosable {
        private final String name;
        private final Exception failure;

        Resource(String name, Exception failure) {
            this.name = name;
            this.failure = failure;
        }

        @Override
        public void close() throws Exception {
            closed.add(name);
            if (failure != null) {
                throw failure;
            }
        }
    }

    @Test
    public void closesWhatWasCreatedInsideWhenTheWrapperEnds() throws Exception {
        assertEquals("result", AutoClosable.begin(() -> {
            new Resource("callable", null);
            // The resource stays open while the block runs.
            assertEquals(0, closed.size());
            return "result";
        }));
        AutoClosable.begin(() -> {
            new Resource("runnable", null);
        });
        assertEquals(Arrays.asList("callable", "runnable"), closed);
    }

    @Test
    public void refusesToCreateOutsideAWrapper() {
        assertThrows(IllegalStateException.class, () -> new Resource("outside", null));
    }

    @Test
    public void rethrowsAFailedCloseAfterClosingTheOthers() {
        Exception failure = new Exception("close failed");
        RuntimeException thrown = assertThrows(RuntimeException.class, () -> AutoClosable.begin(() -> {
            new Resource("failing", failure);
            new Resource("other", null);
        }));
        assertSame(failure, thrown.getCause());
        // Both resources were closed although one of them threw.
        assertEquals(2, closed.size());

        // An exception with no message must come back as the cause too.
        Exception withoutMessage = new Exception();
        thrown = assertThrows(RuntimeException.class, () -> AutoClosable.begin(() -> {
            new Resource("no message", withoutMessage);
        }));
        assertSame(withoutMessage, thrown.getCause());
    }

    @Test
    public void closesAnOuterWrapperAfterAnInnerOne() throws Exception {
        AutoClosable.begin(() -> {
            new Resource("outer", null);
            AutoClosable.begin(() -> {
                new Resource("inner", null);
            });
            // Only the inner block's resource is closed when that block ends, and outer stays
            // open.
            assertEquals(Arrays.asList("inner"), closed);
            // Made after the inner block returned, so it joins the outer block again.
            new Resource("outer again", null);
            return null;
        });
        assertEquals(3, closed.size());
        assertEquals("inner", closed.get(0));
    }
}
