/*
 * Spring condition that lets a configuration class or bean method apply only when at least one
 * property exists under a given prefix.
 */
package la.renzhen.rtpt.spring.boot.conditional;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.boot.bind.RelaxedPropertyResolver;
import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.context.annotation.Conditional;
import org.springframework.core.type.AnnotatedTypeMetadata;

@Documented
@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Conditional(ConditionalOnPrefixProperty.OnPrefixPropertyCondition.class)
public @interface ConditionalOnPrefixProperty {
    String value();

    class OnPrefixPropertyCondition implements Condition {
        @Override
        public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
            String prefix = (String) metadata.getAnnotationAttributes(ConditionalOnPrefixProperty.class.getName()).get("value");
            // The trailing dot matches whole segments: with value "rtpt.consul",
            // rtpt.consul.folder counts but rtpt.consulx does not. Relaxed names, such as dashed
            // or upper-case forms, are accepted too.
            return !new RelaxedPropertyResolver(context.getEnvironment()).getSubProperties(prefix + ".").isEmpty();
        }
    }
}
