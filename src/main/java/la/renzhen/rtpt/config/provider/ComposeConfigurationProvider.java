package la.renzhen.rtpt.config.provider;

import java.lang.reflect.Proxy;

import la.renzhen.rtpt.config.ConfigurationProvider;
import la.renzhen.rtpt.config.ConfigurationSource;

import org.springframework.core.convert.support.DefaultConversionService;
import org.springframework.util.StringUtils;

public class ComposeConfigurationProvider implements ConfigurationProvider {

    private final DefaultConversionService conversionService = new DefaultConversionService();

    ConfigurationSource source;
    String environment;
    String prefix;

    public ComposeConfigurationProvider(ConfigurationSource source, String environment, String prefix) {
        this.source = source;
        this.environment = environment;
        this.prefix = prefix;
    }

    @Override
    public <T> T invoke(Class<T> configurationClass) {
        return configurationClass.cast(Proxy.newProxyInstance(configurationClass.getClassLoader(), new Class<?>[]{configurationClass},
                (proxy, method, args) -> {
                    String key = StringUtils.hasText(prefix) ? prefix + "." + method.getName() : method.getName();
                    return conversionService.convert(source.get(environment, key), method.getReturnType());
                }));
    }
}
