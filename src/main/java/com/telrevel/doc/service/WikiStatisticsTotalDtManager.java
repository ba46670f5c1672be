package com.telrevel.doc.service;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.service.IService;
import com.telrevel.doc.data.repository.manage.entity.WikiStatisticsTotalDt;
import com.telrevel.doc.openapi.param.WikiStatisticsPageParam;

/**
 * <p>
 * 空间统计总汇总表 服务类
 * </p>
 *
 */
public interface WikiStatisticsTotalDtManager extends IService<WikiStatisticsTotalDt> {

    /**
     * 每日整体汇总空间数据
     * @param wikiStatisticsPageParam 参数
     * @return IPage<WikiStatisticsTotalDt>
     */
    IPage<WikiStatisticsTotalDt> pageTotalStatistics(WikiStatisticsPageParam wikiStatisticsPageParam);

    /**
     * 空间统计汇总 count
     * @param wikiStatisticsPageParam 参数
     * @return WikiStatisticsTotalDt
     */
    WikiStatisticsTotalDt getTotalStatistics(WikiStatisticsPageParam wikiStatisticsPageParam);
}
