/*
 * Sends buffered log entries as one JSON array in an HTTP POST to the URL configured under
 * core.log.url, with a fixed authentication header. The URL is read once at construction, where a
 * blank or missing key throws IllegalArgumentException. The response body is read fully and
 * discarded, and any error surfaces to LogSubmitter, which then keeps the entries.
 */
package us.belvara.log;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

import org.apache.commons.io.IOUtils;

import us.belvara.Configuration;

public class GaeLogSubmitter extends LogSubmitter {
    private static final String LOG_AUTHENTICATION_HEADER = "LeoAlphaRomeo";
    private static final String LOG_AUTHENTICATION_VALUE = "<log-auth-value>";
    private final String url;

    public GaeLogSubmitter(ScheduledExecutorService executor) {
        super(executor);
        this.url = Configuration.configuration().getPropertySafe("core.log.url");
    }

    @Override
    protected void submitLog(List<LogEntry> logEntries) throws Exception {
        String logs = new Gson().toJson(logEntries);
        HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
        urlConnection.setRequestMethod("POST");
        urlConnection.setRequestProperty(LOG_AUTHENTICATION_HEADER, LOG_AUTHENTICATION_VALUE);
        urlConnection.setDoInput(true);
        urlConnection.setDoOutput(true);

        try (OutputStream os = urlConnection.getOutputStream()) {
            IOUtils.write(logs, os, "UTF-8");
        }
        // getInputStream throws IOException for an HTTP error status, so a rejected upload
        // propagates instead of counting as sent.
        try (InputStream is = urlConnection.getInputStream()) {
            IOUtils.copy(is, new OutputStream() {
                @Override
                public void write(int b) throws IOException {
                }
            });
        }
    }
}
