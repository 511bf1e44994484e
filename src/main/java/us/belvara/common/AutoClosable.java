package us.belvara.common;

import java.io.Closeable;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import us.belvara.log.Log;

/**
 * Try to act like java 8 try with resources with a modern context.
 * Every object constructed inside the wrapper is registered and closed when the wrapper ends.
 */
public abstract class AutoClosable {
    /**
     * Per-thread set of instances created inside the current begin call.
     */
    private static final ThreadLocal<Set<AutoClosable>> CLOSEABLES = new ThreadLocal<>();

    /**
     * Constructing outside begin throws. Each subclass instance registers itself here.
     */
    protected AutoClosable() {
        if (CLOSEABLES.get() == null) {
            throw new IllegalStateException("Can only run inside wrapper.");
        }
        CLOSEABLES.get().add(this);
    }

    /**
     * when every child context is closed then this will be closed
     *
     * @throws Exception if need
     */
    public abstract void close() throws Exception;

    /**
     * Begin the wrapper, this should be last line to add at frontend method
     *
     * @param callable callable to call
     * @param <T>      return type from callable
     * @return return result from callable
     * @throws Exception callable exception, if any
     */
    public static <T> T begin(Callable<T> callable) throws Exception {
        // The outer set is saved so nested begin calls restore it. An inner scope closes only its
        // own objects.
        Set<AutoClosable> outer = CLOSEABLES.get();
        CLOSEABLES.set(new HashSet<>());
        // closeAll runs after the callable returns or throws, before the outer set is restored. If
        // both throw, the close exception is added as suppressed.
        try (Closeable c = AutoClosable::closeAll) {
            return callable.call();
        } finally {
            CLOSEABLES.set(outer);
        }
    }

    /**
     *  Begin the wrapper, this should be last line to add at frontend method
     * @param runnable runnable to run
     * @throws Exception runnable exception, if any
     */
    public static void begin(Runnable runnable) throws Exception {
        begin(() -> {
            runnable.run();
            return null;
        });
    }

    private static void closeAll() {
        HashSet<Exception> exceptions = new HashSet<>();
        // Every object is closed even if one fails, in no fixed order. All failures are logged,
        // and only one is rethrown.
        for (AutoClosable closable : CLOSEABLES.get()) {
            try {
                closable.close();
            } catch (Exception e) {
                exceptions.add(e);
            }
        }
        CLOSEABLES.remove();
        if (exceptions.size() > 0) {
            exceptions.forEach(e -> Log.e(AutoClosable.class.getSimpleName(), e, "%s", e.getMessage()));
            throw new RuntimeException(exceptions.iterator().next());
        }
    }
}
