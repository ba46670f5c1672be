package com.telrevel.doc.service;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.service.IService;
import com.telrevel.doc.data.repository.manage.entity.WikiStatisticsPageDt;
import com.telrevel.doc.openapi.param.WikiStatisticsPageParam;

import java.util.List;

/**
 * <p>
 *  空间统计页面汇总 服务类
 * </p>
 *
 */
public interface WikiStatisticsPageDtManager extends IService<WikiStatisticsPageDt> {

    /**
     * 空间统计-页面汇总分页查询
     * @param wikiStatisticsPageParam 参数
     * @return WikiStatisticsPageDt
     */
    IPage<WikiStatisticsPageDt> pagePageStatistics(WikiStatisticsPageParam wikiStatisticsPageParam);

    /**
     * 每日各个空间统计页面指标数据
     * @param wikiStatisticsPageParam 参数
     * @return List<WikiStatisticsPageDt>
     */
    List<WikiStatisticsPageDt> listPageStatistics(WikiStatisticsPageParam wikiStatisticsPageParam);

}
