/*
 * Resolves the config server's base address through Spring Cloud service discovery instead of a
 * fixed URL, looking up instances of the configured service id on every select call.
 */
package la.renzhen.rtpt.config.source.template;

import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.discovery.DiscoveryClient;
import org.springframework.web.client.RestTemplate;

public class DiscoveryRestTemplateSelector extends SingleRestTemplateSelector {

    private static final Logger log = LoggerFactory.getLogger(DiscoveryRestTemplateSelector.class);

    String serviceId;

    DiscoveryClient client;
    public DiscoveryRestTemplateSelector(String serviceId,DiscoveryClient client) {
        this.serviceId = serviceId;
        this.client = client;
    }

    private ServiceInstance getRTPTConfigServerInstance() {
        log.debug("Locating rtpt config server ({}) via discovery", serviceId);
        List<ServiceInstance> instances = client.getInstances(serviceId);
        // Having no registered instance is a hard failure, which surfaces in whatever request
        // triggered the lookup.
        if (instances.isEmpty()) {
            throw new IllegalStateException("No instances found of rptp config server (" + serviceId + ")");
        }
        // Any instance may be returned, with no ordering or balancing rule, so successive calls
        // may reach different servers.
        final Optional<ServiceInstance> instance = instances.stream().findAny();
        if (!instance.isPresent()) {
            return null;
        }
        log.debug("Locating rptp config server ( {} ) via discovery: {}", serviceId, instance.get().getUri());

        return instance.get();
    }

    @Override
    public String select(RestTemplate template) {
        final ServiceInstance instance = getRTPTConfigServerInstance();
        return instance.getUri().toString();
    }
}
