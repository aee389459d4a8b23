/*
 * Reads settings from a Consul key-value folder, where each key is stored as folder/key and
 * returned without the folder part. Neither lookup uses the environment argument.
 */
package la.renzhen.rtpt.config.source;

import com.ecwid.consul.transport.TLSConfig;
import com.ecwid.consul.v1.ConsulClient;
import com.ecwid.consul.v1.kv.model.GetValue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import la.renzhen.rtpt.config.ConfigurationSource;

import org.springframework.util.StringUtils;

public class ConsulConfigurationSource implements ConfigurationSource {

    ConsulClient client;
    String folder;

    public ConsulConfigurationSource(String host, int port, String folder, TLSConfig tlsConfig) {
        // TLS settings are optional; null selects a plain client.
        this.client = tlsConfig == null ? new ConsulClient(host, port) : new ConsulClient(host, port, tlsConfig);
        // The slash is added once here, so folder "rtpt" maps key app.count to "rtpt/app.count".
        this.folder = folder + "/";
    }

    @Override
    public Map<String, String> loadAll(String environment, String prefix) {
        Map<String, String> properties = new HashMap<>();
        List<GetValue> values = client.getKVValues(folder).getValue();
        if (values != null) {
            for (GetValue value : values) {
                String key = value.getKey().substring(folder.length());
                // Entries with no value, such as folder keys, are skipped; an empty prefix keeps
                // every key.
                if (value.getValue() != null && (!StringUtils.hasText(prefix) || key.startsWith(prefix))) {
                    properties.put(key, value.getDecodedValue());
                }
            }
        }
        return properties;
    }

    @Override
    public String get(String environment, String key) {
        GetValue value = client.getKVValue(folder + key).getValue();
        return value == null ? null : value.getDecodedValue();
    }
}
