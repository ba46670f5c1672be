package com.telrevel.doc.data.repository.manage.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.telrevel.doc.data.repository.manage.entity.WikiStatisticsPageDt;

/**
 * 页面日活统计表(WikiStatisticsPageDt)表数据库访问层
 *
 */
public interface WikiStatisticsPageDtMapper extends BaseMapper<WikiStatisticsPageDt> {


}
