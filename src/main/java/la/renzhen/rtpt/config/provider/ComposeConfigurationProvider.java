/*
 * Builds settings objects as JDK dynamic proxies, so the settings type must be an interface. Each
 * call to one of its methods becomes a lookup in a ConfigurationSource, and the text found is
 * converted to that method's return type. The proxy caches nothing, so every call reaches the
 * source again and sees its current value.
 */
package la.renzhen.rtpt.config.provider;

import java.lang.reflect.Proxy;

import la.renzhen.rtpt.config.ConfigurationProvider;
import la.renzhen.rtpt.config.ConfigurationSource;

import org.springframework.core.convert.support.DefaultConversionService;
import org.springframework.util.ObjectUtils;
import org.springframework.util.ReflectionUtils;
import org.springframework.util.StringUtils;

public class ComposeConfigurationProvider implements ConfigurationProvider {

    /**
     * Shared by every proxy from this provider; it converts the stored text to the declared type,
     * for example "7" to int 7.
     */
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
                    // equals, hashCode and toString are answered from the proxy's identity rather
                    // than the source, so proxies work in sets and in logs.
                    if (method.getDeclaringClass() == Object.class) {
                        return ReflectionUtils.isEqualsMethod(method) ? proxy == args[0] : ReflectionUtils.isHashCodeMethod(method)
                                ? System.identityHashCode(proxy) : configurationClass.getName() + "@" + ObjectUtils.getIdentityHexString(proxy);
                    }
                    // Example: prefix "app" and method count() give the key "app.count"; an empty
                    // or null prefix gives just "count".
                    String key = StringUtils.hasText(prefix) ? prefix + "." + method.getName() : method.getName();
                    return conversionService.convert(source.get(environment, key), method.getReturnType());
                }));
    }
}
