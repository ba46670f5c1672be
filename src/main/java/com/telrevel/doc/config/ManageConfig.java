/*
 * Spring service that reads three manage settings and, after injection, copies them into static
 * flags so code without the bean can read them.
 */
package com.telrevel.doc.config;

import java.util.Objects;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class ManageConfig {
	private Logger logger = LoggerFactory.getLogger(ManageConfig.class);
	/**
	 * These static flags stay false until init runs, so any read before then sees the defaults.
	 */
	public static boolean isDev = false;
	public static boolean isDebuggerLog = false;
	public static boolean isCustomizedNavigation = false;
	@Value("${aibp.doc.manage.env:}")
	private String manageEnv;
	@Value("${aibp.doc.manage.customized.navigation:false}")
	private boolean customizedNavigation;
	@Value("${aibp.doc.manage.logger.debugger:false}")
	private boolean loggerDebugger;

	@PostConstruct
	public void init() {
		// An empty or unset env never equals dev, so isDev is false then.
		isDev = Objects.equals(this.manageEnv, "dev");
		// Debug logging is on when the property is true or the env is dev; for example, env=dev
		// with logger.debugger=false still gives true.
		isDebuggerLog = this.loggerDebugger || isDev;
		isCustomizedNavigation = this.customizedNavigation;
	}
}
