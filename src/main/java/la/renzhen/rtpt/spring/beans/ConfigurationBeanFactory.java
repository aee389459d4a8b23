/*
 * Spring factory bean that turns a configuration interface into a singleton instance by asking the
 * ConfigurationProvider for an implementation of that class.
 */
package la.renzhen.rtpt.spring.beans;

import la.renzhen.rtpt.config.ConfigurationProvider;

import lombok.Data;

import org.springframework.beans.factory.FactoryBean;

@Data
public class ConfigurationBeanFactory<T> implements FactoryBean<T> {

    private Class<T> configurationClass;

    ConfigurationProvider configurationProvider;

    /**
     * Accepts a class name because the registrar supplies it as text; an unknown name fails with
     * ClassNotFoundException during bean creation.
     */
    public void setConfigurationClass(String configurationClass) throws ClassNotFoundException {
        this.configurationClass = (Class<T>) Class.forName(configurationClass);
    }

    @Override
    public T getObject() throws Exception{
        return configurationProvider.invoke(configurationClass);
    }

    @Override
    public Class<?> getObjectType() {
        return configurationClass;
    }

    @Override
    public boolean isSingleton() {
        return true;
    }
}
