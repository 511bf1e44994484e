/*
 * Checks that a GaeLogSubmitter made inside AutoClosable.begin gathers the Log lines of that
 * block. Once the executor drains, it posts them as one JSON array, with the LeoAlphaRomeo header,
 * to the core.log.url that TestServer sets. A second test checks that a LogSubmitter whose
 * submitLog throws reports that very exception to the java.util.logging logger named default.
 */
package us.belvara.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.BeforeClass;
import org.junit.Test;

import us.belvara.Configuration;
import us.belvara.TestServer;
import us.belvara.common.AutoClosable;

public class GaeLogSubmitterTest {
    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
        // loaded here, so that its own log lines do not go to the submitter under test
        Configuration.configuration();
    }

    @Test
    public void postsTaggedEntriesLoggedInsideTheWrapper() throws Exception {
        ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
        AutoClosable.begin(() -> {
            new GaeLogSubmitter(executor);
            // Tags are kept per thread and come out as a "[ user-42 ]" line before each message.
            Log.TAGS.get().add("user-42");
            // The message starts with the class name of this, followed by the formatted text.
            Log.i(this, ".inside(%s)", "first");
            Log.w(this, ".inside(%s)", "second");
        });
        // Clears this thread's tags so they do not leak into later tests.
        Log.TAGS.remove();
        // This is logged after the block ended, so it must not be in the post.
        Log.i(this, ".after()");
        executor.shutdown();
        assertTrue(executor.awaitTermination(10, TimeUnit.SECONDS));

        assertEquals(1, TestServer.POSTS.size());
        // A limit of 2 keeps any spaces inside the JSON body in the second part.
        String[] post = TestServer.POSTS.get(0).split(" ", 2);
        assertEquals("<log-auth-value>", post[0]);
        // The anonymous TypeToken subclass keeps the generic list type for Gson.
        List<Map<String, String>> entries = new Gson().fromJson(post[1], new TypeToken<List<Map<String, String>>>() {
        }.getType());
        assertEquals(2, entries.size());
        assertEquals("INFO", entries.get(0).get("levelName"));
        assertEquals("[ user-42 ]\nus.belvara.log.GaeLogSubmitterTest.inside(first)", entries.get(0).get("message"));
        assertEquals("WARNING", entries.get(1).get("levelName"));
        assertEquals("[ user-42 ]\nus.belvara.log.GaeLogSubmitterTest.inside(second)", entries.get(1).get("message"));
    }

    @Test
    public void logsAFailedSubmission() throws Exception {
        List<LogRecord> records = new CopyOnWriteArrayList<>();
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                records.add(record);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        Logger logger = Logger.getLogger("default");
        logger.addHandler(handler);
        ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
        // A fresh exception, so the check at the end can match it by identity.
        Exception failure = new Exception();
        AutoClosable.begin(() -> {
            new LogSubmitter(executor) {
                @Override
                protected void submitLog(List<LogEntry> entries) throws Exception {
                    throw failure;
                }
            };
            // One entry gives submitLog something to submit.
            Log.i(this, ".inside()");
        });
        executor.shutdown();
        assertTrue(executor.awaitTermination(10, TimeUnit.SECONDS));
        logger.removeHandler(handler);
        assertTrue(records.stream().anyMatch(record -> record.getThrown() == failure));
    }
}
