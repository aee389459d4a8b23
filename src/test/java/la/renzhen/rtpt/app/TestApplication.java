/*
 * Shared Spring Boot application and helpers for the integration tests. It starts contexts on a
 * random port with the prefix app, calls their HTTP endpoints, and launches external server
 * processes and waits for them to listen. It also records every ReloadApplicationEvent it
 * receives, so tests can count reloads.
 */
package la.renzhen.rtpt.app;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import la.renzhen.rtpt.EnableConfigurationRegistrar;
import la.renzhen.rtpt.config.FluentConfiguration;
import la.renzhen.rtpt.spring.events.ReloadApplicationEvent;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.context.embedded.EmbeddedWebApplicationContext;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.ApplicationListener;
import org.springframework.context.ConfigurableApplicationContext;

@SpringBootApplication
@EnableConfigurationRegistrar
public class TestApplication implements ApplicationListener<ReloadApplicationEvent> {

    /**
     * A thread-safe list, so a test can read its size while events are added from another thread.
     */
    final List<ReloadApplicationEvent> reloads = new CopyOnWriteArrayList<>();

    @FluentConfiguration
    public interface Settings {
        String greeting();

        int count();
    }

    @Override
    public void onApplicationEvent(ReloadApplicationEvent event) {
        reloads.add(event);
    }

    static ConfigurableApplicationContext run(String... properties) {
        return new SpringApplicationBuilder(TestApplication.class)
                .properties("server.port=0", "management.security.enabled=false", "rtpt.prefix=app")
                .properties(properties).run();
    }

    static <T> T get(ConfigurableApplicationContext context, String path, Class<T> type) {
        int port = ((EmbeddedWebApplicationContext) context).getEmbeddedServletContainer().getPort();
        return new TestRestTemplate().getForObject("http://localhost:" + port + path, type);
    }

    static int freePort() throws IOException {
        // Binds port 0 so the OS picks a free port, then closes the socket so the caller can use
        // that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static void start(int port, String... command) throws Exception {
        Process process = new ProcessBuilder(command).inheritIO().start();
        // The child process is destroyed when the test JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        // Tries up to 300 times at 100 ms, about 30 seconds in all, until a connection to the port
        // succeeds.
        for (int i = 0; i < 300; i++) {
            try (Socket socket = new Socket("localhost", port)) {
                return;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("not listening on " + port + ": " + String.join(" ", command));
    }
}
