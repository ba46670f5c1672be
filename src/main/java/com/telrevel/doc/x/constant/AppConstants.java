package com.telrevel.doc.x.constant;

/**
 * 系统常量
 */
public class AppConstants {
	/**
	 * AI请求及流式会话的超时时间（毫秒），5分钟
	 */
	public static final Long sessionTimeoutMillis = 5 * 60 * 1000L;

	/**
	 * 支持的语言
	 */
	public static final String[] supportedLocales = {"zh-CN", "en-US", "zh-HK", "zh-TW", "ko-KR", "ja-JP"};

	/**
	 * 中文停用词，搜索分词时不参与评分
	 */
	public static final String[] chineseStopWords = {"的", "了", "是", "在", "和", "与", "及", "或", "也", "就", "都", "而", "着",
			"被", "把", "让", "对", "从", "向", "于", "以", "之", "其", "这", "那", "有", "个", "一个", "我", "你", "他", "她", "它",
			"我们", "你们", "他们", "什么", "怎么", "如何", "为什么", "哪些", "哪个", "吗", "呢", "吧", "啊", "么", "请", "能", "会", "要"};
}
