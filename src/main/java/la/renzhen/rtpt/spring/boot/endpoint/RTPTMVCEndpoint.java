/*
 * Adds two HTTP routes beside the "rtpt" actuator endpoint. /sources reports the class names of
 * the backing configuration sources, and /refresh asks the source to reload. Both reach the source
 * through getDelegate(), cast to RTPTEndpoint. The constructor only accepts an RTPTEndpoint, which
 * keeps that cast valid.
 */
package la.renzhen.rtpt.spring.boot.endpoint;

import java.util.Collections;
import java.util.stream.Collectors;

import la.renzhen.rtpt.config.ConfigurationSource;
import la.renzhen.rtpt.config.Reloadable;
import la.renzhen.rtpt.config.source.CachedConfigurationSource;
import la.renzhen.rtpt.config.source.MergeConfigurationSource;
import la.renzhen.rtpt.config.source.SpringConfigurationSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.actuate.endpoint.mvc.EndpointMvcAdapter;
import org.springframework.boot.actuate.endpoint.mvc.HypermediaDisabled;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.http.ResponseEntity;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@ConfigurationProperties(prefix = "endpoints.rtpt")
public class RTPTMVCEndpoint extends EndpointMvcAdapter {
    private static final Logger log = LoggerFactory.getLogger(RTPTMVCEndpoint.class);

    public RTPTMVCEndpoint(RTPTEndpoint delegate) {
        super(delegate);
    }

    @GetMapping("/sources")
    @ResponseBody
    @HypermediaDisabled
    public Object getAllSources() {
        RTPTEndpoint endpoint = (RTPTEndpoint) getDelegate();
        SpringConfigurationSource configSource = (SpringConfigurationSource) endpoint.getSource();
        // The inner source is unwrapped in the same layers that mergeConfigurationSource builds:
        // an optional cache around either one source or a merge of several.
        ConfigurationSource source = configSource.getConfigurationSource();
        if (source instanceof CachedConfigurationSource) {
            source = ((CachedConfigurationSource)source).getConfigurationSource();
        }
        // When several sources were merged, each child's class name is returned in list order. For
        // example, with both Consul and Redis configured the answer holds two names. Otherwise the
        // answer is a one-element set holding the single source's class name.
        if (source instanceof MergeConfigurationSource) {
            return ((MergeConfigurationSource)source).getConfigurationSources().stream().map(Object::getClass).map(Class::getName).collect(Collectors.toList());
        }
        return Collections.singleton(source.getClass().getName());
    }

    /**
     * No HTTP method is given, so any method on /refresh triggers the reload.
     */
    @RequestMapping("/refresh")
    @ResponseBody
    @HypermediaDisabled
    public Object refresh(@RequestHeader(value = "X-APPLICATION-TOKEN", required = false) String applicationToken, @RequestHeader("User-Agent") String userAgent) {
        // The token, or the User-Agent when no token text is given, is only written to the log
        // line below.
        if (!StringUtils.hasText(applicationToken)) {
            applicationToken = userAgent;
        }
        log.info("请求刷新: {}", applicationToken);
        RTPTEndpoint endpoint = (RTPTEndpoint) getDelegate();
        ConfigurationSource configurationSource = endpoint.getSource();
        // A source that is not Reloadable is left alone, yet the caller still gets the same empty
        // 200 response.
        if (configurationSource instanceof Reloadable) {
            ((Reloadable) configurationSource).reload();
        }
        return ResponseEntity.ok().build();
    }
}
