/*
 * Unit tests of the core rules without Spring: merge precedence, cache-then-source lookup, and how
 * a proxy method maps to a key and a type. MapSource is an in-memory source whose map a test can
 * change directly.
 */
package la.renzhen.rtpt.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import la.renzhen.rtpt.config.ConfigurationSource;
import la.renzhen.rtpt.config.provider.ComposeConfigurationProvider;
import la.renzhen.rtpt.config.source.CachedConfigurationSource;
import la.renzhen.rtpt.config.source.MergeConfigurationSource;

import org.junit.Test;

public class RulesTest {

    static class MapSource implements ConfigurationSource {
        final Map<String, String> properties = new HashMap<>();

        /**
         * Arguments alternate key and value; an odd count throws ArrayIndexOutOfBoundsException on
         * the last key.
         */
        MapSource(String... keysAndValues) {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                properties.put(keysAndValues[i], keysAndValues[i + 1]);
            }
        }

        @Override
        public Map<String, String> loadAll(String environment, String prefix) {
            // Returns a copy, so a later change to properties never reaches a snapshot already
            // taken.
            return new HashMap<>(properties);
        }

        @Override
        public String get(String environment, String key) {
            return properties.get(key);
        }
    }

    @Test
    public void earlierSourceWinsTheMerge() {
        MergeConfigurationSource merge = new MergeConfigurationSource(Arrays.asList(new MapSource("a", "first"), new MapSource("a", "second", "b", "only")));
        assertEquals("first", merge.loadAll(null, null).get("a"));
        assertEquals("only", merge.loadAll(null, null).get("b"));
        assertEquals("first", merge.get(null, "a"));
        assertEquals("only", merge.get(null, "b"));
    }

    @Test
    public void cacheKeepsTheLoadAndAsksTheSourceOnAMiss() {
        MapSource source = new MapSource("a", "loaded");
        CachedConfigurationSource cache = new CachedConfigurationSource(null, null, source);
        cache.reload();
        source.properties.put("a", "changed");
        source.properties.put("b", "new");
        // a is served from the snapshot taken at the first reload; b misses it and falls through
        // to the live source.
        assertEquals("loaded", cache.get(null, "a"));
        assertEquals("new", cache.get(null, "b"));
        cache.reload();
        // The second reload replaces the snapshot, so the change to a now shows.
        assertEquals("changed", cache.loadAll(null, null).get("a"));
    }

    public interface Typed {
        int count();

        boolean enabled();
    }

    @Test
    public void methodReadsItsKeyUnderThePrefixAsItsType() {
        MapSource source = new MapSource("app.count", "7", "count", "1", "enabled", "true");
        // With prefix "app", count() reads app.count, which is 7, not the bare count key.
        assertEquals(7, new ComposeConfigurationProvider(source, null, "app").invoke(Typed.class).count());
        // An empty prefix reads the bare keys, and "true" converts to boolean true.
        Typed bare = new ComposeConfigurationProvider(source, null, "").invoke(Typed.class);
        assertEquals(1, bare.count());
        assertEquals(true, bare.enabled());
        // Set membership relies on the proxy's identity-based equals and hashCode.
        assertTrue(Collections.singleton(bare).contains(bare));
        assertTrue(bare.toString().startsWith(Typed.class.getName()));
    }
}
