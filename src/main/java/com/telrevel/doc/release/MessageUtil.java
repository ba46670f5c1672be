/*
 * Builds user-facing messages straight from ErrorMessage texts and maps language codes to Locale.
 * The extra method names are aliases that delegate to format or toLocale.
 */
package com.telrevel.doc.release;

import com.telrevel.doc.enums.ErrorMessage;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * 提示信息工具类，没有多语言资源文件，直接使用枚举中的文本，{0}等占位符按参数填充
 */
public class MessageUtil {

	public static String getMessage(ErrorMessage errorMessage, Object... args) {
		return format(errorMessage, args);
	}

	public static String format(ErrorMessage errorMessage, Object... args) {
		if (errorMessage == null) {
			return null;
		}
		String text = errorMessage.getMessage();
		// Without arguments the text is returned untouched, so MessageFormat quoting and
		// placeholder rules apply only when arguments are given.
		if (args == null || args.length == 0) {
			return text;
		}
		// 参数按字符串填充，数字不加千分位
		return MessageFormat.format(text, Arrays.stream(args).map(String::valueOf).toArray());
	}

	public static String resolveMessage(ErrorMessage errorMessage) {
		return getMessage(errorMessage);
	}

	public static String getDateFormat(ErrorMessage errorMessage) {
		return getMessage(errorMessage);
	}

	/**
	 * 语言代码（如zh-CN、en-US）转Locale，为空时使用默认语言，都为空时使用zh-CN
	 */
	public static Locale toLocale(String language, String defaultLanguage) {
		// Example: (null, "") gives zh-CN, and (" ", "en-US") gives en-US.
		String lang = StringUtils.defaultIfBlank(language, StringUtils.defaultIfBlank(defaultLanguage, "zh-CN"));
		return Locale.forLanguageTag(lang);
	}

	public static Locale resolveLocale(String language, String defaultLanguage) {
		return toLocale(language, defaultLanguage);
	}
}
