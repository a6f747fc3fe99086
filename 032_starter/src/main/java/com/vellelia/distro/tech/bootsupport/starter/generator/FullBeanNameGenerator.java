/*
 * Names annotation-scanned beans that have no explicit name by their fully qualified class name
 * instead of the short default form.
 */
package com.vellelia.distro.tech.bootsupport.starter.generator;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.AnnotationBeanNameGenerator;

public class FullBeanNameGenerator extends AnnotationBeanNameGenerator {
    @Override
    protected String buildDefaultBeanName(final BeanDefinition definition) {
        return definition.getBeanClassName();
    }
}
