/*
 * Makes the files under classpath:/wechat/ available as static resources at the URL path /wechat/.
 */
package com.vellelia.distro.prod.wechat.cp.impl;

import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration
public class WxStaticResourceWebMvcConfigurer implements WebMvcConfigurer {
    public void addResourceHandlers(ResourceHandlerRegistry registry) {
	registry.addResourceHandler("/wechat/**").addResourceLocations("classpath:/wechat/"); // 映射到classpath下的wechat目录
    }
}
