/*
 * Reads settings from a single Redis hash named by folder, one field per key, and ignores the
 * environment. Both methods are synchronized because one Jedis connection must not be used by
 * several threads at once.
 */
package la.renzhen.rtpt.config.source;

import java.util.Map;

import la.renzhen.rtpt.config.ConfigurationSource;

import org.springframework.util.StringUtils;

import redis.clients.jedis.Jedis;

public class RedisConfigurationSource implements ConfigurationSource {

    String folder;
    Jedis jedis;

    public RedisConfigurationSource(String folder, Jedis jedis) {
        this.folder = folder;
        this.jedis = jedis;
    }

    @Override
    public synchronized Map<String, String> loadAll(String environment, String prefix) {
        Map<String, String> properties = jedis.hgetAll(folder);
        if (StringUtils.hasText(prefix)) {
            // Example: prefix "app" keeps app.count but drops other.key.
            properties.keySet().removeIf(key -> !key.startsWith(prefix));
        }
        return properties;
    }

    @Override
    public synchronized String get(String environment, String key) {
        return jedis.hget(folder, key);
    }
}
