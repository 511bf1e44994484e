/*
 * Starts a loopback HTTP server on a free port that serves a properties text behind Basic
 * authentication and records posts to /log. It then writes a local properties file into a
 * temporary home and sets the system properties that lead Configuration to both. Several test
 * classes call start in one JVM, and the synchronized started guard lets only the first call do
 * the work.
 */
package us.belvara;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.io.IOUtils;

/**
 * Serves the remote properties file behind Basic authentication, as the WebDAV server does for Configuration,
 * records what is posted to /log, and points Configuration at it and at a local file before it is first touched.
 */
public class TestServer {
    /**
     * Each post to /log: the LeoAlphaRomeo header, a space, then the body.
     */
    public static final List<String> POSTS = new CopyOnWriteArrayList<>();
    private static boolean started;

    public static synchronized void start() throws IOException {
        if (started) {
            return;
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        // There is no test3 among these servers, so BalancerHelperTest expects the names to stop
        // after test2.
        String remote = "environment=prod\nshared=remote\nremote.only=remote\ncore.log.url=" + url + "/log\n"
                + "server.test1.url=a\nserver.test2.url=b\nserver.test4.url=d\n";
        server.createContext("/remote config.properties", e -> answer(e, remote)).setAuthenticator(new BasicAuthenticator("dav") {
            @Override
            public boolean checkCredentials(String username, String password) {
                // These must match the CONFIG_DAV_ values set below.
                return "user".equals(username) && "secret".equals(password);
            }
        });
        server.createContext("/log", e -> {
            // getFirst gives null when the header is absent, and that null is recorded as the text
            // null.
            POSTS.add(e.getRequestHeaders().getFirst("LeoAlphaRomeo") + " " + IOUtils.toString(e.getRequestBody(), StandardCharsets.UTF_8));
            answer(e, "");
        });
        server.start();

        Path home = Files.createTempDirectory("home");
        Files.createDirectories(home.resolve(".cuatoi"));
        Files.write(home.resolve(".cuatoi/local.properties"), "shared=local\n".getBytes(StandardCharsets.UTF_8));
        // Configuration is expected to find .cuatoi/local.properties under this home, so this must
        // be set before Configuration is first loaded.
        System.setProperty("user.home", home.toString());
        System.setProperty("CONFIG_DAV_URL", url + "/remote%20config.properties");
        System.setProperty("CONFIG_DAV_USERNAME", "user");
        System.setProperty("CONFIG_DAV_PASSWORD", "secret");
        started = true;
    }

    private static void answer(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // A length of -1 tells HttpServer that no body follows, as for the empty /log reply.
        exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
