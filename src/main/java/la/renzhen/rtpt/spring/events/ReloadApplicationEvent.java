/*
 * Spring application event whose source is a ConfigurationSource, which callers get back typed
 * through getEventSource.
 */
package la.renzhen.rtpt.spring.events;

import la.renzhen.rtpt.config.ConfigurationSource;

import org.springframework.context.ApplicationEvent;

public class ReloadApplicationEvent extends ApplicationEvent {
    public ReloadApplicationEvent(ConfigurationSource source) {
        super(source);
    }

    public ConfigurationSource getEventSource() {
        // The cast holds because the only constructor passes a ConfigurationSource to the
        // superclass as source.
        return (ConfigurationSource)this.source;
    }
}
