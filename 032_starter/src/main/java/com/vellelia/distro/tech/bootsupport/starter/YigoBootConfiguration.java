/*
 * Spring configuration that loads a fixed classpath properties file and component-scans this
 * package and its subpackages, naming each discovered bean through FullBeanNameGenerator.
 */
package com.vellelia.distro.tech.bootsupport.starter;

import com.vellelia.distro.tech.bootsupport.starter.generator.FullBeanNameGenerator;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;

@Configuration
@PropertySource("classpath:/com/vellelia/distro/tech/bootsupport/starter/ServletContextBean.properties")
@ComponentScan(nameGenerator = FullBeanNameGenerator.class)
public class YigoBootConfiguration {

}
