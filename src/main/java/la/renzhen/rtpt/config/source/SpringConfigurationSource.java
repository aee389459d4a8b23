/*
 * Wraps another configuration source for use inside Spring, passing reads straight through. Reload
 * first reloads the wrapped source, then publishes a ReloadApplicationEvent. Spring must inject
 * the application context before reload is called.
 */
package la.renzhen.rtpt.config.source;

import java.util.Map;

import la.renzhen.rtpt.config.ConfigurationSource;
import la.renzhen.rtpt.config.Reloadable;
import la.renzhen.rtpt.spring.events.ReloadApplicationEvent;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

@lombok.extern.slf4j.Slf4j
public class SpringConfigurationSource implements Reloadable, ConfigurationSource, ApplicationContextAware {

    ApplicationContext applicationContext;
    ConfigurationSource configurationSource;

    public SpringConfigurationSource(ConfigurationSource sources) {
        this.configurationSource = sources;
    }

    @Override
    public void reload() {
        // The wrapped source reloads first so that listeners of the event read fresh values;
        // sources that cannot reload are skipped, but the event still fires.
        if(configurationSource instanceof Reloadable) {
            ((Reloadable) configurationSource).reload();
        }
        log.info("reload configuration and send reload event");
        applicationContext.publishEvent(new ReloadApplicationEvent(this) );
    }

    @Override
    public Map<String, String> loadAll(String environment, String prefix) {
        return configurationSource.loadAll(environment, prefix);
    }

    @Override
    public String get(String environment, String key) {
        return configurationSource.get(environment, key);
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    public ConfigurationSource getConfigurationSource() {
        return configurationSource;
    }
}
