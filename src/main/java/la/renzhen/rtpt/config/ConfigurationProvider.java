/*
 * Contract for producing an instance of a given settings type, returned already typed as that
 * class.
 */
package la.renzhen.rtpt.config;

public interface ConfigurationProvider {

    <T> T invoke(Class<T> configurationClass);
}
