/*
 * Holds the AI settings for chat, vector embedding and reranking providers, with Lombok generating
 * the plain accessors. Derived checks decide which features are on: vector or rerank counts as
 * closed when its product value is blank or exactly "close", rerank is on only if its product is
 * active and the enableRerank flag is set, and deep think defaults to on when unset.
 */
package com.telrevel.doc.config2;

import java.util.Objects;

import lombok.Data;
import org.apache.commons.lang3.StringUtils;

@Data
public class AiSettingProperties {
	private String milvusHost;
	private Integer milvusPort;
	private String chatProduct;
	private String chatFangZhouApiKey;
	private String chatFangZhouEndpointId;
	private String chatBaiLianApiKey;
	private String chatBaiLianModel;
	private String chatQianFanAccessKey;
	private String chatQianFanSecretKey;
	private String chatQianFanModel;
	private String chatOpenaiUrl;
	private String chatOpenaiApiSecret;
	private String chatOpenaiModel;
	/**
	 * Boxed so null can mean unset, which isEnableDeepThink treats as enabled.
	 */
	private Boolean enableDeepThink;

	private Integer historyChatNum;
	private String promptText;
	private Integer searchNum;
	private String searchMode;
	private Float searchScore;

	private String vectorProduct;
	private String vectorFangZhouApiKey;
	private String vectorFangZhouEndpointId;
	private String vectorBaiLianApiKey;
	private String vectorBaiLianModel;
	private String vectorQianFanAccessKey;
	private String vectorQianFanSecretKey;
	private String vectorQianFanModel;
	private String vectorOpenaiUrl;
	private String vectorOpenaiApiSecret;
	private String vectorOpenaiModel;
	private String vectorBuiltInModel;
	private Integer segmentCharacter;

	private String rerankProduct;
	private boolean enableRerank;
	private String rerankBaiLianApiKey;
	private String rerankBaiLianModel;
	private String rerankQianFanAccessKey;
	private String rerankQianFanSecretKey;
	private String rerankQianFanModel;
	private String rerankVllmUrl;
	private String rerankVllmSecret;
	private String rerankVllmModel;
	
	// deep think is on unless explicitly disabled
	public boolean isEnableDeepThink() {
		return this.enableDeepThink == null || this.enableDeepThink;
	}

	/**
	 * Lombok skips its own getter for enableRerank because this one exists, so callers get the
	 * combined check.
	 */
	public boolean isEnableRerank() {
		// Example: product "close" with the flag true yields false, as does a blank product.
		return this.rerankEnable() && this.enableRerank;
	}

	public boolean rerankClosed() {
		// The match is case-sensitive, so "Close" counts as an active product.
		return StringUtils.isBlank(this.rerankProduct) || Objects.equals(this.rerankProduct, "close");
	}

	public boolean rerankEnable() {
		return !this.rerankClosed();
	}


	public boolean vectorClosed() {
		// Same closed rule as rerank.
		return StringUtils.isBlank(this.vectorProduct) || Objects.equals(this.vectorProduct, "close");
	}

	public boolean vectorEnable() {
		return !this.vectorClosed();
	}
}
