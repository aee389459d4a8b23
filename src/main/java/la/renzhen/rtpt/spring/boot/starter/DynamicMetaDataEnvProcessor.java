/*
 * Before the application context is created, generates a random id for each run and publishes it
 * as service-discovery metadata. The id is added as a Consul discovery tag and as a Eureka
 * instance metadata entry, both under the X-RTPT-CONFIG-TOKEN name.
 */
package la.renzhen.rtpt.spring.boot.starter;

import java.util.LinkedHashMap;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.env.EnvironmentPostProcessor;
import org.springframework.core.Ordered;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;

public class DynamicMetaDataEnvProcessor implements EnvironmentPostProcessor, Ordered {
    private static final Logger log = LoggerFactory.getLogger(DynamicMetaDataEnvProcessor.class);

    @Override
    public int getOrder() {
        // Runs near the front of the environment post-processors, nine steps after the highest
        // precedence.
        return Ordered.HIGHEST_PRECEDENCE + 9;
    }

    @Override
    public void postProcessEnvironment(ConfigurableEnvironment environment, SpringApplication application) {
        // The id is a random UUID with its hyphens removed, which leaves 32 hex characters that
        // are new on every start.
        String instanceId = UUID.randomUUID().toString().replaceAll("-","");
        LinkedHashMap<String, Object> map = new LinkedHashMap<>();
        map.put("spring.cloud.consul.discovery.tags","X-RTPT-CONFIG-TOKEN="+instanceId);
        map.put("eureka.instance.metadata-map.X-RTPT-CONFIG-TOKEN",instanceId);
        MapPropertySource propertySource = new MapPropertySource("springCloudConsulTags",map);
        // Adding the source last gives it the lowest precedence. An explicitly configured value
        // for either key therefore replaces these entries rather than being combined with them.
        environment.getPropertySources().addLast(propertySource);
    }
}
