/*
 * Formats a message as the context name followed by the formatted text, prefixed by the current
 * thread's tags, and writes it to the java.util.logging logger "default". The same text is also
 * handed to every LogSubmitter registered for the current thread. Tags and submitters are
 * thread-local, so only code on the same thread affects or receives them.
 */
package us.belvara.log;

import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Logger to capture nearly all information across client.
 * Can store log information and tag.
 */
public class Log {
    /**
     * withInitial means get never returns null; each thread starts with an empty set.
     */
    public static final ThreadLocal<Set<String>> TAGS = ThreadLocal.withInitial(HashSet::new);
    public static final ThreadLocal<Set<LogSubmitter>> SUBMITTERS = ThreadLocal.withInitial(HashSet::new);

    public static void i(Object context, String message, Object... parameters) {
        log(context, Level.INFO, null, message, parameters);
    }

    private static void log(Object context, Level level, Throwable throwable, String message, Object[] parameters) {
        // context must not be null; a non-String object contributes its class name, which is why
        // messages start with "." to read like Class.method.
        String contextInfo = context instanceof String ? (String) context : context.getClass().getName();

        StringBuilder messageBuilder = new StringBuilder();
        if (TAGS.get().size() > 0) {
            messageBuilder.append("[ ").append(StringUtils.join(TAGS.get(), " ")).append(" ]\n");
        }
        // message is a String.format pattern; e.g. context "Foo", message ".x(%s)" and parameter 3
        // give "Foo.x(3)".
        messageBuilder.append(contextInfo).append(String.format(message, parameters));

        Logger.getLogger("default").log(level, messageBuilder.toString(), throwable);

        // Submitters get the exception, root cause and stack trace appended as text, while the
        // local logger receives the throwable separately.
        if (SUBMITTERS.get() != null && SUBMITTERS.get().size() > 0) {
            if (throwable != null) {
                messageBuilder.append("\nException=").append(throwable);
                messageBuilder.append("\nRootCause=").append(ExceptionUtils.getRootCause(throwable));
                messageBuilder.append("\nStackTrance=").append(ExceptionUtils.getStackTrace(throwable));
            }
            SUBMITTERS.get().forEach(s -> s.log(level.getName(), messageBuilder.toString()));
        }
    }

    public static void w(Object context, String message, Object... parameters) {
        w(context, null, message, parameters);
    }

    public static void w(Object context, Throwable throwable, String message, Object... parameters) {
        log(context, Level.WARNING, throwable, message, parameters);
    }

    public static void e(Object context, Throwable throwable, String message, Object... parameters) {
        log(context, Level.SEVERE, throwable, message, parameters);
    }

    public static void d(Object context, String message, Object... parameters) {
        log(context, Level.FINE, null, message, parameters);
    }
}
