package com.telrevel.doc.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.telrevel.doc.wecom.QywxMessageEnvelope;
import com.telrevel.doc.x.result.ApiResult;
import com.telrevel.doc.data.repository.manage.entity.AiThirdPartyConfig;

import java.util.List;

/**
 * 第三方接口配置接口
 */
public interface AiThirdPartyConfigService extends IService<AiThirdPartyConfig>  {

	/**
	 * 新增或修改第三方配置
	 */
	ApiResult<AiThirdPartyConfig> saveThirdPartyConfig(AiThirdPartyConfig param);

	/**
	 * 加载第三方配置
	 */
	ApiResult<AiThirdPartyConfig> loadThirdPartyConfig(Long id);

	/**
	 * 查询配置信息
	 */
    AiThirdPartyConfig findConfigByCode(String configCode);

	/**
	 * 构建第三方配置Token
	 */
	String buildConfigToken(String tenantId);

	/**
	 * 构建地址
	 */
	String buildThirdPartyUrl(String globalPath, String path, String key, String value);

    /**
     * 绑定第三方配置
     */
	AiThirdPartyConfig bindThirdPartyConfig(String user, String configCode, String appId, QywxMessageEnvelope msgEnvelope);

    /**
     * 查询第三方列表
     */
	List<AiThirdPartyConfig> listThirdPartyConfigs(AiThirdPartyConfig param);
}
