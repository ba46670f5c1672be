package com.telrevel.doc.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.telrevel.doc.ai.enums.TaskStatus;
import com.telrevel.doc.data.repository.manage.entity.AiPage;

import java.util.List;

/**
 * 页面信息服务接口
 */
public interface AiPageService extends IService<AiPage> {
	
	/**
	 * 保存页面
	 */
	AiPage savePage(AiPage param);

	/**
	 * 删除页面
	 */
	void deletePageByKey(String pageKey);

	/**
	 * 修改标签
	 */
	void updatePageTags(String key, List<String> tags);

	/**
	 * 更新页面规则
	 */
    void applyPageRule(Long id, TaskStatus status);

	/**
	 * 刷新缓存
	 */
    void refreshPageCache();
}
