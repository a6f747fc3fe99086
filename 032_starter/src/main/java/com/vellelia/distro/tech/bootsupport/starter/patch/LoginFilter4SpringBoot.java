package com.vellelia.distro.tech.bootsupport.starter.patch;

import com.vellelia.yes.mid.filter.LoginFilter;

/**
 * 平台登录过滤器在 Spring Boot 中注册的版本(由 YigoServerConfiguration 注册在主页面上):
 * 没有有效会话的请求转到登录页(init param "loginpage").
 */
public class LoginFilter4SpringBoot extends LoginFilter {

}
