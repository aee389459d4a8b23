/*
 * Contract for a key-value store that returns all entries for an environment and prefix, or one
 * value by key.
 */
package la.renzhen.rtpt.config;

import java.util.Map;

public interface ConfigurationSource {

    Map<String, String> loadAll(String environment, String prefix);

    String get(String environment, String key);
}
