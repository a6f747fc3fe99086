/*
 * Loads this module's beans through a component scan, but only when a nested Spring condition
 * finds the module enabled in the environment under the yigo2-distro.basesvc namespace.
 */
package com.vellelia.distro.tech.bootsupport.yigobasesvc;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.type.AnnotatedTypeMetadata;

@Configuration
@Conditional(BaseSvcConfiguration.BaseSvcCondition.class)
@ComponentScan
public class BaseSvcConfiguration {

    public static final String STARTER_BASE_NAMESPACE = "yigo2-distro.basesvc";

    public static class BaseSvcCondition implements Condition {

        @Override
        public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
            // A missing property defaults to "true", so the module is on unless disabled.
            // Boolean.parseBoolean accepts only a case-insensitive "true", so a value such as
            // "yes" or "1" turns it off.
            String bool = context.getEnvironment().getProperty(STARTER_BASE_NAMESPACE + ".enabled", Boolean.TRUE.toString());

            return Boolean.parseBoolean(bool);
        }
    }
}
