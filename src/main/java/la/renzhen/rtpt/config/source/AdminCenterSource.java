/*
 * Fetches configuration values over HTTP from a central admin server, either a single key or a
 * whole property map. Each request builds its base address anew from the selector, then appends
 * the configured context path and the endpoint path. It then adds the non-null query parameters
 * before calling the RestTemplate that the selector created at construction.
 */
package la.renzhen.rtpt.config.source;

import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import la.renzhen.rtpt.config.ConfigurationSource;
import la.renzhen.rtpt.config.source.template.RestTemplateSelector;
import la.renzhen.rtpt.spring.boot.RTPTProperties;

import org.springframework.retry.annotation.Retryable;
import org.springframework.util.StringUtils;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

public class AdminCenterSource implements ConfigurationSource {

    RestTemplateSelector selector;
    RestTemplate template;
    RTPTProperties config;

    public AdminCenterSource(RTPTProperties config,RestTemplateSelector restTemplateSelector) {
        this.config = config;
        this.selector = restTemplateSelector;
        // The template is created once here and reused, while the base address is chosen again on
        // every request.
        this.template = selector.init();
    }

    @Override
    public String get(String environment, String key) {
        String url = url("/api/property/{key}/");
        // The env query value comes from the configured properties, and uri() drops it when it is
        // null.
        Map<String, Object> params = Collections.singletonMap("env", config.getEnvironment());
        return getConfigCenterProperty( url,  params, key);
    }

    @Override
    public Map<String, String> loadAll(String environment,String prefix) {
        final String url = url("/api/properties");
        Map<String,Object> params = new HashMap<>();

        // Blank prefix or environment settings are left out of the query entirely.
        if (StringUtils.hasText(config.getPrefix())) {
            params.put("prefix",config.getPrefix());
        }
        if (StringUtils.hasText(config.getEnvironment())) {
            params.put("env",config.getEnvironment());
        }
        return getConfigCenterProperties(url, params);
    }

    protected String url(String uri) {
        final String url = selector.select(template);
        return String.format("%s%s%s", url, config.getCenter().getContextPath(), uri);
    }

    protected URI uri(String url, Map<String, Object> params, Object... uriVariables) {
        // Placeholders like {key} are filled from uriVariables in order, so key db.url with env
        // dev turns /api/property/{key}/ into /api/property/db.url/?env=dev.
        UriComponentsBuilder builder = UriComponentsBuilder.newInstance().uriComponents(UriComponentsBuilder.fromUriString(url).buildAndExpand(uriVariables));
        params.forEach((name, value) -> {
            if (value != null) builder.queryParam(name, value);
        });
        return builder.build().encode().toUri();
    }

    @Retryable
    private Map<String,String> getConfigCenterProperties (String url,Map<String,Object> params) {
        return template.getForObject(uri(url, params), Map.class);
    }

    @Retryable
    private String getConfigCenterProperty(String url,Map<String,Object> params, Object... uriVariables) {
        return template.getForObject(uri(url, params, uriVariables), String.class);
    }

}
