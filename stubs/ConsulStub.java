// Stand-in for a Consul agent, for running rtpt here: not Consul. JDK only.
// It answers the KV reads that ConsulConfigurationSource makes through consul-api, GET /v1/kv/<key> and
// GET /v1/kv/<prefix>?recurse, as a JSON list with base64 values, 404 when nothing matches.
// The KV entries are the lines of a properties file (<folder>/<name>=<value>), read again on every request.
// Start: java stubs/ConsulStub.java <port> <properties file>
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Properties;
import java.util.StringJoiner;

public class ConsulStub {

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/v1/kv/", exchange -> {
            String key = exchange.getRequestURI().getPath().substring("/v1/kv/".length());
            boolean recurse = String.valueOf(exchange.getRequestURI().getQuery()).contains("recurse");
            Properties properties = new Properties();
            try (Reader reader = Files.newBufferedReader(Paths.get(args[1]))) {
                properties.load(reader);
            }
            StringJoiner json = new StringJoiner(",", "[", "]");
            for (String name : properties.stringPropertyNames()) {
                if (recurse ? name.startsWith(key) : name.equals(key)) {
                    String value = Base64.getEncoder().encodeToString(properties.getProperty(name).getBytes(StandardCharsets.UTF_8));
                    // CreateIndex and ModifyIndex are always 1 in this stub, unlike Consul, which
                    // raises ModifyIndex on every write to a key.
                    json.add("{\"Key\":\"" + name.replace("\\", "\\\\").replace("\"", "\\\"") + "\",\"Value\":\"" + value
                            + "\",\"Flags\":0,\"CreateIndex\":1,\"ModifyIndex\":1,\"LockIndex\":0}");
                }
            }
            byte[] body = json.length() > 2 ? json.toString().getBytes(StandardCharsets.UTF_8) : new byte[0];
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }
}
