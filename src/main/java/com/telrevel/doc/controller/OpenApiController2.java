/*
 * Exposes the open API for spaces, space groups, access grants and pages under /openApi/v1. Each
 * handler is tagged with an ApiAction through OpenApiAccess and receives its payload as a single
 * content string. That string is parsed by SecurityUtil.parseOpenApiParam into an action-specific
 * param class, then converted to the entity or service param the internal services use, and their
 * Result is returned. Handlers whose service call returns nothing build the reply themselves with
 * ApiResult.ok. The space and group list endpoints take no content at all.
 */
package com.telrevel.doc.controller;

import com.telrevel.doc.data.repository.manage.entity.WikiPage;
import com.telrevel.doc.data.repository.manage.entity.WikiSpace;
import com.telrevel.doc.data.repository.manage.entity.WikiSpaceGroup;
import com.telrevel.doc.data.repository.manage.entity.WikiVersionControl;
import com.telrevel.doc.x.annotation.OpenApiAccess;
import com.telrevel.doc.enums.ApiAction;
import com.telrevel.doc.openapi.param.OpenCreateSpaceGroupParam;
import com.telrevel.doc.openapi.param.OpenSpaceAddAuthParam;
import com.telrevel.doc.openapi.param.OpenSpaceAddPageAuthParam;
import com.telrevel.doc.openapi.param.OpenSpaceAuthParam;
import com.telrevel.doc.openapi.param.OpenSpaceCreateVersionParam;
import com.telrevel.doc.openapi.param.OpenSpaceDelAuthParam;
import com.telrevel.doc.openapi.param.OpenSpacePageCreateParam;
import com.telrevel.doc.openapi.param.OpenSpacePageDeleteParam;
import com.telrevel.doc.openapi.param.OpenSpacePageDetailParam;
import com.telrevel.doc.openapi.param.OpenSpacePageListParam;
import com.telrevel.doc.openapi.param.OpenSpacePageReleaseParam;
import com.telrevel.doc.openapi.param.OpenSpacePageShareParam;
import com.telrevel.doc.openapi.param.OpenSpacePageUploadParam;
import com.telrevel.doc.openapi.param.OpenUpdateSpaceParam;
import com.telrevel.doc.openapi.param.PageDetailParam;
import com.telrevel.doc.openapi.param.PageListParam;
import com.telrevel.doc.openapi.param.PageUpdateParam;
import com.telrevel.doc.openapi.param.PageUploadParam;
import com.telrevel.doc.openapi.param.UserDataAuthParam;
import com.telrevel.doc.api.vo.SpaceVo;
import com.telrevel.doc.api.vo.WikiPageContentVo;
import com.telrevel.doc.x.result.ApiResult;
import com.telrevel.doc.x.result.Result;
import com.telrevel.doc.service.UserDataAuthService;
import com.telrevel.doc.service.WikiVersionControlManager;
import com.telrevel.doc.util.SecurityUtil;
import com.telrevel.doc.vo.UserDataAuthVo;
import com.telrevel.doc.vo.WikiPageVo;
import com.telrevel.doc.upload.DocumentImportService;
import com.telrevel.doc.upload.WikiPageWebService;
import com.telrevel.doc.core.upload.WikiSpaceManager;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * openApi接口
 */
@RestController
@RequestMapping("/openApi/v1")
public class OpenApiController2 {
	@Resource
	WikiSpaceManager wikiSpaceWebService;
	@Resource
	WikiVersionControlManager wikiVersionControlService;
	@Resource
	UserDataAuthService userDataAuthService;
	@Resource
	WikiPageWebService wikiPageWebService;
	/**
	 * Document import service, used here only by the multipart upload endpoint.
	 */
	@Resource
	DocumentImportService wikiPageOuterService;
	
	@OpenApiAccess(action = ApiAction.SPACE_UPDATE)
	@PostMapping("/space/update")
	public Result<WikiSpace> spaceUpdate(String content) {
		WikiSpace updateSpaceParam = SecurityUtil.parseOpenApiParam(content, OpenUpdateSpaceParam.class).toWikiSpace();
		return wikiSpaceWebService.saveSpace(updateSpaceParam);
	}
	
	@OpenApiAccess(action = ApiAction.SPACE_LIST)
	@PostMapping("/space/list")
	public Result<List<SpaceVo>> spaceList() {
		return wikiSpaceWebService.listAllSpaces();
	}
	
	@OpenApiAccess(action = ApiAction.SPACE_CREATE_VERSION)
	@PostMapping("/space/createVersion")
	public Result<Object> spaceCreateVersion(String content) {
		// The version entity is built first and kept. The same object handed to
		// publishVersionControl is returned, so anything the publish step sets on it shows in the
		// reply.
		WikiVersionControl wikiVersionControl = SecurityUtil.parseOpenApiParam(content, OpenSpaceCreateVersionParam.class).toVersionControl();
		wikiVersionControlService.publishVersionControl(wikiVersionControl);
		return ApiResult.ok(wikiVersionControl);
	}
	
	@OpenApiAccess(action = ApiAction.SPACE_GROUP_UPDATE)
	@PostMapping("/spaceGroup/update")
	public Result<Object> spaceGroupUpdate(String content) {
		// The parsed param is converted to a WikiSpaceGroup entity, and groupUpdate's Result is
		// returned unchanged.
		WikiSpaceGroup wikiVersionControl = SecurityUtil.parseOpenApiParam(content, OpenCreateSpaceGroupParam.class).toSpaceGroup();
		return wikiSpaceWebService.groupUpdate(wikiVersionControl);
	}
	
	@OpenApiAccess(action = ApiAction.SPACE_GROUP_LIST)
	@PostMapping("/spaceGroup/list")
	public Result<List<WikiSpaceGroup>> spaceGroupList() {
		return wikiSpaceWebService.listAllGroups();
	}
	
	@OpenApiAccess(action = ApiAction.SPACE_AUTH_LIST)
	@PostMapping("/spaceAuth/list")
	public Result<List<UserDataAuthVo>> spaceAuthList(String content) {
		OpenSpaceAuthParam param = SecurityUtil.parseOpenApiParam(content, OpenSpaceAuthParam.class);
		// The four filter fields are passed by position, in this order: module id, auth type,
		// module type, space id. Reordering them silently changes the query.
		return userDataAuthService.listDataAuthItems(param.getModuleId(), param.getAuthType(), param.getModuleType(), param.getSpaceId());
	}
	
	@OpenApiAccess(action = ApiAction.SPACE_ADD_AUTH)
	@PostMapping("/spaceAuth/addAuth")
	public Result<Object> spaceAuthAddAuth(String content) {
		// The open param is reshaped into the internal UserDataAuthParam before the grant is made.
		UserDataAuthParam param = SecurityUtil.parseOpenApiParam(content, OpenSpaceAddAuthParam.class).toAuthParam();
		return userDataAuthService.grantDataAuth(param);
	}
	
	@OpenApiAccess(action = ApiAction.SPACE_DEL_AUTH)
	@PostMapping("/spaceAuth/delAuth")
	public Result<Object> spaceAuthDelAuth(String content) {
		OpenSpaceDelAuthParam param = SecurityUtil.parseOpenApiParam(content, OpenSpaceDelAuthParam.class);
		// Only the auth id is read from the parsed param, so one existing grant record is revoked.
		return userDataAuthService.revokeDataAuth(param.getAuthId());
	}
	
	@OpenApiAccess(action = ApiAction.SPACE_ADD_PAGE_AUTH)
	@PostMapping("/spaceAuth/addPageAuth")
	public Result<Object> spaceAuthAddPageAuth(String content) {
		UserDataAuthParam param = SecurityUtil.parseOpenApiParam(content, OpenSpaceAddPageAuthParam.class).toAuthParam();
		return userDataAuthService.dropDataAuth(param);
	}
	
	@OpenApiAccess(action = ApiAction.SPACE_DEL_PAGE_AUTH)
	@PostMapping("/spaceAuth/delPageAuth")
	public Result<Object> spaceAuthDelPageAuth(String content) {
		OpenSpaceDelAuthParam param = SecurityUtil.parseOpenApiParam(content, OpenSpaceDelAuthParam.class);
		return userDataAuthService.clearDataAuthCache(param.getAuthId());
	}
	
	@OpenApiAccess(action = ApiAction.PAGE_LIST)
	@PostMapping("/space/page/list")
	public Result<List<WikiPageVo>> spacePageList(String content) {
		// One param object yields two values: the page filter as a WikiPage and the list options
		// as a PageListParam. Both go to list together.
		OpenSpacePageListParam param = SecurityUtil.parseOpenApiParam(content, OpenSpacePageListParam.class);
		WikiPage wikiPage = param.toWikiPage();
		PageListParam pageListParam = param.toPageListParam();
		return wikiPageWebService.list(wikiPage, pageListParam);
	}
	
	@OpenApiAccess(action = ApiAction.PAGE_CREATE)
	@PostMapping("/space/page/update")
	public Result<WikiPage> spacePageCreate(String content) {
		OpenSpacePageCreateParam param = SecurityUtil.parseOpenApiParam(content, OpenSpacePageCreateParam.class);
		WikiPage wikiPage = param.toWikiPage();
		PageUpdateParam updateParam = param.toPageUpdateParam();
		// Creation goes through updatePage with its flag set to true, even though the path ends in
		// update; the tagged action is PAGE_CREATE.
		return wikiPageWebService.updatePage(wikiPage, updateParam, true);
	}
	
	@OpenApiAccess(action = ApiAction.PAGE_UPLOAD)
	@PostMapping("/space/page/upload")
	public Result<WikiPage> spacePageUpload(String content, @RequestParam("files") MultipartFile multipartFile) {
		PageUploadParam uploadParam = SecurityUtil.parseOpenApiParam(content, OpenSpacePageUploadParam.class).toPageUploadParam();
		return wikiPageOuterService.updateByUpload(uploadParam, multipartFile);
	}
	
	@OpenApiAccess(action = ApiAction.PAGE_DETAIL)
	@PostMapping("/space/page/detail")
	public Result<WikiPageContentVo> spacePageDetail(String content) {
		// The parsed open param becomes a PageDetailParam, the type the internal detail call
		// accepts.
		PageDetailParam detailParam = SecurityUtil.parseOpenApiParam(content, OpenSpacePageDetailParam.class).toPageDetailParam();
		return wikiPageWebService.detail(detailParam);
	}
	
	@OpenApiAccess(action = ApiAction.PAGE_DELETE)
	@PostMapping("/space/page/delete")
	public Result<Object> spacePageDelete(String content) {
		OpenSpacePageDeleteParam param = SecurityUtil.parseOpenApiParam(content, OpenSpacePageDeleteParam.class);
		// deletePages returns nothing, so success is reported with an empty ok result once it
		// completes without throwing.
		wikiPageWebService.deletePages(param.toPageDeleteParam());
		return ApiResult.ok();
	}
	
	@OpenApiAccess(action = ApiAction.PAGE_RELEASE)
	@PostMapping("/space/page/release")
	public Result<Object> spacePageRelease(String content) {
		OpenSpacePageReleaseParam param = SecurityUtil.parseOpenApiParam(content, OpenSpacePageReleaseParam.class);
		// Release needs only the page id, and an empty ok result follows if no exception is
		// thrown.
		wikiPageWebService.releasePage(param.getId());
		return ApiResult.ok();
	}
	
	@OpenApiAccess(action = ApiAction.PAGE_SHARE)
	@PostMapping("/space/page/share")
	public Result<Object> spacePageShare(String content) {
		OpenSpacePageShareParam param = SecurityUtil.parseOpenApiParam(content, OpenSpacePageShareParam.class);
		// The share options are converted to the internal share param, and an empty ok result is
		// returned after sharePage completes.
		wikiPageWebService.sharePage(param.toPageShareParam());
		return ApiResult.ok();
	}
}
