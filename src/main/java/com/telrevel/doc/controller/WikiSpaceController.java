/*
 * Handles wiki space requests under /doc-wiki/space. Most endpoints bind request parameters into a
 * param or entity object, pass it to WikiSpaceManager, and return that manager's Result unchanged.
 * Some endpoints work differently. list and aiSearchSyncStatus wrap a plain value with
 * ApiResult.ok themselves. initComputeSearchTokens and settingUpdate call other services and then
 * return an empty ok result. User settings are written through UserSettingService under the
 * current user's id, but read back through the manager. The controller holds only injected beans
 * and a static logger.
 */
package com.telrevel.doc.controller;

import com.telrevel.doc.ai.chat.AiSyncService;
import com.telrevel.doc.ai.chat2.AiSyncStatus;
import com.telrevel.doc.x.annotation.Permission;
import com.telrevel.doc.core.upload.WikiSpaceManager;
import com.telrevel.doc.param.AiSyncEnableParam;
import com.telrevel.doc.param.ApiEnvCreateParam;
import com.telrevel.doc.param.ApiEnvServiceCreateParam;
import com.telrevel.doc.param.ApiEnvServiceUpdateSeqParam;
import com.telrevel.doc.param.ApiEnvUpdateParam;
import com.telrevel.doc.param.CopySpaceParam;
import com.telrevel.doc.param.IdParam;
import com.telrevel.doc.x.result.ApiResult;
import com.telrevel.doc.x.result.Result;
import com.telrevel.doc.service.AiPageSegmentService;
import com.telrevel.doc.service.UserSettingService;
import com.telrevel.doc.user.DocUserDetails;
import com.telrevel.doc.user.UserContext;
import com.telrevel.doc.api.vo.ApiEnvResultVo;
import com.telrevel.doc.api.vo.SpaceShareVo;
import com.telrevel.doc.api.vo.SpaceVo;
import com.telrevel.doc.data.repository.manage.entity.WikiSpace;
import com.telrevel.doc.data.repository.manage.entity.WikiSpaceGroup;
import com.telrevel.doc.service.WikiPageContentManager;
import com.telrevel.doc.service.WikiPageVersionManager;
import com.telrevel.doc.param.SettingUpdateParam;
import com.telrevel.doc.param.SpaceFavoriteUpdateParam;
import com.telrevel.doc.param.SpaceGroupMoveParam;
import com.telrevel.doc.param.SpaceListParam;
import com.telrevel.doc.param.SpaceMoveParam;
import com.telrevel.doc.param.SpaceRecycleListParam;
import com.telrevel.doc.param.SpaceShareParam;
import com.telrevel.doc.param.SpaceShareUpdateParam;

import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Permission
@RestController
@RequestMapping("/doc-wiki/space")
public class WikiSpaceController {
    private static Logger logger = LoggerFactory.getLogger(WikiSpaceController.class);

    @Resource
    WikiSpaceManager wikiSpaceWebService;
	@Resource
	AiSyncService aiSearchService;
    @Resource
    UserSettingService userSettingService;
	@Resource
	WikiPageContentManager wikiPageContentService;
	@Resource
	WikiPageVersionManager wikiPageVersionService;
	@Resource
	AiPageSegmentService aiPageSegmentService;

	/**
	 * Neither argument is annotated, so Spring binds both independently from the same request
	 * parameters. The manager's list is then wrapped in an ok result here.
	 */
	@PostMapping("/list")
	public Result<List<SpaceVo>> list(WikiSpace wikiSpace, SpaceListParam spaceListParam){
		return ApiResult.ok(wikiSpaceWebService.listSpaces(wikiSpace, spaceListParam));
	}
	
	@PostMapping("/recentlyList")
	public Result<List<SpaceVo>> recentlyList(){
		return wikiSpaceWebService.recentlyList();
	}

	/**
	 * The method-level value adds SYSTEM_MANAGE on top of the class-level annotation.
	 */
	@Permission("SYSTEM_MANAGE")
	@PostMapping("/recycleList")
	public Result<List<SpaceVo>> recycleList(SpaceRecycleListParam spaceRecycleListParam){
		return wikiSpaceWebService.recycleList(spaceRecycleListParam);
	}

	/**
	 * This is the only GET mapping in the controller, and it carries the same SYSTEM_MANAGE value
	 * as recycleList.
	 */
	@Permission("SYSTEM_MANAGE")
	@GetMapping("/initComputeSearchTokens")
	public Result<List<SpaceVo>> initComputeSearchTokens(){
		// 这个是重新切词一次
		wikiPageContentService.refreshContentCache();
		// The three rebuilds run one after another in the request thread. If an earlier one
		// throws, the later ones never start and no ok result is returned.
		wikiPageVersionService.refreshVersionCache();
		aiPageSegmentService.rebuildSegmentIndex();
		// This returns an ok result with no data, even though the declared type is a list of
		// spaces.
		return ApiResult.ok();
	}
    
    @PostMapping("/detail")
    public Result<WikiSpace> detail(IdParam idParam){
		// The id is passed as given, so a missing id reaches getSpace without any check here.
		return wikiSpaceWebService.getSpace(idParam.getId());
    }
    
    @PostMapping("/update")
    public Result<WikiSpace> update(WikiSpace wikiSpace){
		return wikiSpaceWebService.update(wikiSpace);
	}
    
    @PostMapping("/copy")
    public Result<WikiSpace> copy(CopySpaceParam copySpaceParam){
		return wikiSpaceWebService.copySpace(copySpaceParam);
	}
    
    @PostMapping("/move")
    public Result<Object> move(SpaceMoveParam spaceMoveParam){
		return wikiSpaceWebService.move(spaceMoveParam);
	}
	
	@PostMapping("/updateAuth")
	public Result<WikiSpace> updateAuth(WikiSpace wikiSpace){
		return wikiSpaceWebService.updateAuth(wikiSpace);
	}

	@PostMapping("/getSpaceShare")
	public Result<SpaceShareVo> getSpaceShare(SpaceShareParam shareParam){
		return wikiSpaceWebService.getSpaceShare(shareParam);
	}

	@PostMapping("/updateSpaceShare")
	public Result<WikiSpace> updateSpaceShare(SpaceShareUpdateParam shareParam){
		return wikiSpaceWebService.updateSpaceShare(shareParam);
	}

	@PostMapping("/aiSyncEnable")
	public Result<Object> aiSyncEnable(AiSyncEnableParam aiSyncEnableParam){
		return wikiSpaceWebService.aiSyncEnable(aiSyncEnableParam);
	}

	@PostMapping("/aiSearchSync")
	public Result<AiSyncStatus> aiSearchSync(IdParam idParam){
		// The sync is started through the manager, while the status endpoint below bypasses the
		// manager.
		return wikiSpaceWebService.syncAiSearch(idParam.getId());
	}

	@PostMapping("/aiSearchSyncStatus")
	public Result<AiSyncStatus> aiSearchSyncStatus(IdParam idParam){
		// Reads the whole-space sync status straight from AiSyncService and wraps it here, unlike
		// the other endpoints that return the manager's Result.
		return ApiResult.ok(aiSearchService.syncWholeSpaceStatus(idParam.getId()));
	}

	@PostMapping("/setting/update")
	public Result<WikiSpace> settingUpdate(SettingUpdateParam settingUpdateParam){
		// Depends on UserContext holding the logged-in user. The setting is stored under that
		// user's id with the given name and value.
		DocUserDetails loginUser = UserContext.getCurrentUser();
		// Writes go to UserSettingService directly, while settingDetail and settingList read
		// through the manager.
		userSettingService.putUserSetting(loginUser.getUserId(), settingUpdateParam.getName(), settingUpdateParam.getValue());
		return ApiResult.ok();
	}

	@PostMapping("/setting/detail")
	public Result<String> settingDetail(SettingUpdateParam settingUpdateParam){
		// Only the setting name is passed on, so the value field of the shared param type is
		// ignored here.
		return wikiSpaceWebService.getUserSetting(settingUpdateParam.getName());
	}

	@PostMapping(value = {"/setting/list"})
	public Result<Map<String, String>> settingList(){
		return wikiSpaceWebService.settingList();
	}
	
	/**
	 * 知识库收藏
	 */
	@PostMapping(value = {"/favorite/update"})
	public Result<Object> favoriteUpdate(SpaceFavoriteUpdateParam spaceFavoriteUpdateParam){
	 	// The space id and delete flag are forwarded unchanged, and setFavorite decides what the
	 	// flag means.
	 	return wikiSpaceWebService.setFavorite(spaceFavoriteUpdateParam.getSpaceId(), spaceFavoriteUpdateParam.getDelFlag());
	}
	
	/**
	 * 知识库分组
	 */

	@PostMapping(value = {"/group/update"})
	public Result<Object> groupUpdate(WikiSpaceGroup spaceGroup){
		// The whole group entity bound from the request is handed over as is.
		return wikiSpaceWebService.updateGroup(spaceGroup);
	}
	
	@PostMapping(value = {"/group/move"})
	public Result<Object> groupMove(SpaceGroupMoveParam groupMoveParam){
		return wikiSpaceWebService.groupMove(groupMoveParam);
	}

	@PostMapping(value = {"/group/delete"})
	public Result<Object> groupDelete(IdParam idParam){
		// The whole IdParam is passed here, as in the apiEnv endpoints, whereas detail and
		// aiSearchSync unwrap the id first.
		return wikiSpaceWebService.groupDelete(idParam);
	}

	@PostMapping("/group/list")
	public Result<List<WikiSpaceGroup>> groupList(){
		return wikiSpaceWebService.groupList();
	}

	@PostMapping("/apiEnv/detail")
	public Result<ApiEnvResultVo> apiEnvDetail(IdParam idParam){
		return wikiSpaceWebService.apiEnvDetail(idParam);
	}

	@PostMapping("/apiEnv/create")
	public Result<Object> apiEnvCreate(ApiEnvCreateParam envCreateParam){
		return wikiSpaceWebService.apiEnvCreate(envCreateParam);
	}

	@PostMapping("/apiEnv/delete")
	public Result<Object> apiEnvDelete(IdParam idParam){
		return wikiSpaceWebService.apiEnvDelete(idParam);
	}

	@PostMapping("/apiEnv/updateAll")
	public Result<Object> apiEnvUpdateAll(ApiEnvUpdateParam envUpdateParam){
		return wikiSpaceWebService.apiEnvUpdateAll(envUpdateParam);
	}

	@PostMapping("/apiEnv/service/create")
	public Result<Object> apiEnvServiceCreate(ApiEnvServiceCreateParam serviceCreateParam){
		return wikiSpaceWebService.apiEnvServiceCreate(serviceCreateParam);
	}

	@PostMapping("/apiEnv/service/updateSeq")
	public Result<Object> apiEnvServiceUpdateSeq(ApiEnvServiceUpdateSeqParam serviceUpdateSeqParam){
		return wikiSpaceWebService.apiEnvServiceUpdateSeq(serviceUpdateSeqParam);
	}

	@PostMapping("/apiEnv/service/delete")
	public Result<Object> apiEnvServiceDelete(IdParam idParam){
		return wikiSpaceWebService.apiEnvServiceDelete(idParam);
	}
}
