/*
 * Serves management endpoints for AI applications under /doc-wiki/ai-application. Handlers bind
 * form parameters into entities, parameter objects or an IdParam and forward them to
 * AiApplicationService. Every result except update's is wrapped with ApiResult.ok. Applications,
 * their statistics, their chats and their chat messages are all reached through this one service,
 * so the controller needs no call order and shares no state between requests.
 */
package com.telrevel.doc.controller;

import com.telrevel.doc.data.repository.manage.entity.AiAppChat;
import com.telrevel.doc.data.repository.manage.entity.AiAppChatMsg;
import com.telrevel.doc.data.repository.manage.entity.AiApplication;
import com.telrevel.doc.data.repository.manage.vo.AiAppChatMsgVo;
import com.telrevel.doc.x.annotation.Permission;
import com.telrevel.doc.param.IdParam;
import com.telrevel.doc.openapi.param.AiAppChatListParam;
import com.telrevel.doc.openapi.param.AiAppStatisticsTrendParam;
import com.telrevel.doc.openapi.param.PageRequest;
import com.telrevel.doc.x.result.ApiResult;
import com.telrevel.doc.x.result.Result;
import com.telrevel.doc.service.AiApplicationService;
import com.telrevel.doc.vo.AiAppStatisticTrendVo;
import com.telrevel.doc.vo.AiAppStatisticVo;
import com.telrevel.doc.vo.AiApplicationDetail;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * The same two authority names as the function controller apply to every endpoint here.
 */
@RestController
@Permission(authNames = {"SYSTEM_MANAGE", "AI_APP_MANAGE"})
@RequestMapping("/doc-wiki/ai-application")
public class AiApplicationController {

    @Resource
    AiApplicationService aiApplicationService;

    /**
     * 编辑
     */
    @PostMapping(value = "/update")
    public Result<Object> update(AiApplication aiApp) {
        // saveApp's return value is dropped, and the client receives an empty success result.
        aiApplicationService.saveApp(aiApp);
        return ApiResult.ok();
    }

    /**
     * 列表
     */
    @PostMapping(value = "/list")
    public Result<List<AiApplication>> list(AiApplication param, PageRequest<AiApplication> pageRequest) {
        // Filter fields and paging fields are bound from the same request parameters into param
        // and pageRequest.
        return ApiResult.ok(aiApplicationService.pageApps(param, pageRequest));
    }

    /**
     * 详情
     */
    @PostMapping(value = "/detail")
    public Result<AiApplicationDetail> detail(IdParam param) {
        // Detail returns an AiApplicationDetail built by loadAppDetail rather than the bare
        // AiApplication entity that list returns.
        return ApiResult.ok(aiApplicationService.loadAppDetail(param.getId()));
    }

    /**
     * 统计设置
     */
    @PostMapping(value = "/statistic")
    public Result<AiAppStatisticVo> statistic(IdParam param) {
        // Statistic settings for one application are looked up by id through loadAppSetting and
        // returned as an AiAppStatisticVo.
        return ApiResult.ok(aiApplicationService.loadAppSetting(param.getId()));
    }

    /**
     * 统计趋势
     */
    @PostMapping(value = "/statistic/trend")
    public Result<List<AiAppStatisticTrendVo>> statisticTrend(AiAppStatisticsTrendParam param) {
        // Trend data takes its criteria from AiAppStatisticsTrendParam alone and returns one
        // AiAppStatisticTrendVo per list entry.
        return ApiResult.ok(aiApplicationService.listAppItems(param));
    }

    /**
     * 会话列表
     */
    @PostMapping(value = "/chatList")
    public Result<List<AiAppChat>> chatList(AiAppChatListParam param, PageRequest<AiAppChat> pageRequest) {
        // Chat listing binds AiAppChatListParam for filters and a PageRequest typed to AiAppChat
        // for paging.
        return ApiResult.ok(aiApplicationService.pageChats(param, pageRequest));
    }

    /**
     * 日志列表
     */
    @PostMapping(value = "/chatLogList")
    public Result<List<AiAppChatMsgVo>> chatLogList(AiAppChatListParam param, PageRequest<AiAppChatMsg> pageRequest) {
        // The page request is typed to AiAppChatMsg rows, while the returned elements are
        // AiAppChatMsgVo views built by pageChatMsgs.
        return ApiResult.ok(aiApplicationService.pageChatMsgs(param, pageRequest));
    }

    /**
     * 对话列表
     */
    @PostMapping(value = "/chatMsgList")
    public Result<List<AiAppChatMsg>> chatMsgList(IdParam param) {
        // Messages of a single chat, chosen by id, come back as a plain list with no paging
        // parameters.
        return ApiResult.ok(aiApplicationService.listMessagesByChat(param.getId()));
    }

}
