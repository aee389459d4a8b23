/*
 * Imports ConfigurationRegistrar through the annotated class, so that annotated configuration
 * interfaces get registered as beans.
 */
package la.renzhen.rtpt;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import la.renzhen.rtpt.spring.ConfigurationRegistrar;

import org.springframework.context.annotation.Import;

@Documented
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Import(ConfigurationRegistrar.class)
public @interface EnableConfigurationRegistrar {
    /**
     * Packages to scan; when empty the registrar falls back to ComponentScan packages, then to the
     * annotated class's own package.
     */
    String[] value() default {};
}
