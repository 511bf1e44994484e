/*
 * Keeps one shared instance per class and name in a process-wide Guava cache, creating it through
 * the supplied Callable only on the first request for that key.
 */
package us.belvara;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

public class Singleton {
    private static final Cache<String, Object> SINGLETONS = CacheBuilder.newBuilder().build();

    public static <T> T singleton(Class<T> tClass, Callable<T> provider) {
        return singleton("default", tClass, provider);
    }

    public static <T> T singleton(String name, Class<T> tClass, Callable<T> provider) {
        try {
            // The key is the class name, "_" and the name; checked exceptions from the provider
            // arrive as ExecutionException and are rethrown unchecked.
            return (T) SINGLETONS.get(tClass.getName() + "_" + name, provider);
        } catch (ExecutionException e) {
            throw new RuntimeException(e);
        }
    }
}
