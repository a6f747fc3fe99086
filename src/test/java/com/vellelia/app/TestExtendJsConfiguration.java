/*
 * Defines one YigoExtendJavascriptProvider bean whose only script is test-extend/hello.js on the
 * test classpath. @AutoConfigureBefore places this configuration ahead of YigoBootConfiguration in
 * auto-configuration order.
 */
package com.vellelia.app;

import com.vellelia.distro.tech.bootsupport.starter.YigoBootConfiguration;
import com.vellelia.distro.tech.bootsupport.starter.api.YigoExtendJavascriptProvider;

import java.util.Collections;

import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.ClassPathResource;

/**
 * Tests only (src/test/resources/META-INF/spring.factories): a project script provider, so that
 * /project/extend.js is served by YigoProjectExtendJSFilter.
 */
@Configuration
@AutoConfigureBefore(YigoBootConfiguration.class)
public class TestExtendJsConfiguration {

	@Bean
	public YigoExtendJavascriptProvider testExtendJavascriptProvider() {
		// The provider is a functional interface, and each call returns a new one-element list.
		return () -> Collections.singletonList(new ClassPathResource("test-extend/hello.js"));
	}
}
