/*
 * Combines several sources in list order, and earlier sources take precedence for both bulk and
 * single-key lookups.
 */
package la.renzhen.rtpt.config.source;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import la.renzhen.rtpt.config.ConfigurationSource;
import la.renzhen.rtpt.config.Reloadable;

public class MergeConfigurationSource implements Reloadable, ConfigurationSource {

    List<ConfigurationSource> configurationSources;

    public MergeConfigurationSource(List<ConfigurationSource> configurationSources) {
        this.configurationSources = configurationSources;
    }

    @Override
    public void reload() {
        // Only sources that implement Reloadable are reloaded; the others are left as they are.
        configurationSources.stream().filter(Reloadable.class::isInstance).forEach(source -> ((Reloadable) source).reload());
    }

    @Override
    public Map<String, String> loadAll(String environment, String prefix) {
        Map<String, String> properties = new LinkedHashMap<>();
        // putIfAbsent keeps the first value seen, so sources [a=first] and [a=second, b=only] give
        // a=first, b=only.
        configurationSources.forEach(source -> source.loadAll(environment, prefix).forEach(properties::putIfAbsent));
        return properties;
    }

    @Override
    public String get(String environment, String key) {
        // Sources are asked in order and the search stops at the first non-null value; the result
        // is null when no source has the key.
        return configurationSources.stream().map(source -> source.get(environment, key)).filter(Objects::nonNull).findFirst().orElse(null);
    }

    public List<ConfigurationSource> getConfigurationSources() {
        return configurationSources;
    }
}
