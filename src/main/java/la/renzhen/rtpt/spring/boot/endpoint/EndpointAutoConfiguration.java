/*
 * Registers the actuator endpoint with id "rtpt" and an MVC adapter over it, only when the
 * actuator Endpoint class is on the classpath and the "rtpt" endpoint is enabled. The endpoint
 * bean is built from the shared SpringConfigurationSource bean plus the environment and prefix in
 * RTPTProperties. The adapter bean is then built by wrapping that endpoint. Either bean steps
 * aside when the application defines its own bean of the same type.
 */
package la.renzhen.rtpt.spring.boot.endpoint;

import la.renzhen.rtpt.config.source.SpringConfigurationSource;
import la.renzhen.rtpt.spring.boot.RTPTProperties;
import la.renzhen.rtpt.spring.boot.starter.ConfigurationAutoConfiguration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.actuate.condition.ConditionalOnEnabledEndpoint;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@AutoConfigureAfter(ConfigurationAutoConfiguration.class)
@ConditionalOnClass(name = "org.springframework.boot.actuate.endpoint.Endpoint")
@ConditionalOnEnabledEndpoint("rtpt")
public class EndpointAutoConfiguration {
    private static final Logger log = LoggerFactory.getLogger(EndpointAutoConfiguration.class);

    @Bean
    @ConditionalOnMissingBean
    public RTPTEndpoint rtptEndpoint(SpringConfigurationSource configurationSource, RTPTProperties config) {
        log.info("启动RTPT Endpoint");
        // Environment and prefix are read once here, so the endpoint keeps these two strings for
        // its whole life.
        String environment = config.getEnvironment();
        String prefix = config.getPrefix();
        return new RTPTEndpoint(configurationSource, environment, prefix);
    }

    @Bean
    @ConditionalOnMissingBean
    @ConditionalOnBean(RTPTEndpoint.class)
    @ConditionalOnEnabledEndpoint(value = "rtpt")
    public RTPTMVCEndpoint rtptMvcEndpoint(RTPTEndpoint delegate) {
        log.info("启动RTPT MVCEndpoint");
        return new RTPTMVCEndpoint(delegate);
    }
}
