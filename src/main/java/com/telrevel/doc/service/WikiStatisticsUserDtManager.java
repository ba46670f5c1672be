package com.telrevel.doc.service;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.service.IService;
import com.telrevel.doc.data.repository.manage.entity.WikiStatisticsUserDt;
import com.telrevel.doc.openapi.param.WikiStatisticsPageParam;

import java.util.List;

/**
 * <p>
 *  空间统计用户汇总 服务类
 * </p>
 *
 */
public interface WikiStatisticsUserDtManager extends IService<WikiStatisticsUserDt> {

    /**
     * 空间统计of用户行为
     * @param wikiStatisticsPageParam 统计参数
     * @return IPage<WikiStatisticsUserDt>
     */
    IPage<WikiStatisticsUserDt> pageUserStatistics(WikiStatisticsPageParam wikiStatisticsPageParam);

    /**
     * 空间统计of用户行为
     * @param wikiStatisticsPageParam 统计参数
     * @return List<WikiStatisticsUserDt>
     */
    List<WikiStatisticsUserDt> listUserStatistics(WikiStatisticsPageParam wikiStatisticsPageParam);
}
