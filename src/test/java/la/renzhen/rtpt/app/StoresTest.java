/*
 * Checks each kind of store end to end against stub servers started from stubs/ as single-file
 * Java programs, which read temporary properties files. The Consul stub serves keys under the rtpt
 * folder. Two center stubs share one file: one requires basic-auth credentials and one is open.
 * The tests cover each source alone, no source at all, finding the center through discovery, and
 * merging Consul with the center.
 */
package la.renzhen.rtpt.app;

import static la.renzhen.rtpt.app.TestApplication.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import la.renzhen.rtpt.app.TestApplication.Settings;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.util.StringUtils;

public class StoresTest {

    static String consul;
    static String center;
    static String openCenter;
    static Path folder;

    @BeforeClass
    public static void startStandIns() throws Exception {
        folder = Files.createTempDirectory("rtpt");
        // Keys carry the folder prefix rtpt/, as Consul stores them, and the app.consul key exists
        // only in this file.
        Path consulFile = Files.write(folder.resolve("consul.properties"), Arrays.asList("rtpt/app.greeting=from consul", "rtpt/app.count=5", "rtpt/app.consul=yes"));
        // app.center appears only in the center file, which lets the merge test tell the two
        // sources apart.
        Path centerFile = Files.write(folder.resolve("center.properties"), Arrays.asList("app.greeting=from center", "app.count=7", "app.center=yes"));
        consul = "localhost:" + standIn("ConsulStub", consulFile);
        center = "http://localhost:" + standIn("CenterStub", centerFile, "demo", "secret");
        openCenter = "http://localhost:" + standIn("CenterStub", centerFile);
    }

    static int standIn(String name, Path file, String... credentials) throws Exception {
        int port = TestApplication.freePort();
        // Launches the stub with the running JVM's own java launcher in source-file mode; any
        // credentials are appended as extra arguments.
        String[] command = {System.getProperty("java.home") + "/bin/java", "stubs/" + name + ".java", String.valueOf(port), file.toString()};
        TestApplication.start(port, StringUtils.concatenateStringArrays(command, credentials));
        return port;
    }

    static void assertSettings(ConfigurableApplicationContext context, String greeting, int count) {
        assertEquals(greeting, context.getBean(Settings.class).greeting());
        assertEquals(count, context.getBean(Settings.class).count());
    }

    @Test
    public void consulSource() {
        try (ConfigurableApplicationContext context = TestApplication.run("rtpt.consul.address=" + consul, "rtpt.consul.folder=rtpt")) {
            assertSettings(context, "from consul", 5);
            assertEquals("yes", get(context, "/rtpt", Map.class).get("app.consul"));
        }
    }

    @Test
    public void centerSourceSendsTheCredentials() {
        try (ConfigurableApplicationContext context = TestApplication.run("rtpt.center.address=" + center,
                "rtpt.center.username=demo", "rtpt.center.password=secret")) {
            assertSettings(context, "from center", 7);
        }
    }

    @Test
    public void centerSourceSendsTheEnvironmentAndThePrefix() throws Exception {
        Path dev = Files.write(folder.resolve("center-dev.properties"), Arrays.asList("app.greeting=from dev", "other.key=outside"));
        try (ConfigurableApplicationContext context = TestApplication.run("rtpt.center.address=" + openCenter, "rtpt.environment=dev")) {
            // Appended after the context started, yet count must read 8, so a key absent at load
            // time has to be fetched live.
            Files.write(dev, Arrays.asList("app.count=8"), StandardOpenOption.APPEND);
            assertSettings(context, "from dev", 8);
            // The endpoint must list only the app.* key from the dev file; other.key lies outside
            // the prefix.
            assertEquals(Collections.singletonMap("app.greeting", "from dev"), get(context, "/rtpt", Map.class));
        }
    }

    @Test
    public void startsWithoutAnyStore() {
        try (ConfigurableApplicationContext context = TestApplication.run()) {
            // With no store configured, the endpoint still answers, with an empty map.
            assertEquals(Collections.emptyMap(), get(context, "/rtpt", Map.class));
        }
    }

    @Test
    public void centerFoundThroughDiscovery() {
        try (ConfigurableApplicationContext context = TestApplication.run("rtpt.center.discovery.enabled=true",
                "rtpt.center.discovery.service-id=rtpt-center", "spring.cloud.discovery.client.simple.instances.rtpt-center[0].uri=" + openCenter)) {
            assertSettings(context, "from center", 7);
        }
    }

    @Test
    public void discoveryWithoutInstanceFails() {
        try {
            TestApplication.run("rtpt.center.discovery.enabled=true", "rtpt.center.discovery.service-id=rtpt-center").close();
            fail("started without a center");
        } catch (Exception e) {
            // Walks to the innermost cause, whose message must report that no instance was found.
            Throwable cause = e;
            while (cause.getCause() != null) {
                cause = cause.getCause();
            }
            assertTrue(cause.getMessage(), cause.getMessage().startsWith("No instances found"));
        }
    }

    @Test
    public void mergedSourcesShowTheUnion() {
        try (ConfigurableApplicationContext context = TestApplication.run("rtpt.consul.address=" + consul, "rtpt.consul.folder=rtpt",
                "rtpt.center.address=" + openCenter)) {
            Map<?, ?> properties = get(context, "/rtpt", Map.class);
            assertEquals("yes", properties.get("app.consul"));
            assertEquals("yes", properties.get("app.center"));
            // The center source must be listed before Consul; the test fixes this order.
            assertEquals(Arrays.asList("la.renzhen.rtpt.config.source.AdminCenterSource", "la.renzhen.rtpt.config.source.ConsulConfigurationSource"),
                    get(context, "/rtpt/sources", List.class));
        }
    }
}
