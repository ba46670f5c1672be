package com.telrevel.doc.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.telrevel.doc.data.repository.manage.entity.WikiStatisticsActionFlow;
import com.telrevel.doc.enums.PageStatColumn;

/**
 * <p>
 * 空间操作行为记录表 服务类
 * </p>
 *
 */
public interface WikiStatisticsActionFlowManager extends IService<WikiStatisticsActionFlow> {

    /**
     * 记录行为
     * @param pageStatColumn 操作行为
     * @param spaceKeyId 空间ID
     * @param pageIdVal 页面ID
     * @param entityKey 点赞评论ID
     */
    void recordActionFlow(PageStatColumn pageStatColumn, Long spaceKeyId, Long pageIdVal, Long entityKey);
}
