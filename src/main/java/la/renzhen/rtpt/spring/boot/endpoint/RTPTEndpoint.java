/*
 * Actuator endpoint with id "rtpt" whose invoke returns the key/value map that the wrapped
 * SpringConfigurationSource loads for one fixed environment and prefix.
 */
package la.renzhen.rtpt.spring.boot.endpoint;

import java.util.Map;

import la.renzhen.rtpt.config.ConfigurationSource;
import la.renzhen.rtpt.config.source.SpringConfigurationSource;

import org.springframework.boot.actuate.endpoint.AbstractEndpoint;
import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "endpoints.rtpt")
public class RTPTEndpoint extends AbstractEndpoint<Map<String, String>> {
    SpringConfigurationSource source;
    String environment;
    String prefix;

    public RTPTEndpoint(SpringConfigurationSource source, String environment, String prefix) {
        // The id "rtpt" is what the enable condition and the endpoints.rtpt property prefix refer
        // to.
        super("rtpt");
        this.source = source;
        this.environment = environment;
        this.prefix = prefix;
    }

    @Override
    public Map<String, String> invoke() {

        // Every invocation calls loadAll again rather than storing a result here.
        return source.loadAll(environment, prefix);
    }

    /**
     * The MVC adapter casts this back to SpringConfigurationSource to reach the wrapped source.
     */
    public ConfigurationSource getSource() {
        return source;
    }

}
