/*
 * Spring MVC configuration that puts the AuthInterceptor bean in front of request handling.
 */
package com.telrevel.doc.interceptor;

import javax.annotation.Resource;

import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Puts the login and permission checks in front of every request.
 */
@Configuration
public class WebMvcConfig implements WebMvcConfigurer {
	@Resource
	private AuthInterceptor authInterceptor;

	@Override
	public void addInterceptors(InterceptorRegistry registry) {
		registry.addInterceptor(authInterceptor).addPathPatterns("/**");
	}
}
