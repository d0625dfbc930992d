/*
 * Stand-in for the ad server (an outside service that can't be had here), serving the protocol that
 * DLRequestHelper and DLReportHelper speak. From the repository's top folder:
 *     java stubs/adserver/StubAdServer.java [port]      (port 8765 unless given; loopback only)
 * GET /ads?pid=N    the ads in stubs/adserver/ads/N.json, "{server}" replaced by this server's
 *                   address; an empty list for a pid with no file
 * GET /img/NAME     stubs/adserver/img/NAME as image/png
 * POST /report      prints the event and answers 200
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubAdServer {
    private static final Path DIR = Paths.get("stubs", "adserver");
    private static final String EMPTY = "{\"license\":\"\",\"logId\":\"\",\"sType\":\"\",\"list\":[]}";

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        String self = "http://localhost:" + port;
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);

        server.createContext("/ads", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            Matcher pid = Pattern.compile("(?:^|&)pid=(\\d+)").matcher(query == null ? "" : query);
            Path file = pid.find() ? DIR.resolve("ads").resolve(pid.group(1) + ".json") : null;
            String body = file != null && Files.isRegularFile(file)
                    ? Files.readString(file).replace("{server}", self) : EMPTY;
            System.out.println("ads for " + query);
            send(exchange, 200, "application/json", body.getBytes(StandardCharsets.UTF_8));
        });

        server.createContext("/img/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring("/img/".length());
            Path file = DIR.resolve("img").resolve(name);
            if (name.matches("[\\w.-]+") && Files.isRegularFile(file)) {
                send(exchange, 200, "image/png", Files.readAllBytes(file));
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        });

        server.createContext("/report", exchange -> {
            String event = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println("report " + event);
            send(exchange, 200, "text/plain", new byte[0]);
        });

        server.start();
        System.out.println("stand-in ad server on " + self);
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
