package com.telrevel.doc.service;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.service.IService;
import com.telrevel.doc.data.repository.manage.entity.AiAppStatistic;
import com.telrevel.doc.openapi.param.PageRequest;

/**
 * AI应用统计表 服务类
 */
public interface AiAppStatisticManager extends IService<AiAppStatistic> {

    /**
     * 分页查询AI应用统计
     */
    IPage<AiAppStatistic> pageAppStatistics(AiAppStatistic record, PageRequest<AiAppStatistic> pageRequest);

    /**
     * 新增AI应用统计
     */
    AiAppStatistic addAppStatistic(AiAppStatistic record);

    /**
     * 删除AI应用统计
     */
    void deleteAppStatistic(Long id);
}
