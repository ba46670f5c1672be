/*
 * MyBatis-Plus CRUD for statistics action-flow records, plus statements bound by method name to
 * mapped SQL defined elsewhere. Days travel as integer keys.
 */
package com.telrevel.doc.data.repository.manage.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.telrevel.doc.data.repository.manage.entity.WikiStatisticsActionFlow;

import org.apache.ibatis.annotations.Param;

public interface WikiStatisticsActionFlowMapper extends BaseMapper<WikiStatisticsActionFlow> {

    void totalStatistics(@Param("startDt") Integer startDt, @Param("endDt") Integer endDt, @Param("resultDt") Integer resultDt, @Param("showDt") String showDt);

    void pageStatistics(@Param("startDt") Integer startDt, @Param("endDt") Integer endDt, @Param("resultDt") Integer resultDt, @Param("showDt") String showDt);

    void userStatistics(@Param("startDt") Integer startDt, @Param("endDt") Integer endDt, @Param("resultDt") Integer resultDt, @Param("showDt") String showDt);

    /**
     * Each delete statement takes one day key named dt.
     */
    void totalStatisticsDelete(@Param("dt") Integer dt);

    void pageStatisticsDelete(@Param("dt") Integer dt);

    void userStatisticsDelete(@Param("dt") Integer dt);

    void actionFlowDelete(@Param("dt") Integer dt);

    /**
     * The column to count is passed as a string alongside the day and three boxed ids.
     */
    void addNum(@Param("column") String column, @Param("dt") Integer dt, @Param("spaceId") Long spaceId, @Param("pageId") Long pageId, @Param("userId") Long userId);
}
