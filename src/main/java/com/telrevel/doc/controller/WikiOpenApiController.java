/*
 * Public-facing endpoints under /doc-wiki/open-api with no class-level Permission annotation. They
 * cover shared-space password and payment checks, page search, tree and detail views, integration
 * views, file visits, domain mappings, share comments, PlantUML diagrams, remote content,
 * ONLYOFFICE editing and AI chats. Page tree and detail requests reach the same ShareService
 * methods, and the SpaceKind constant each endpoint passes (SPACE, SINGLE or INTEGRATE) is what
 * tells them apart. Space routes carry SpaceAccess and integration routes carry IntegrateApi,
 * while the rest carry no access annotation here. Handlers either return the service's Result as
 * is or wrap a plain return value with ApiResult.ok.
 */
package com.telrevel.doc.controller;

import com.telrevel.doc.ai.chat.AiChatService;
import com.telrevel.doc.ai.chat2.AiChatsStreamParam;
import com.telrevel.doc.apiquery.ApiQueryParam;
import com.telrevel.doc.data.repository.manage.entity.AiAppChat;
import com.telrevel.doc.data.repository.manage.entity.AiAppChatMsg;
import com.telrevel.doc.data.repository.manage.entity.AiApplication;
import com.telrevel.doc.data.repository.manage.entity.AiInnerChat;
import com.telrevel.doc.data.repository.manage.entity.AiInnerChatMsg;
import com.telrevel.doc.data.repository.manage.entity.WikiShareComment;
import com.telrevel.doc.data.repository.manage.entity.WikiVersionControl;
import com.telrevel.doc.data.repository.manage.param.SearchPageParam;
import com.telrevel.doc.data.repository.manage.vo.SpaceNewsVo;
import com.telrevel.doc.enums.SpaceKind;
import com.telrevel.doc.openapi.param.AiAppCreateChatParam;
import com.telrevel.doc.openapi.param.AiInnerChatParam;
import com.telrevel.doc.openapi.param.OpenIntegrateParam;
import com.telrevel.doc.param.FileGetParam;
import com.telrevel.doc.param.IntegrateSpaceParam;
import com.telrevel.doc.param.OnlyofficeConfigParam;
import com.telrevel.doc.param.OpenPageDetailParam;
import com.telrevel.doc.param.OrderStatusParam;
import com.telrevel.doc.param.PlantumlParam;
import com.telrevel.doc.param.ProtectedValidateParam;
import com.telrevel.doc.param.RequestUrlParam;
import com.telrevel.doc.param.SharePageListParam;
import com.telrevel.doc.param.SharePasswordParam;
import com.telrevel.doc.param.SpaceUuidParam;
import com.telrevel.doc.param.SpaceVersionControlParam;
import com.telrevel.doc.release.ApiQueryExecutor;
import com.telrevel.doc.service.AiApplicationService;
import com.telrevel.doc.service.AiInnerChatService;
import com.telrevel.doc.service.WikiDomainMappingManager;
import com.telrevel.doc.service.WikiIntegrateManager;
import com.telrevel.doc.service.WikiShareCommentManager;
import com.telrevel.doc.upload.CommonWebService;
import com.telrevel.doc.upload.ShareService;
import com.telrevel.doc.vo.PageQuoteDetail;
import com.telrevel.doc.vo.ProtectedValidateVo;
import com.telrevel.doc.vo.WikiIntegrateVo;
import com.telrevel.doc.vo.WikiPageVo;
import com.telrevel.doc.api.vo.OnlyofficeConfigVo;
import com.telrevel.doc.api.vo.PaymentCreateVo;
import com.telrevel.doc.api.vo.PaymentInfoVo;
import com.telrevel.doc.api.vo.PaymentStatusVo;
import com.telrevel.doc.api.vo.ShareWikiSpaceVo;
import com.telrevel.doc.api.vo.WikiPageContentVo;
import com.telrevel.doc.x.annotation.IntegrateApi;
import com.telrevel.doc.x.annotation.SpaceAccess;
import com.telrevel.doc.x.result.ApiResult;
import com.telrevel.doc.x.result.Result;

import java.io.IOException;
import java.util.Date;
import java.util.List;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * 公开的文档相关接口
 *
 */
@RestController
@RequestMapping("/doc-wiki/open-api")
public class WikiOpenApiController {
    private static Logger logger = LoggerFactory.getLogger(WikiOpenApiController.class);
    /**
     * Injected ShareService that serves the password, payment, version, page, quote, PlantUML,
     * remote-content and ONLYOFFICE endpoints below.
     */
    @Resource
    ShareService wikiOpenApiWebService;
    @Resource
    WikiDomainMappingManager wikiDomainMappingService;
    @Resource
    WikiShareCommentManager wikiShareCommentService;
    @Resource
    WikiIntegrateManager wikiIntegrateService;
    @Resource
    CommonWebService wikiCommonWebService;
    @Resource
    AiChatService aiChatService;
    @Resource
    AiApplicationService aiApplicationService;
    @Resource
    AiInnerChatService aiInnerChatService;

    /**
     * The raw request and response go to the service together with the bound password form, so the
     * service gets direct access to both sides of the HTTP exchange; its result string is returned
     * unchanged.
     */
    @PostMapping("/validatePassword")
    public Result<String> validatePassword(HttpServletRequest request, HttpServletResponse response, SharePasswordParam passwordParam) {
        return wikiOpenApiWebService.validatePassword(request, response, passwordParam);
    }

    /**
     * Payment status is looked up from the bound order parameters alone; all three payment
     * endpoints return the service's Result without wrapping it.
     */
    @PostMapping("/paymentStatus")
    public Result<PaymentStatusVo> paymentStatus(OrderStatusParam orderStatusParam) {
        return wikiOpenApiWebService.queryPaymentStatus(orderStatusParam);
    }

    @PostMapping("/paymentInfo")
    public Result<PaymentInfoVo> paymentInfo(SharePasswordParam passwordParam) {
        return wikiOpenApiWebService.getPaymentWare(passwordParam);
    }

    /**
     * Like paymentInfo, this binds a SharePasswordParam, but it also forwards the request to the
     * service.
     */
    @PostMapping("/paymentCreate")
    public Result<PaymentCreateVo> paymentCreate(HttpServletRequest request, SharePasswordParam passwordParam) {
        return wikiOpenApiWebService.paymentCreate(request, passwordParam);
    }

    /**
     * The version list for a shared space comes straight from the service, and this route carries
     * no access annotation.
     */
    @PostMapping("/version/list")
    public Result<List<WikiVersionControl>> versionList(SpaceVersionControlParam param) {
        return wikiOpenApiWebService.versionList(param);
    }

    @PostMapping("/protected/validate")
    public Result<ProtectedValidateVo> protectedValidate(ProtectedValidateParam param) {
        return wikiOpenApiWebService.protectedValidate(param);
    }

    /**
     * Only this space route and the page search, list and detail routes carry SpaceAccess; the
     * space info call passes just the space identifier plus a fixed true flag.
     */
    @SpaceAccess
    @PostMapping("/space/info")
    public Result<ShareWikiSpaceVo> spaceInfo(SpaceUuidParam param) {
        return wikiOpenApiWebService.getSpaceView(param.getSpace(), true);
    }

    /**
     * 分享空间内的搜索
     */
    @SpaceAccess
    @PostMapping("/page/search")
    public Result<List<SpaceNewsVo>> search(SearchPageParam searchParam) {
        // Makes the same service call as integratePageSearch; the two routes differ only in their
        // access annotation.
        return wikiOpenApiWebService.search(searchParam);
    }

    @SpaceAccess
    @PostMapping("/page/list")
    public Result<List<WikiPageVo>> list(SharePageListParam param) {
        // The SpaceKind argument is the only thing separating this call from integratePageList,
        // which passes INTEGRATE.
        return wikiOpenApiWebService.listPageTree(param, SpaceKind.SPACE);
    }

    @SpaceAccess
    @PostMapping("/page/detail")
    public Result<WikiPageContentVo> detail(OpenPageDetailParam param) {
        return wikiOpenApiWebService.getPageForVisit(param, SpaceKind.SPACE);
    }

    /**
     * Single-page detail carries neither SpaceAccess nor IntegrateApi, and passes SpaceKind.SINGLE
     * to the same getPageForVisit used by the space and integrate detail routes.
     */
    @PostMapping("/single/page/detail")
    public Result<WikiPageContentVo> singlePageDetail(OpenPageDetailParam param) {
        return wikiOpenApiWebService.getPageForVisit(param, SpaceKind.SINGLE);
    }

    /**
     * getQuotePageDetail returns a bare PageQuoteDetail, so it is wrapped in ok here, whereas
     * quoteDetail below already returns a Result.
     */
    @PostMapping("/quote/page/base")
    public Result<PageQuoteDetail> quoteBase(OpenPageDetailParam param) {
        return ApiResult.ok(wikiOpenApiWebService.getQuotePageDetail(param));
    }

    @PostMapping("/quote/page/detail")
    public Result<PageQuoteDetail> quoteDetail(OpenPageDetailParam param) {
        return wikiOpenApiWebService.quoteDetail(param);
    }

    @IntegrateApi
    @PostMapping("/integrate/space/info")
    public Result<ShareWikiSpaceVo> integrateSpaceInfo(IntegrateSpaceParam param) {
        return wikiOpenApiWebService.getIntegrateSpaceView(param);
    }

    /**
     * 分享空间内的搜索
     */
    @IntegrateApi
    @PostMapping("/integrate/page/search")
    public Result<List<SpaceNewsVo>> integratePageSearch(SearchPageParam searchParam) {
        return wikiOpenApiWebService.search(searchParam);
    }

    @IntegrateApi
    @PostMapping("/integrate/page/list")
    public Result<List<WikiPageVo>> integratePageList(SharePageListParam param) {
        return wikiOpenApiWebService.listPageTree(param, SpaceKind.INTEGRATE);
    }

    @IntegrateApi
    @PostMapping("/integrate/page/detail")
    public Result<WikiPageContentVo> integratePageDetail(OpenPageDetailParam param) {
        return wikiOpenApiWebService.getPageForVisit(param, SpaceKind.INTEGRATE);
    }

    /**
     * Mirrors the managed detail endpoint by stamping the server time on the ok result, but builds
     * the view from an OpenIntegrateParam through buildIntegrateView.
     */
    @IntegrateApi
    @PostMapping("/integrate/detail")
    public Result<WikiIntegrateVo> openDetail(OpenIntegrateParam openIntegrateParam) {
        ApiResult ok = ApiResult.ok(wikiIntegrateService.buildIntegrateView(openIntegrateParam));
        ok.setServerTime(new Date());
        return ok;
    }

    @PostMapping("/addFileVisit")
    public Result<Object> addFileVisit(FileGetParam fileGetParam) {
        // Only the uuid field of the bound param is used to record the visit, and the reply is a
        // bare ok.
        wikiCommonWebService.addFileVisit(fileGetParam.getUuid());
        return ApiResult.ok();
    }

    @PostMapping("/domain-mapping/info")
    public Result<Object> getDomainMapping() {
        // Takes no input and returns whatever listMappingViews yields, wrapped in ok.
        return ApiResult.ok(wikiDomainMappingService.listMappingViews());
    }

    @PostMapping("/share-comment/update")
    public Result<Object> update(WikiShareComment shareComment) {
        // The call's outcome is not put in the reply; the caller gets a bare ok.
        wikiShareCommentService.addShareComment(shareComment);
        return ApiResult.ok();
    }

    @PostMapping("/plantuml/encode")
    public Result<String> plantumlEncode(PlantumlParam param) throws IOException {
        // The encoded string comes back wrapped in ok, and an IOException from the service
        // propagates out of the handler.
        return ApiResult.ok(wikiOpenApiWebService.plantumlEncode(param.getSource()));
    }

    /**
     * Takes the diagram source as a path segment and has the service write the image straight to
     * the servlet response, so nothing is returned through Result.
     */
    @GetMapping("/plantuml/png/{source}")
    public void plantumlPng(HttpServletResponse response, @PathVariable String source) throws IOException {
        wikiOpenApiWebService.plantumlPng(response, source);
    }

    /**
     * API查询
     */
    @PostMapping("/api/query")
    public Result<Object> apiQuery(HttpServletRequest request, ApiQueryParam param) {
        // Runs through the static ApiQueryExecutor with the raw request, and whatever it returns
        // is wrapped in ok.
        return ApiResult.ok(ApiQueryExecutor.execute(request, param));
    }

    /**
     * 远程访问内容
     */
    @PostMapping("/request/get")
    public Result<Object> requestGet(RequestUrlParam urlParam) {
        // The fetched content is returned inside the JSON result, whereas requestProxy below hands
        // the servlet response to the service instead.
        return ApiResult.ok(wikiOpenApiWebService.fetchRemoteContent(urlParam));
    }

    /**
     * 远程访问内容
     */
    @GetMapping("/request/proxy")
    public void requestProxy(RequestUrlParam urlParam, HttpServletResponse response) {
        wikiOpenApiWebService.requestProxy(urlParam, response);
    }

    /**
     * 获取onlyoffice配置
     */
    @PostMapping("/getOnlyofficeConfig")
    public Result<OnlyofficeConfigVo> getOnlyofficeConfig(OnlyofficeConfigParam param) {
        return wikiOpenApiWebService.getOnlyofficeConfig(param);
    }

    /**
     * ONLYOFFICE 回调
     */
    @PostMapping("/onlyOffice/callback")
    public void onlyOfficeCallback(HttpServletResponse response, HttpServletRequest request, @RequestBody String body) throws IOException {
        // The callback body is bound raw as a String through RequestBody rather than as form
        // fields, and the service writes the reply to the response itself.
        wikiOpenApiWebService.onlyOfficeCallback(response, request, body);
    }

    @GetMapping(value = "/ai/chats/stream")
    public SseEmitter chatsStream(HttpServletRequest request, HttpServletResponse response, AiChatsStreamParam param) {
        // The event-stream content type is set on the response before the emitter is created and
        // returned.
        response.setContentType("text/event-stream");
        // Any fromOpenApi value bound from the query is overwritten with false before the chat
        // service reads the param.
        param.setFromOpenApi(false);
        return aiChatService.chatsStream(request, param);
    }

    /**
     * AI应用查询
     */
    @PostMapping("/ai/app/detail")
    public Result<AiApplication> aiAppDetail(AiChatsStreamParam param) {
        // The lookup passes the appUuid field of the stream param to findAppByName.
        return ApiResult.ok(aiApplicationService.findAppByName(param.getAppUuid()));
    }

    @PostMapping("/ai/app/chatList")
    public Result<List<AiAppChat>> aiAppChatList(AiAppCreateChatParam param) {
        return ApiResult.ok(aiApplicationService.listChats(param));
    }

    @PostMapping("/ai/app/chatDelete")
    public Result<Object> aiAppChatDelete(AiAppCreateChatParam param) {
        // Clearing returns nothing to the caller beyond a bare ok result, and the inner chat
        // delete follows the same pattern.
        aiApplicationService.clearChats(param);
        return ApiResult.ok();
    }

    @PostMapping("/ai/app/chatMsgList")
    public Result<List<AiAppChatMsg>> aiAppChatMsgList(AiAppCreateChatParam param) {
        return ApiResult.ok(aiApplicationService.listChatMessages(param));
    }

    @PostMapping("/ai/app/createChat")
    public Result<String> aiAppCreateChat(AiAppCreateChatParam param) {
        // The reply carries the string produced by exportAppKey; aiInnerCreateChat has the same
        // shape using exportChatKey.
        return ApiResult.ok(aiApplicationService.exportAppKey(param));
    }


    /**
     * Returned as a raw JavaScript body typed text/javascript rather than as a Result, built from
     * the request and the app UUID in the path.
     */
    @ResponseBody
    @GetMapping(value = "/ai/app/embed/{appUuid}", produces = "text/javascript")
    public String aiAppEmbedScript(HttpServletRequest request, @PathVariable("appUuid") String appUuid) {
        return aiApplicationService.aiAppEmbedScript(request, appUuid);
    }

    /**
     * AI内部聊天列表
     */
    @PostMapping("/ai/inner/chatList")
    public Result<List<AiInnerChat>> aiInnerChatList(AiInnerChatParam param) {
        // All five inner chat endpoints bind the same AiInnerChatParam type for listing, deleting,
        // listing messages, creating and renaming.
        return ApiResult.ok(aiInnerChatService.listInnerChats(param));
    }

    @PostMapping("/ai/inner/chatDelete")
    public Result<Object> aiInnerChatDelete(AiInnerChatParam param) {
        aiInnerChatService.clearInnerChats(param);
        return ApiResult.ok();
    }

    @PostMapping("/ai/inner/chatMsgList")
    public Result<List<AiInnerChatMsg>> aiInnerChatMsgList(AiInnerChatParam param) {
        return ApiResult.ok(aiInnerChatService.listInnerChatMsgs(param));
    }

    @PostMapping("/ai/inner/createChat")
    public Result<String> aiInnerCreateChat(AiInnerChatParam param) {
        return ApiResult.ok(aiInnerChatService.exportChatKey(param));
    }

    @PostMapping("/ai/inner/chatRename")
    public Result<String> aiInnerChatRename(AiInnerChatParam param) {
        // The rename route delegates to archiveInnerChats and replies with a bare ok.
        aiInnerChatService.archiveInnerChats(param);
        return ApiResult.ok();
    }
}
