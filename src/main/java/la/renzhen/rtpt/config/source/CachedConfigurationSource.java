/*
 * Holds a snapshot of the wrapped source's entries for the environment and prefix given at
 * construction. Only reload refreshes it; before the first reload the snapshot is empty.
 */
package la.renzhen.rtpt.config.source;

import java.util.Collections;
import java.util.Map;

import la.renzhen.rtpt.config.ConfigurationSource;
import la.renzhen.rtpt.config.Reloadable;

public class CachedConfigurationSource implements Reloadable, ConfigurationSource {

    String environment;
    String prefix;
    ConfigurationSource configurationSource;
    /**
     * Volatile so that a reload on another thread publishes the new map to readers; the map is
     * replaced whole.
     */
    volatile Map<String, String> cache = Collections.emptyMap();

    public CachedConfigurationSource(String environment, String prefix, ConfigurationSource configurationSource) {
        this.environment = environment;
        this.prefix = prefix;
        this.configurationSource = configurationSource;
    }

    @Override
    public void reload() {
        // The wrapped source reloads first, so the snapshot taken below reflects its fresh state.
        if (configurationSource instanceof Reloadable) {
            ((Reloadable) configurationSource).reload();
        }
        cache = configurationSource.loadAll(environment, prefix);
    }

    @Override
    public Map<String, String> loadAll(String environment, String prefix) {
        return cache;
    }

    @Override
    public String get(String environment, String key) {
        String value = cache.get(key);
        // On a miss the wrapped source is asked directly, so keys outside the snapshot still
        // resolve, though they are not stored.
        return value != null ? value : configurationSource.get(environment, key);
    }

    public ConfigurationSource getConfigurationSource() {
        return configurationSource;
    }
}
