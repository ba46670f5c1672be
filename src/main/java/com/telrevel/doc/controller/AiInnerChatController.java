/*
 * Offers statistics and chat-log endpoints for the internal AI chat under /doc-wiki/ai-inner-chat.
 * They mirror the statistics and chat endpoints of the application controller but carry no
 * application id. The statistic handler takes no parameters, and the listing handlers take
 * AiInnerChatListParam with a page request. Every handler forwards to AiInnerChatService and wraps
 * the result in ApiResult.ok.
 */
package com.telrevel.doc.controller;

import com.telrevel.doc.data.repository.manage.entity.AiInnerChat;
import com.telrevel.doc.data.repository.manage.entity.AiInnerChatMsg;
import com.telrevel.doc.data.repository.manage.vo.AiInnerChatMsgVo;
import com.telrevel.doc.x.annotation.Permission;
import com.telrevel.doc.param.IdParam;
import com.telrevel.doc.openapi.param.AiAppStatisticsTrendParam;
import com.telrevel.doc.openapi.param.AiInnerChatListParam;
import com.telrevel.doc.openapi.param.PageRequest;
import com.telrevel.doc.x.result.ApiResult;
import com.telrevel.doc.x.result.Result;
import com.telrevel.doc.service.AiInnerChatService;
import com.telrevel.doc.vo.AiAppStatisticTrendVo;
import com.telrevel.doc.vo.AiAppStatisticVo;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Only the SYSTEM_MANAGE authority name is listed here, unlike the two-name list on the
 * application controllers.
 */
@RestController
@Permission(authNames = {"SYSTEM_MANAGE"})
@RequestMapping("/doc-wiki/ai-inner-chat")
public class AiInnerChatController {

    @Resource
    AiInnerChatService aiInnerChatService;

    /**
     * 统计设置
     */
    @PostMapping(value = "/statistic")
    public Result<AiAppStatisticVo> statistic() {
        // With no request parameters, loadInnerChatConfig supplies a single AiAppStatisticVo for
        // the internal chat as a whole.
        return ApiResult.ok(aiInnerChatService.loadInnerChatConfig());
    }

    /**
     * 统计趋势
     */
    @PostMapping(value = "/statistic/trend")
    public Result<List<AiAppStatisticTrendVo>> statisticTrend(AiAppStatisticsTrendParam param) {
        // Trend criteria reuse the application trend parameter type, and the result is the same
        // AiAppStatisticTrendVo list shape.
        return ApiResult.ok(aiInnerChatService.listInnerChatItems(param));
    }

    /**
     * 会话列表
     */
    @PostMapping(value = "/chatList")
    public Result<List<AiInnerChat>> chatList(AiInnerChatListParam param, PageRequest<AiInnerChat> pageRequest) {
        // Filters come from AiInnerChatListParam and paging from a PageRequest typed to
        // AiInnerChat, both bound from one request.
        return ApiResult.ok(aiInnerChatService.pageChatsByScope(param, pageRequest));
    }

    /**
     * 日志列表
     */
    @PostMapping(value = "/chatLogList")
    public Result<List<AiInnerChatMsgVo>> chatLogList(AiInnerChatListParam param, PageRequest<AiInnerChatMsg> pageRequest) {
        // Paging is typed to AiInnerChatMsg rows while the response elements are AiInnerChatMsgVo
        // views produced by pageChatMsgVos.
        return ApiResult.ok(aiInnerChatService.pageChatMsgVos(param, pageRequest));
    }

    /**
     * 对话列表
     */
    @PostMapping(value = "/chatMsgList")
    public Result<List<AiInnerChatMsg>> chatMsgList(IdParam param) {
        // Messages of one chat are selected by id and returned unpaged.
        return ApiResult.ok(aiInnerChatService.listChatMsgs(param.getId()));
    }

}
