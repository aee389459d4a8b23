/*
 * Declares the typed settings, a greeting text and a count, that the example application logs.
 */
package la.renzhen.rtpt.example;

import la.renzhen.rtpt.config.FluentConfiguration;

@FluentConfiguration
public interface ExampleSettings {

    String greeting();

    int count();
}
