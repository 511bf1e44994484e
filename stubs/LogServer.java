/*
 * Stand-in for the makers' log server, which GaeLogSubmitter posts to at core.log.url and which can't be had here.
 * Run: java stubs/LogServer.java <port>. It listens on 127.0.0.1; a POST without the LeoAlphaRomeo header gets 401,
 * one with it gets 200, and each log entry of the JSON body is printed: its level, then its message.
 */

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LogServer {
    private static final Pattern ENTRY = Pattern.compile("\\{\"levelName\":\"((?:[^\"\\\\]|\\\\.)*)\",\"message\":\"((?:[^\"\\\\]|\\\\.)*)\"}");
    private static final Pattern ESCAPE = Pattern.compile("\\\\(u[0-9a-fA-F]{4}|.)");

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            boolean allowed = "POST".equals(exchange.getRequestMethod()) && exchange.getRequestHeaders().containsKey("LeoAlphaRomeo");
            if (allowed) {
                Matcher entry = ENTRY.matcher(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                while (entry.find()) {
                    System.out.println(unescape(entry.group(1)) + " " + unescape(entry.group(2)));
                }
                System.out.flush();
            }
            exchange.sendResponseHeaders(allowed ? 200 : 401, -1);
            exchange.close();
        });
        server.start();
        System.out.println("log server stand-in on " + server.getAddress());
    }

    private static String unescape(String json) {
        return ESCAPE.matcher(json).replaceAll(m -> {
            String code = m.group(1);
            char c = code.length() == 5 ? (char) Integer.parseInt(code.substring(1), 16)
                    : code.charAt(0) == 'n' ? '\n' : code.charAt(0) == 't' ? '\t' : code.charAt(0);
            return Matcher.quoteReplacement(String.valueOf(c));
        });
    }
}
