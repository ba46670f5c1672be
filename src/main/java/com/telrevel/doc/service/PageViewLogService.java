/*
 * Declares page view log operations over MyBatis-Plus IService, which supplies generic CRUD, and
 * adds a save call plus two paged listings that return view objects.
 */
package com.telrevel.doc.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.telrevel.doc.openapi.param.PageRequest;
import com.telrevel.doc.openapi.param.PageViewLogListParam;
import com.telrevel.doc.x.result.Result;
import com.telrevel.doc.vo.PageViewLogVo;
import com.telrevel.doc.data.repository.manage.entity.PageViewLog;

import java.util.List;

public interface PageViewLogService extends IService<PageViewLog> {

    /**
     * Pages over the entity type but returns view objects.
     */
    Result<List<PageViewLogVo>> pageViewLogs(PageViewLogListParam param, PageRequest<PageViewLog> pageViewLogPageRequest);

    void savePageView(PageViewLog pageViewLog);

    /**
     * Takes the same parameters as pageViewLogs.
     */
    Result<List<PageViewLogVo>> userViewList(PageViewLogListParam param, PageRequest<PageViewLog> pageViewLogPageRequest);
}
