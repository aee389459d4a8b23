/*
 * Turns RTPTProperties into a configuration pipeline. Consul, Redis and admin-center sources are
 * each created only when their property prefix is present. Every ConfigurationSource bean is then
 * merged into one SpringConfigurationSource, wrapped in a cache when a reload strategy exists, and
 * handed to a ComposeConfigurationProvider. The reload strategy is either immediate or periodic,
 * depending on the refreshStrategy value. The provider bean registers the source with that
 * strategy or loads it once directly, so data is loaded before the provider is used.
 */
package la.renzhen.rtpt.spring.boot.starter;

import com.ecwid.consul.transport.TLSConfig;
import com.ecwid.consul.v1.ConsulRawClient;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import la.renzhen.rtpt.config.ConfigurationProvider;
import la.renzhen.rtpt.config.ConfigurationSource;
import la.renzhen.rtpt.config.ReloadStrategy;
import la.renzhen.rtpt.config.provider.ComposeConfigurationProvider;
import la.renzhen.rtpt.config.reload.ImmediateReloadStrategy;
import la.renzhen.rtpt.config.reload.PeriodicalReloadStrategy;
import la.renzhen.rtpt.config.source.AdminCenterSource;
import la.renzhen.rtpt.config.source.CachedConfigurationSource;
import la.renzhen.rtpt.config.source.ConsulConfigurationSource;
import la.renzhen.rtpt.config.source.MergeConfigurationSource;
import la.renzhen.rtpt.config.source.RedisConfigurationSource;
import la.renzhen.rtpt.config.source.SpringConfigurationSource;
import la.renzhen.rtpt.config.source.template.DiscoveryRestTemplateSelector;
import la.renzhen.rtpt.config.source.template.RestTemplateSelector;
import la.renzhen.rtpt.config.source.template.SingleRestTemplateSelector;
import la.renzhen.rtpt.spring.boot.RTPTProperties;
import la.renzhen.rtpt.spring.boot.conditional.ConditionalOnPrefixProperty;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.cloud.client.discovery.DiscoveryClient;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

@Configuration
@EnableConfigurationProperties(RTPTProperties.class)
@ConditionalOnClass({SpringConfigurationSource.class, ReloadStrategy.class, ConfigurationProvider.class})
public class ConfigurationAutoConfiguration {
    private static final Logger log = LoggerFactory.getLogger(ConfigurationAutoConfiguration.class);

    // The shared properties object is read by every bean method here, including those of the inner
    // center class.
    @Autowired
    RTPTProperties config;

    @Bean
    @ConditionalOnMissingBean(ReloadStrategy.class)
    public ReloadStrategy reloadable() {
        // A value of zero or less selects immediate reloading. A positive value such as 30 gives a
        // periodic reload every 30 seconds.
        if (config.getRefreshStrategy() <= 0) {
            log.debug("use ImmediateReloadStrategy");
            return new ImmediateReloadStrategy();
        }
        return new PeriodicalReloadStrategy(config.getRefreshStrategy(),TimeUnit.SECONDS);
    }

    @Bean
    @ConditionalOnPrefixProperty("rtpt.consul")
    public ConfigurationSource consul() {
        // With limit 2, "host:8500" gives host and port, while a bare "host" keeps Consul's
        // default port. A non-numeric port makes parseInt throw and fails bean creation.
        String[] address = config.getConsul().getAddress().split(":", 2);
        String host = address[0];
        int port = ConsulRawClient.DEFAULT_PORT;
        if (address.length == 2) {
            port = Integer.parseInt(address[1]);
        }
        String folder = config.getConsul().getFolder();
        TLSConfig tlsConfig = config.getConsul().getTlsConfig();
        log.debug("use console source {}:{},{} ", host, port, folder);
        return new ConsulConfigurationSource(host, port, folder, tlsConfig);
    }

    @Bean
    @ConditionalOnPrefixProperty("rtpt.redis")
    public ConfigurationSource redis() {
        RTPTProperties.Redis redisConfig = config.getRedis();
        String folder = redisConfig.getFolder();
        String host = redisConfig.getHost();
        int port = redisConfig.getPort();
        String address = redisConfig.getAddress();
        // A non-empty address overrides the separate host and port settings and is parsed as
        // "host:port".
        if (StringUtils.hasText(address)) {
            HostAndPort hostAndPort = HostAndPort.parseString(address);
            host = hostAndPort.getHost();
            port = hostAndPort.getPort();
        }
        int timeout = redisConfig.getTimeout();
        JedisPoolConfig pool = jedisPoolConfig(redisConfig.getPool());
        JedisPool dataSource = new JedisPool(pool, host, port, timeout);
        // One connection is taken from the pool and kept by the source. setDataSource links it to
        // the pool, so closing it returns the connection to the pool.
        Jedis jedis = dataSource.getResource();
        jedis.setDataSource(dataSource);
        String password = redisConfig.getPassword();
        if (StringUtils.hasText(password)) {
            // Authentication comes before select. A reply other than OK makes Assert throw
            // IllegalArgumentException, which stops startup.
            String result = jedis.auth(password);
            Assert.isTrue(result.equalsIgnoreCase("OK"), "redis auth password is invalid");
        }
        // The database choice applies only to this borrowed connection, which is the one handed to
        // the source.
        jedis.select(redisConfig.getDatabase());
        log.debug("use redis source {}:{},{} ", host, port, folder);
        return new RedisConfigurationSource(folder, jedis);
    }

    // Maps the pool properties onto Jedis names: maxActive becomes maxTotal, and maxWait becomes
    // maxWaitMillis.
    private JedisPoolConfig jedisPoolConfig(RTPTProperties.Redis.Pool poolConfig) {
        JedisPoolConfig config = new JedisPoolConfig();
        config.setMaxTotal(poolConfig.getMaxActive());
        config.setMinIdle(poolConfig.getMinIdle());
        config.setMaxIdle(poolConfig.getMaxIdle());
        config.setMaxWaitMillis(poolConfig.getMaxWait());
        return config;
    }

    @ConditionalOnPrefixProperty("rtpt.center")
    @Configuration
    public class CenterConfigurationSource {

        @Bean
        public RestTemplateSelector restTemplateSelector(@Autowired(required = false) DiscoveryClient client) {
            RTPTProperties.Center center = config.getCenter();
            RestTemplateSelector selector = null;
            // With discovery on, the center is located by service id through the DiscoveryClient,
            // and a missing client fails startup. Otherwise a fixed address with the configured
            // credentials and headers is used.
            if (center.getDiscovery().isEnabled()) {
                if (client == null) {
                    throw new NullPointerException("the DiscoveryClient is null");
                }
                String serverId = config.getCenter().getDiscovery().getServiceId();
                log.debug("use center source {}", serverId);
                selector = new DiscoveryRestTemplateSelector(serverId, client);
            } else {
                log.debug("use center source {}", center.getAddress());
                selector = new SingleRestTemplateSelector(center.getAddress(), center.getUsername(), center.getPassword(), center.getAuthorization(), center.getHeaders());
            }
            return selector;
        }

        @Bean
        public ConfigurationSource centerConfigurationSource(RestTemplateSelector selector) {
            return new AdminCenterSource(config, selector);
        }
    }

    @Bean
    @Primary
    @ConditionalOnMissingBean(SpringConfigurationSource.class)
    public SpringConfigurationSource mergeConfigurationSource(@Autowired(required = false) List<ConfigurationSource> customerSources
            , @Autowired(required = false) ReloadStrategy reloadStrategy) {
        ConfigurationSource configurationSource = null;
        // No sources gives an empty list and therefore an empty MergeConfigurationSource.
        if (customerSources == null) customerSources = Collections.emptyList();
        // Exactly one source is used as is, with no merge layer. Zero or several sources are
        // merged.
        if (customerSources.size() == 1) configurationSource = customerSources.get(0);
        else configurationSource = new MergeConfigurationSource(customerSources);
        // The cache layer is only added when a reload strategy is present, keyed by the configured
        // environment and prefix.
        if (reloadStrategy != null) {
            configurationSource = new CachedConfigurationSource(config.getEnvironment(), config.getPrefix(), configurationSource);
        }
        return new SpringConfigurationSource(configurationSource);
    }

    @Bean
    @ConditionalOnMissingBean(ConfigurationProvider.class)
    public ConfigurationProvider configurationProvider(SpringConfigurationSource source
            , @Autowired(required = false) ReloadStrategy reloadStrategy) {
        // With a strategy, the strategy decides when reloads happen. Without one, a single
        // synchronous reload fills the source before the provider is built.
        if (reloadStrategy != null) {
            reloadStrategy.register(source);
        } else {
            source.reload();
        }
        return new ComposeConfigurationProvider(source, config.getEnvironment(), config.getPrefix());
    }

}
