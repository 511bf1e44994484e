/*
 * Buffers log lines that Log hands it on the creating thread, and when the AutoClosable wrapper
 * closes it, unregisters and schedules a one-off upload a second later on the given executor.
 * Subclasses implement only the upload. It must be constructed inside AutoClosable.begin.
 */
package us.belvara.log;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import us.belvara.common.AutoClosable;

/**
 * Basic implement of AutoClosable to submit log to server when application in event loop.
 */
public abstract class LogSubmitter extends AutoClosable {
    /**
     * Executor that runs the delayed submission after close.
     */
    private final ScheduledExecutorService executor;
    private final List<LogEntry> logEntries = Lists.newArrayList();

    public LogSubmitter(ScheduledExecutorService executor) {
        super();
        this.executor = executor;
        // Registration is per thread, so log calls from other threads never reach this buffer.
        Log.SUBMITTERS.get().add(this);
    }

    public void log(String levelName, String message) {
        logEntries.add(new LogEntry(levelName, message));
    }

    @Override
    public void close() throws Exception {
        Log.SUBMITTERS.get().remove(this);
        // close returns at once; the upload runs later on the executor thread.
        executor.schedule(newSubmitter(), 1, TimeUnit.SECONDS);
    }

    private Runnable newSubmitter() {
        return () -> {
            int logEntrySize = logEntries.size();
            if (logEntrySize > 0) {
                try {
                    long start = System.currentTimeMillis();
                    // Entries are cleared only after a successful upload; on failure the error is
                    // logged and they stay in the buffer.
                    submitLog(logEntries);
                    logEntries.clear();
                    // Runs on the executor thread, so this line reaches only submitters registered
                    // there.
                    Log.i(this, ".submit(c=%s,s=%s):%sms", getClass().getSimpleName(), logEntrySize, System.currentTimeMillis() - start);
                } catch (Exception e) {
                    Log.e(this, e, "%s", e.getMessage());
                }
            }
        };
    }

    protected abstract void submitLog(List<LogEntry> entries) throws Exception;
}
