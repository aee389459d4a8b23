/*
 * Starts a Spring Boot application and, once it is up, logs the greeting and count read from an
 * ExampleSettings bean, which the context must supply or startup fails.
 */
package la.renzhen.rtpt.example;

import la.renzhen.rtpt.EnableConfigurationRegistrar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

@SpringBootApplication
@EnableConfigurationRegistrar
public class ExampleApplication {
    private static final Logger log = LoggerFactory.getLogger(ExampleApplication.class);

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    /**
     * Runs once after the context has started; Spring injects the settings bean by its type.
     */
    @Bean
    public CommandLineRunner logSettings(ExampleSettings settings) {
        return args -> log.info("greeting={}, count={}", settings.greeting(), settings.count());
    }
}
