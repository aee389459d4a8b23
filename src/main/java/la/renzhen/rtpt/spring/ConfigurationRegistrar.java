/*
 * Scans chosen packages for interfaces annotated with FluentConfiguration and registers a
 * ConfigurationBeanFactory definition for each one, so the interface can be injected like a bean.
 * It runs when a class carrying EnableConfigurationRegistrar is processed, after Spring has
 * supplied the environment and resource loader through the Aware setters. Packages come from the
 * annotation value, else from ComponentScan on the same class, else from that class's own package.
 * Every registered factory refers to a bean named configurationProvider, which the context has to
 * provide.
 */
package la.renzhen.rtpt.spring;

import java.util.Map;
import java.util.Set;

import la.renzhen.rtpt.EnableConfigurationRegistrar;
import la.renzhen.rtpt.config.FluentConfiguration;
import la.renzhen.rtpt.spring.beans.ConfigurationBeanFactory;

import org.springframework.beans.factory.annotation.AnnotatedBeanDefinition;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.BeanDefinitionHolder;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.BeanDefinitionReaderUtils;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.context.EnvironmentAware;
import org.springframework.context.ResourceLoaderAware;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.ImportBeanDefinitionRegistrar;
import org.springframework.core.annotation.AnnotationAttributes;
import org.springframework.core.env.Environment;
import org.springframework.core.io.ResourceLoader;
import org.springframework.core.type.AnnotationMetadata;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.util.ClassUtils;

@Configuration
public class ConfigurationRegistrar implements ImportBeanDefinitionRegistrar, EnvironmentAware, ResourceLoaderAware {

    Environment environment;

    ResourceLoader resourceLoader;

    @Override
    public void registerBeanDefinitions(AnnotationMetadata importingClassMetadata, BeanDefinitionRegistry registry) {


        // getScanner reads the environment field, so it relies on setEnvironment having run
        // already.
        ClassPathScanningCandidateComponentProvider scanner = getScanner();
        scanner.setResourceLoader(resourceLoader);
        scanner.setEnvironment(environment);

        // Step 1: collect @EnableConfigurationRegistrar annotation info
        AnnotationAttributes annoAttrs = AnnotationAttributes
                .fromMap(importingClassMetadata.getAnnotationAttributes(EnableConfigurationRegistrar.class.getName()));
        // Explicit packages take priority over every fallback below.
        String[] scanPackages = annoAttrs.getStringArray("value");

        if (scanPackages.length == 0) {
            // Step 2: collect @ComponentScan annotation info if can be found
            scanPackages = getComponentScanValue(importingClassMetadata);
        }

        // Reached when neither annotation lists packages; for example, a bare annotation on
        // com.example.App scans com.example.
        if (scanPackages.length == 0) {
            // Step 3: treat current @EnableConfigurationRegistrar package as default scan package
            scanPackages = getDefaultScanPackage(importingClassMetadata);
        }


        // The scanner was built without default filters, so without this filter no class would be
        // found; isCandidateComponent then limits matches further to interfaces.
        scanner.addIncludeFilter(new AnnotationTypeFilter(FluentConfiguration.class));


        // Overlapping packages can find the same interface twice, and the second registration
        // under the same name then follows the registry's bean-overriding policy.
        for (String basePackage : scanPackages) {
            Set<BeanDefinition> candidateComponents = scanner.findCandidateComponents(basePackage);

            for (BeanDefinition candidateComponent : candidateComponents) {
                // Only annotated definitions carry the metadata needed to read the interface name;
                // any other definitions are skipped.
                if (candidateComponent instanceof AnnotatedBeanDefinition) {
                    AnnotatedBeanDefinition beanDefinition = (AnnotatedBeanDefinition) candidateComponent;
                    AnnotationMetadata annotationMetadata = beanDefinition.getMetadata();
                    // target interface name
                    String className = annotationMetadata.getClassName();


                    // building corresponding FactoryBean definition
                    BeanDefinitionBuilder definition = BeanDefinitionBuilder.genericBeanDefinition(ConfigurationBeanFactory.class);

                    // Fills the factory's remaining writable properties from beans of matching
                    // type.
                    definition.setAutowireMode(AbstractBeanDefinition.AUTOWIRE_BY_TYPE);

                    // The name is stored as a String, and the factory's String setter loads the
                    // class with Class.forName when properties are applied.
                    definition.addPropertyValue("configurationClass", className);
                    // Resolved by bean name, so a bean called exactly configurationProvider must
                    // exist or context startup fails.
                    definition.addPropertyReference("configurationProvider", "configurationProvider");

                    // The bean name is the interface's fully qualified name, e.g.
                    // com.example.DbConfig; type-based injection matches through the factory's
                    // getObjectType.
                    BeanDefinitionHolder holder = new BeanDefinitionHolder(definition.getBeanDefinition(), className);

                    BeanDefinitionReaderUtils.registerBeanDefinition(holder, registry);


                }
            }
        }

    }

    /**
     * Get the {@link ComponentScan#value()} array as default package in which
     * configuration interfaces can be found.
     *
     * @param importingClassMetadata
     * @return the {@link ComponentScan#value()}
     */
    private String[] getComponentScanValue(AnnotationMetadata importingClassMetadata) {
        Map<String, Object> annotationAttrs = importingClassMetadata
                .getAnnotationAttributes(ComponentScan.class.getName());

        String[] scanPackages = {};
        if (annotationAttrs != null) {
            AnnotationAttributes annoAttrs = AnnotationAttributes.fromMap(annotationAttrs);
            // basePackages is read first, and value only when it is empty.
            scanPackages = annoAttrs.getStringArray("basePackages");
            if (scanPackages.length == 0) {
                scanPackages = annoAttrs.getStringArray("value");
            }
        }

        return scanPackages;
    }

    /**
     * Get the default scan package in which configuration interfaces
     * can be found.
     *
     * @param importingClassMetadata
     * @return the qualified name of default scan package
     */
    private String[] getDefaultScanPackage(AnnotationMetadata importingClassMetadata) {
        String className = importingClassMetadata.getClassName();
        return new String[] { ClassUtils.getPackageName(className) };
    }

    protected ClassPathScanningCandidateComponentProvider getScanner() {

        // The false flag turns off default filters, so only explicitly added include filters
        // select classes.
        return new ClassPathScanningCandidateComponentProvider(false, environment) {
            @Override
            protected boolean isCandidateComponent(AnnotatedBeanDefinition beanDefinition) {
                // The default check rejects interfaces, so this override accepts interfaces only,
                // and only those carrying FluentConfiguration.
                return beanDefinition.getMetadata().isInterface()
                        && beanDefinition.getMetadata().hasAnnotation(FluentConfiguration.class.getName());
            }
        };
    }

    @Override
    public void setEnvironment(Environment environment) {
        this.environment = environment;
    }

    @Override
    public void setResourceLoader(ResourceLoader resourceLoader) {
        this.resourceLoader = resourceLoader;
    }
}
