/*
 * Handles two jobs: resolving and fetching links, and managing password-protected blocks inside
 * document content. A protected block is either a Markdown fence opened with ```protected or an
 * HTML pre.language-protected > code element. Its text is key=value metadata lines, then a line
 * starting with ---, then the protected body. The clean methods strip password lines and the body
 * before content goes back out for editing. The validate methods look for the block whose key
 * matches, compare its password and return the body on success. Both dispatch on docType: 1 is
 * HTML, 2 is Markdown, and 6 is JSON whose description field holds Markdown.
 */
package com.telrevel.doc.util;

import cn.hutool.core.io.file.FileNameUtil;
import cn.hutool.core.util.ArrayUtil;
import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.telrevel.doc.config.ManageConfig;
import com.telrevel.doc.user.UserContext;
import com.telrevel.doc.vo.ProtectedValidateVo;

import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 链接处理及文档内容加密保护块相关的工具方法
 */
public class ProtectedContentUtils {
	private final static Logger logger = LoggerFactory.getLogger(ProtectedContentUtils.class);
	/**
	 * Entries are lowercase and ArrayUtil.contains compares exactly, so an upper-case suffix such
	 * as PNG does not match and falls through to the later checks.
	 */
	private static final String[] imageExtNameArr = new String[]{"jpg", "jpeg", "png", "gif", "bmp", "webp"};

	/**
	 * 获取图片类型，默认返回png，判断逻辑：url后缀 -> content-disposition中 -> 默认返回png
	 * @param url
	 * @param contentDisposition
	 * @return java.lang.String
	 */
	public static String getImageExtName(String url, String contentDisposition) {
		final String extName = FileNameUtil.extName(url);
		if (ArrayUtil.contains(imageExtNameArr, extName)) {
			return extName;
		}
		if (StringUtils.isBlank(contentDisposition)) {
			return "png";
		}
		// Example: attachment; filename="a.jpg" splits into parts; the trimmed filename="a.jpg"
		// splits at = into filename and "a.jpg", the quotes are stripped and jpg is returned.
		for (String it : contentDisposition.split(";")) {
			final String[] split = it.trim().split("=");
			if (split.length < 2) {
				continue;
			}
			if (!StringUtils.startsWith(split[0], "filename")) {
				continue;
			}
			final String disFileExtName = FileNameUtil.extName(
				StringUtils.removeEnd(StringUtils.removeStart(split[1].trim(), "\""), "\""));
			if (ArrayUtil.contains(imageExtNameArr, disFileExtName)) {
				return disFileExtName;
			}
			// Only the first part whose name starts with filename is checked; if its extension is
			// not an image type, the loop stops and png is the result.
			break;
		}
		return "png";
	}

	/**
	 * 获取url的域名 不带最后的/
	 * @param url
	 * @return
	 */
	public static String getUrlHostName(String url) {
		if (StringUtils.isBlank(url)) {
			return url;
		}
		try {
			if (!url.startsWith("http://") && !url.startsWith("https://")) {
				url = "http://" + url;
			}
			URI uri = new URI(url);
			if(uri.getPort() == -1){
				return uri.getHost();
			}else{
				return uri.getHost() + ":" + uri.getPort();
			}
		} catch (Exception e) {
			logger.error("解析域名信息失败：" + e.getMessage());
			return url;
		}
	}
	
	/**
	 * 下载文件，相对地址会补全为完整地址
	 * @param url
	 * @return
	 */
	public static HttpResponse downloadFile(String url, int readTimeout) {
		// 处理相对地址的情况
		url = ProtectedContentUtils.getFullUrl(url);
		// The connection timeout is fixed at 5000 ms, while the read timeout comes from the
		// caller.
		return HttpRequest.get(url).setConnectionTimeout(5000).setReadTimeout(readTimeout).execute();
	}
	
	/**
	 * 获取补全后的链接地址
	 * @param url
	 * @return
	 */
	public static String getFullUrl(String url) {
		String domainUri = UserContext.getRequestDomainUri();
		return getFullUrl(url, domainUri);
	}
	
	/**
	 * 获取补全后的链接地址
	 * @param url
	 * @param domainUri
	 * @return
	 */
	public static String getFullUrl(String url, String domainUri) {
		if (!ProtectedContentUtils.isStartHttp(url)) {
			if (ManageConfig.isDev) {
				domainUri = domainUri.replace("all.com", "all.com:8083");
			}
			// The relative path is joined to the domain by plain concatenation, so the caller must
			// supply the slash between them. When ManageConfig.isDev is set, the domain first has
			// the fixed text replaced.
			url = domainUri + url;
		}
		return url;
	}
	
	/**
	 * 检查是不是http链接，方便处理相对路径的情况
	 * @param url
	 * @return boolean
	 */
	public static boolean isStartHttp(String url) {
		return StringUtils.startsWithIgnoreCase(url, "http://") || StringUtils.startsWithIgnoreCase(url, "https://");
	}
	
	/**
	 * 检测两个URL的域名或IP地址是否相同或属于同一个二级域名下
	 * @param url1
	 * @param url2
	 * @return boolean
	 */
	public static boolean isSameDomainOrIp(String url1, String url2) {
		try {
			URL parsedUrl1 = new URL(url1);
			URL parsedUrl2 = new URL(url2);
			// 检查域名是否相同
			if (StringUtils.equalsIgnoreCase(parsedUrl1.getHost(), parsedUrl2.getHost())) {
				return true;
			}
			// 检查是否属于同一个二级域名下
			return StringUtils.equalsIgnoreCase(getTopLevelDomain(parsedUrl1.getHost()), getTopLevelDomain(parsedUrl2.getHost()));
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * 获取输入域名的二级域名
	 * @param domain
	 * @return java.lang.String
	 */
	private static String getTopLevelDomain(String domain) {
		String[] parts = domain.split("\\.");
		if (parts.length >= 2) {
			return parts[parts.length - 2] + "." + parts[parts.length - 1];
		}
		return null;
	}


	// 清理整个应用内容中各页面的加密保护块
	public static String progressIntegrateProtected(String appContent) {
		// The input is a JSON array of menu entries. Only page entries at the top level, and page
		// children directly under a dropdown entry, have their pageContent cleaned as Markdown.
		// Other entries pass through unchanged.
		JSONArray appContentArray = JSON.parseArray(appContent);
		for (int i = 0; i < appContentArray.size(); i++) {
			JSONObject pageContentObj = appContentArray.getJSONObject(i);
			if (Objects.equals(pageContentObj.getString("menuType"), "page")) {
				pageContentObj.put("pageContent", progressProtected(pageContentObj.getString("pageContent"), 2));
			} else if (Objects.equals(pageContentObj.getString("menuType"), "dropdown")) {
				JSONArray children = pageContentObj.getJSONArray("children");
				for (int j = 0; j < children.size(); j++) {
					JSONObject childContentObj = children.getJSONObject(j);
					if (Objects.equals(childContentObj.getString("menuType"), "page")) {
						childContentObj.put("pageContent", progressProtected(childContentObj.getString("pageContent"), 2));
					}
				}
			}
		}
		return appContentArray.toJSONString();
	}
	
	/**
	 * 判断内容是否加密处理
	 * @param docContent
	 * @param docType
	 * @return java.lang.String
	 */
	public static String progressProtected(String docContent, Integer docType) {
		// Blank content or a missing type is returned as is, and so is any type other than 1, 2 or
		// 6.
		if (StringUtils.isBlank(docContent) || docType == null) {
			return docContent;
		}
		if (Objects.equals(docType, 1)) {
			return cleanHtmlProtectedBlocks(docContent);
		} else if (Objects.equals(docType, 2)) {
			return cleanMdProtectedBlocks(docContent);
		} else if (Objects.equals(docType, 6)) {
			// For type 6 only the description field is cleaned; the rest of the JSON object is
			// written back unchanged.
			JSONObject docContentObj = JSON.parseObject(docContent);
			docContentObj.put("description", cleanMdProtectedBlocks(docContentObj.getString("description")));
			return docContentObj.toJSONString();
		}
		return docContent;
	}
	
	/**
	 * 判断文档密码是否正确
	 * @param docContent
	 * @param docType
	 * @param docPassword
	 * @param docKey
	 * @return ProtectedValidateVo
	 */
	public static ProtectedValidateVo validateProtectedPassword(String docContent, Integer docType, String docPassword, String docKey) {
		// If any input is blank or the type is missing, a fresh vo is returned without searching.
		if (StringUtils.isAnyBlank(docContent, docPassword, docKey) || docType == null) {
			return new ProtectedValidateVo();
		}
		if (Objects.equals(docType, 1)) {
			return validateHtmlProtectedPassword(docContent, docPassword, docKey);
		} else if (Objects.equals(docType, 2)) {
			return validateMdProtectedPassword(docContent, docPassword, docKey);
		} else if (Objects.equals(docType, 6)) {
			JSONObject docContentObj = JSON.parseObject(docContent);
			return validateMdProtectedPassword(docContentObj.getString("description"), docPassword, docKey);
		}
		return new ProtectedValidateVo();
	}

	/**
	 * Walks each protected code element in document order. Lines before the first --- line are
	 * parsed as metadata and lines after it form the body. Keys are trimmed and lowercased, values
	 * trimmed, and a line is split only at its first =.
	 */
	public static ProtectedValidateVo validateHtmlProtectedPassword(String html, String docPassword, String docKey) {
		ProtectedValidateVo vo = new ProtectedValidateVo();
		Document doc = Jsoup.parse(html);

		// 选择所有 pre.language-protected 下的 code 元素
		Elements preElements = doc.select("pre.language-protected > code");

		for (Element preElement : preElements) {
			boolean inMetaSection = false;
			StringBuilder newProtectedContent = new StringBuilder();

			String markdown = preElement.wholeText();
			String[] lines = markdown.split("\\r?\\n");
			Map<String, String> metaData = new HashMap<>();

			for (String line : lines) {
				if (!inMetaSection && line.trim().startsWith("---")) {
					inMetaSection = true;
					continue;
				}

				if (inMetaSection) {
					// 分隔线之后的内容为受保护的正文
					newProtectedContent.append(line).append("\n");
				} else if (line.toLowerCase().contains("=")) {
					String[] keyValue = line.split("=", 2);
					if (keyValue.length == 2) {
						metaData.put(keyValue[0].trim().toLowerCase(), keyValue[1].trim());
					}
				}
			}

			// The first block whose key equals docKey decides the result and is returned even on a
			// wrong password. The body is set only when the password matches. If no key matches,
			// the fresh vo is returned.
			if (StringUtils.equals(metaData.get("key"), docKey)) {
				vo.setValidate(StringUtils.equals(metaData.get("password"), docPassword));
				if (vo.isValidate()) {
					vo.setContent(newProtectedContent.toString().trim());
				}
				return vo;
			}
		}
		return vo;
	}

	/**
	 * Follows the same metadata, body and first-matching-key rules as the HTML version, applied to
	 * each ```protected fence. The lazy match ends a block at the next triple backtick.
	 */
	public static ProtectedValidateVo validateMdProtectedPassword(String markdown, String docPassword, String docKey) {
		ProtectedValidateVo vo = new ProtectedValidateVo();
		Pattern protectedPattern = Pattern.compile("```protected([\\s\\S]*?)```", Pattern.MULTILINE);
		Matcher matcher = protectedPattern.matcher(markdown);

		while (matcher.find()) {
			boolean inMetaSection = false;
			StringBuilder newProtectedContent = new StringBuilder();

			String protectedContent = matcher.group(1).trim();
			String[] lines = protectedContent.split("\\r?\\n");
			Map<String, String> metaData = new HashMap<>();


			for (String line : lines) {
				if (!inMetaSection && line.trim().startsWith("---")) {
					inMetaSection = true;
					continue;
				}

				if (inMetaSection) {
					// 分隔线之后的内容为受保护的正文
					newProtectedContent.append(line).append("\n");
				} else if (line.toLowerCase().contains("=")) {
					String[] keyValue = line.split("=", 2);
					if (keyValue.length == 2) {
						metaData.put(keyValue[0].trim().toLowerCase(), keyValue[1].trim());
					}
				}
			}

			if (StringUtils.equals(metaData.get("key"), docKey)) {
				vo.setValidate(StringUtils.equals(metaData.get("password"), docPassword));
				if (vo.isValidate()) {
					vo.setContent(newProtectedContent.toString().trim());
				}
				return vo;
			}
		}
		return vo;
	}
	
	/**
	 * 清除md格式中 protected 相关的 内容, 添加/修改 页面上编辑时，不需要该格式
	 *
	 * @param markdown
	 * @return java.lang.String
	 */
	public static String cleanMdProtectedBlocks(String markdown) {
		// 匹配从三个反引号开始，到三个反引号结束的内容
		Pattern protectedPattern = Pattern.compile("```protected([\\s\\S]*?)```", Pattern.MULTILINE);
		// Example: a block holding key=a, password=b, ---, secret becomes a fence with key=a and
		// --- only. The password line is dropped, the --- line is kept, and everything after it is
		// discarded.
		Matcher matcher = protectedPattern.matcher(markdown);
		StringBuffer sb = new StringBuffer();

		while (matcher.find()) {
			String protectedContent = matcher.group(1).trim();
			StringBuilder newProtectedContent = new StringBuilder();
			String[] lines = protectedContent.split("\\r?\\n");

			for (String line : lines) {
				// 如果遇到以'---'开头的行，则停止处理
				if (line.trim().startsWith("---")) {
					newProtectedContent.append("---").append("\n");
					break;
				}
				// 将除了password行之外的所有内容添加到新内容
				if (!isPasswordLine(line)) {
					newProtectedContent.append(line).append("\n");
				}
			}

			// 在原始Markdown文本中替换密码保护块
			matcher.appendReplacement(sb, Matcher.quoteReplacement("```protected\n" + newProtectedContent.toString().trim() + "\n```"));
		}

		// Copies the text after the last block, and the whole input when there are no blocks.
		matcher.appendTail(sb);
		return sb.toString();
	}

	/**
	 * 按照元数据的解析规则判断该行是否为password行
	 * @param line
	 * @return boolean
	 */
	private static boolean isPasswordLine(String line) {
		String[] keyValue = line.split("=", 2);
		// Matches keys such as Password or password with surrounding spaces, mirroring how the
		// validate methods parse metadata keys.
		return keyValue.length == 2 && "password".equals(keyValue[0].trim().toLowerCase());
	}

	/**
	 * Applies the same stripping as the Markdown version to each protected code element.
	 */
	private static String cleanHtmlProtectedBlocks(String html) {
		try {
			Document doc = Jsoup.parse(html);

			// 选择所有 pre.language-protected 下的 code 元素
			Elements preElements = doc.select("pre.language-protected > code");

			for (Element preElement : preElements) {
				String protectedContent = preElement.wholeText();
				StringBuilder newProtectedContent = new StringBuilder();
				String[] lines = protectedContent.split("\\r?\\n");

				for (String line : lines) {
					// 如果遇到以'---'开头的行，则停止处理
					if (line.trim().startsWith("---")) {
						newProtectedContent.append("---").append("\n");
						break;
					}
					// 将除了password行之外的所有内容添加到新内容
					if (!isPasswordLine(line)) {
						newProtectedContent.append(line).append("\n");
					}
				}

				// 在原始HTML文本中替换密码保护块
				preElement.text(newProtectedContent.toString().trim());
            }

			// 返回处理后的HTML
			return doc.body().html();
		} catch (Exception e) {
			logger.error("cleanProtectedBlocks error", e);
			return html;
		}
	}

}
