/*
 * Runs the application against a real redis-server child process that uses a password and database
 * 2. It checks reading, refreshing, periodic reloading and the rtpt endpoints. One shared context
 * reads the hash "rtpt", which holds two keys under the app prefix and one outside it; the
 * periodic test starts its own context on a separate hash.
 */
package la.renzhen.rtpt.app;

import static la.renzhen.rtpt.app.TestApplication.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import la.renzhen.rtpt.app.TestApplication.Settings;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.util.StringUtils;

import redis.clients.jedis.Jedis;

public class RedisStoreTest {

    static int port;
    static Jedis redis;
    static ConfigurableApplicationContext context;

    @BeforeClass
    public static void startRedis() throws Exception {
        port = TestApplication.freePort();
        // Saving and the append-only file are turned off so the server writes nothing to disk, and
        // it listens only on loopback.
        TestApplication.start(port, "redis-server", "--port", String.valueOf(port), "--bind", "127.0.0.1",
                "--requirepass", "secret", "--save", "", "--appendonly", "no");
        redis = new Jedis("localhost", port);
        redis.auth("secret");
        redis.select(2);
        redis.hset("rtpt", "app.greeting", "hello");
        redis.hset("rtpt", "app.count", "3");
        redis.hset("rtpt", "other.key", "not under the prefix");
        // Started after the data is written, so the first load already sees it.
        context = run("rtpt.redis.folder=rtpt");
    }

    @AfterClass
    public static void stop() {
        context.close();
    }

    static ConfigurableApplicationContext run(String... properties) {
        // Each context gets the address, password and database that match the server started
        // above.
        String[] redis = {"rtpt.redis.address=localhost:" + port, "rtpt.redis.password=secret", "rtpt.redis.database=2"};
        return TestApplication.run(StringUtils.concatenateStringArrays(redis, properties));
    }

    @Test
    public void refreshShowsTheChangedValueAndAnnouncesIt() {
        Settings settings = context.getBean(Settings.class);
        assertEquals("hello", settings.greeting());
        assertEquals(3, settings.count());
        int reloads = context.getBean(TestApplication.class).reloads.size();

        redis.hset("rtpt", "app.greeting", "changed");
        // The write alone is not visible yet; the refresh request below must make it visible and
        // add exactly one reload event.
        assertEquals("hello", settings.greeting());
        get(context, "/rtpt/refresh", String.class);
        assertEquals("changed", settings.greeting());
        assertEquals(reloads + 1, context.getBean(TestApplication.class).reloads.size());
    }

    @Test
    public void periodicalStrategyReloadsWithoutRefresh() throws InterruptedException {
        redis.hset("periodic", "app.count", "1");
        try (ConfigurableApplicationContext periodic = run("rtpt.redis.folder=periodic", "rtpt.refresh-strategy=1")) {
            Settings settings = periodic.getBean(Settings.class);
            assertEquals(1, settings.count());
            redis.hset("periodic", "app.count", "2");
            // Polls up to 50 times at 100 ms, about five seconds in all, for the background reload
            // to pick up the change.
            for (int i = 0; i < 50 && settings.count() != 2; i++) {
                Thread.sleep(100);
            }
            assertEquals(2, settings.count());
        }
    }

    @Test
    public void endpointShowsThePropertiesUnderThePrefixAndTheSource() {
        Map<?, ?> properties = get(context, "/rtpt", Map.class);
        assertEquals("3", properties.get("app.count"));
        // Only the two app.* keys count; other.key falls outside the prefix "app" set by
        // TestApplication.run.
        assertEquals(2, properties.size());
        assertEquals(Collections.singletonList("la.renzhen.rtpt.config.source.RedisConfigurationSource"), get(context, "/rtpt/sources", List.class));
    }

    @Test
    public void environmentHoldsTheConfigToken() {
        String token = context.getEnvironment().getProperty("eureka.instance.metadata-map.X-RTPT-CONFIG-TOKEN");
        // The token must be 32 lowercase hex characters and must also appear as a Consul discovery
        // tag.
        assertTrue(token.matches("[0-9a-f]{32}"));
        assertEquals("X-RTPT-CONFIG-TOKEN=" + token, context.getEnvironment().getProperty("spring.cloud.consul.discovery.tags"));
    }
}
