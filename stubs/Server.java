// Replacement for the app's backend and the store page, which can't be reached here (JDK only).
// Run: java stubs/Server.java <port> <data file>; a data line: package banner-id popUp-id store-version.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

public class Server {
    /** The /PkgError reports received, as their form fields. */
    public final List<Map<String, String>> reports = new CopyOnWriteArrayList<>();
    private final Map<String, String[]> apps = new HashMap<>();
    public final HttpServer http;

    public Server(int port, Path data) throws IOException {
        for (String line : Files.readAllLines(data)) {
            String[] app = line.trim().split("\\s+");
            if (app.length == 4 && !app[0].startsWith("#")) apps.put(app[0], app);
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/Applist", exchange -> {
            String[] app = apps.get(form(exchange).get("PkgName"));
            reply(exchange, 200, app == null ? "[]" : "[{\"banner\":\"" + app[1] + "\",\"popUp\":\"" + app[2] + "\"}]");
        });
        http.createContext("/PkgError", exchange -> {
            Map<String, String> report = form(exchange);
            System.out.println("PkgError " + report);
            reports.add(report);
            reply(exchange, 200, "ok");
        });
        http.createContext("/store/apps/details", exchange -> {
            String[] app = apps.get(fields(exchange.getRequestURI().getRawQuery()).get("id"));
            reply(exchange, app == null ? 404 : 200, app == null ? "<html>Not found</html>"
                    : "<html><body><div><div>Current Version</div><span>" + app[3] + "</span></div></body></html>");
        });
        http.start();
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        return fields(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    }

    private static Map<String, String> fields(String encoded) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : encoded.split("&")) {
            String[] field = (pair + "=").split("=", -1);
            fields.put(URLDecoder.decode(field[0], StandardCharsets.UTF_8), URLDecoder.decode(field[1], StandardCharsets.UTF_8));
        }
        return fields;
    }

    private static void reply(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        new Server(Integer.parseInt(args[0]), Path.of(args[1]));
    }
}
