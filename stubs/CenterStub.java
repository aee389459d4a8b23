// Stand-in for the rtpt admin center, for running rtpt here: not the admin center. JDK only.
// It answers what AdminCenterSource calls, under any context path: GET <contextPath>/api/properties, a JSON object
// of all the properties (with ?prefix=, only the keys starting with it), and GET <contextPath>/api/property/<key>/,
// that value as text, empty when unknown. The properties are those of a properties file, read again on every
// request; with ?env=<env>, those of the file named with -<env> before its .properties (center-dev.properties).
// Started with a user and a password, it answers 401 to a request without that basic auth.
// Start: java stubs/CenterStub.java <port> <properties file> [<user> <password>]
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.StringJoiner;

public class CenterStub {

    static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    public static void main(String[] args) throws IOException {
        String credentials = args.length > 3 ? "Basic " + Base64.getEncoder().encodeToString((args[2] + ":" + args[3]).getBytes(StandardCharsets.UTF_8)) : null;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = new HashMap<>();
            if (exchange.getRequestURI().getQuery() != null) {
                for (String pair : exchange.getRequestURI().getQuery().split("&")) {
                    String[] parts = pair.split("=", 2);
                    query.put(parts[0], parts.length > 1 ? parts[1] : "");
                }
            }
            String file = query.containsKey("env") ? args[1].replaceFirst("(\\.properties)?$", "-" + query.get("env") + "$1") : args[1];
            Properties properties = new Properties();
            try (Reader reader = Files.newBufferedReader(Paths.get(file))) {
                properties.load(reader);
            }
            String body = "";
            int status = 200;
            if (credentials != null && !credentials.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                status = 401;
            } else if (path.endsWith("/api/properties")) {
                StringJoiner json = new StringJoiner(",", "{", "}");
                properties.stringPropertyNames().stream().filter(name -> name.startsWith(query.getOrDefault("prefix", "")))
                        .forEach(name -> json.add(quote(name) + ":" + quote(properties.getProperty(name))));
                body = json.toString();
                exchange.getResponseHeaders().set("Content-Type", "application/json");
            } else if (path.contains("/api/property/")) {
                String key = path.substring(path.indexOf("/api/property/") + "/api/property/".length()).replaceAll("/$", "");
                body = properties.getProperty(key, "");
                exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
            } else {
                status = 404;
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
    }
}
