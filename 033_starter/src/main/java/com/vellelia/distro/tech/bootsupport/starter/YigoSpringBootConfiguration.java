/*
 * Declares a Spring configuration that component-scans this package and its subpackages.
 */
package com.vellelia.distro.tech.bootsupport.starter;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan
public class YigoSpringBootConfiguration {
}
