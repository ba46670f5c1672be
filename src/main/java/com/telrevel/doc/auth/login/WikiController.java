/*
 * Serves the front end's index.html for / and /doc-wiki, rewriting it on each request, and answers
 * other single-segment GET paths from configured custom path entries. getWikiContent reads the
 * page from the classpath and swaps in the logo and title from LicenseService. It then gathers
 * extra head markup (global CSS and head code when isPaidAuth() is true, plus an OnlyOffice script
 * tag) and inserts it before </head>. The file and settings are read again on each call, so
 * setting changes show on the next request.
 */
package com.telrevel.doc.auth.login;

import cn.hutool.core.io.IoUtil;

import com.telrevel.doc.config2.SystemConfigHolder;
import com.telrevel.doc.config2.SystemSettingProperties;
import com.telrevel.doc.enums.ErrorMessage;
import com.telrevel.doc.license.LicenseService;
import com.telrevel.doc.vo.AuthCodeBeanVo;
import com.telrevel.doc.x.result.ApiResult;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.RegExUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class WikiController {
	private static Logger logger = LoggerFactory.getLogger(WikiController.class);
	
	@Resource
	LicenseService systemAuthService;
	
	@ResponseBody
	@GetMapping(value = "/", produces = "text/html")
	public String home() {
		return getWikiContent();
	}
	
	@ResponseBody
	@GetMapping(value = "/doc-wiki", produces = "text/html")
	public String wiki() {
		return getWikiContent();
	}
	
	@ResponseBody
	@GetMapping(value = "/{resource}", produces = "text/plain")
	public String resource(@PathVariable("resource") String resource) {
		List<SystemSettingProperties.CustomPath> customPaths = SystemConfigHolder.getSystemSetting().getCustomPaths();
		if (CollectionUtils.isEmpty(customPaths)) {
			// With no custom paths configured, every single-segment path gets an ok JSON body,
			// sent as text/plain.
			return ApiResult.ok().toJson();
		}
		// Matching is exact and case-sensitive, and the first equal entry wins, so later
		// duplicates are ignored.
		Optional<SystemSettingProperties.CustomPath> first = customPaths.stream().filter(item -> item.getPath().equals(resource))
				.findFirst();
		if (first.isPresent()) {
			// The configured result string is returned verbatim.
			return first.get().getResult();
		}
		return ApiResult.ok().toJson();
	}
	
	private String getWikiContent() {
		String page;
		try {
			ClassPathResource classPathResource = new ClassPathResource("/META-INF/resources/index.html");
			page = IoUtil.read(classPathResource.getInputStream(), StandardCharsets.UTF_8);
		} catch (Exception e) {
			logger.error("read index.html error：{}", e.getMessage());
			// If the file cannot be read, both HTML endpoints reply with a warn JSON body instead
			// of the page.
			return ApiResult.warn(ErrorMessage.LOAD_PAGE_ERROR).toJson();
		}
		StringBuilder cssBuilder = new StringBuilder();

		AuthCodeBeanVo authInfo = systemAuthService.getAuthInfo();
		if (authInfo != null) {
			if (StringUtils.isNotBlank(authInfo.getLogoUrl())) {
				// Only an icon link shaped like ./assets/wiki-logo.a1b2.png (word characters
				// between the dots) is rewritten; any other tag keeps its logo. Because
				// replacePattern uses regex replacement, a $ or \ in the URL is read as
				// replacement syntax.
				page = RegExUtils.replacePattern(page, "<link rel=\"icon\" href=\"\\./assets/wiki-logo\\.\\w+\\.png\"/>",
						"<link rel=\"icon\" href=\"" + authInfo.getLogoUrl() + "\"/>");
			}
			if (StringUtils.isNotBlank(authInfo.getTitle())) {
				// [^<]+ needs a non-empty title, so an empty <title></title> is left unchanged.
				page = RegExUtils.replacePattern(page, "<title>[^<]+</title>", "<title>" + authInfo.getTitle() + "</title>");
			}
		}
		SystemSettingProperties systemSetting = SystemConfigHolder.getSystemSetting();
		String globalCss = systemSetting.getGlobalCss();
		// Global CSS and head code are added only when they are set and isPaidAuth() is true, and
		// that check runs once for each.
		if (StringUtils.isNotBlank(globalCss) && systemAuthService.isPaidAuth()) {
			cssBuilder.append("<style type=\"text/css\">").append(globalCss).append("</style>\n");
		}
		String globalHeadCode = systemSetting.getGlobalHeadCode();
		if (StringUtils.isNotBlank(globalHeadCode) && systemAuthService.isPaidAuth()) {
			// The head code is inserted raw, while the CSS gets a style wrapper.
			cssBuilder.append(globalHeadCode).append("\n");
		}
		// OnlyOffice is on by default: a null flag counts as enabled, and the tag is added only
		// when a URL is also set.
		if (systemSetting.getOnlyOfficeEnable() == null || systemSetting.getOnlyOfficeEnable()) {
			// onlyoffice在线编辑
			String onlyofficeUrl = systemSetting.getOnlyOfficeUrl();
			if (StringUtils.isNotBlank(onlyofficeUrl)) {
				cssBuilder.append("<script type=\"text/javascript\" src=\"").append(onlyofficeUrl)
						.append("/web-apps/apps/api/documents/api.js\"></script>\n");
			}
		}
		if (cssBuilder.length() > 0) {
			// String.replace inserts the markup before every </head> occurrence, not only the
			// first.
			page = page.replace("</head>", cssBuilder + "</head>");
		}
		return page;
	}
}
