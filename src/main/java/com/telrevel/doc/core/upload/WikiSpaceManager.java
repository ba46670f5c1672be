/*
 * Serves the wiki's space features for the logged-in user taken from UserContext: visible-space
 * listing with role flags, space create and update, share and permission settings, copying pages
 * between spaces, favorites, groups and their ordering, recycle-bin paging, per-space API
 * environments and services, AI search sync, and recently visited spaces. Most writes first load
 * the stored space and check userDataAuthService.canViewData against its creator, and return a
 * warning Result instead of throwing when the check fails. They then write a fresh partial entity
 * through updateById, so fields left null keep their stored values under MyBatis-Plus's default
 * update strategy. Changes to ordering and groups need UserContext.isSystemManage instead.
 * recentlyList reuses listSpaces so recent spaces pass the same visibility filter. The class keeps
 * no state of its own beyond the injected beans.
 */
package com.telrevel.doc.core.upload;

import com.alibaba.fastjson2.JSON;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.telrevel.doc.data.repository.manage.entity.UserInfo;
import com.telrevel.doc.data.repository.manage.entity.UserSetting;
import com.telrevel.doc.data.repository.manage.entity.WikiApiEnvService;
import com.telrevel.doc.data.repository.manage.entity.WikiApiEnvironment;
import com.telrevel.doc.data.repository.manage.entity.WikiApiService;
import com.telrevel.doc.data.repository.manage.entity.WikiDomainMapping;
import com.telrevel.doc.data.repository.manage.entity.WikiPage;
import com.telrevel.doc.data.repository.manage.entity.WikiPageContent;
import com.telrevel.doc.data.repository.manage.entity.WikiSpace;
import com.telrevel.doc.data.repository.manage.entity.WikiSpaceFavorite;
import com.telrevel.doc.data.repository.manage.entity.WikiSpaceGroup;
import com.telrevel.doc.data.repository.manage.mapper.PageViewLogMapper;
import com.telrevel.doc.data.repository.manage.mapper.WikiPageMapper;
import com.telrevel.doc.data.repository.manage.mapper.WikiSpaceGroupMapper;
import com.telrevel.doc.data.repository.manage.mapper.WikiSpaceMapper;
import com.telrevel.doc.ai.chat2.AiSyncStatus;
import com.telrevel.doc.ai.chat.AiSyncService;
import com.telrevel.doc.config2.SystemConfigHolder;
import com.telrevel.doc.enums.ErrorMessage;
import com.telrevel.doc.enums.SpaceTheme;
import com.telrevel.doc.commerce.Roles.Role2;
import com.telrevel.doc.vo.UploadOriginFileVo;
import com.telrevel.doc.license.LicenseService;
import com.telrevel.doc.x.result.ApiResult;
import com.telrevel.doc.x.result.Result;
import com.telrevel.doc.service.WikiApiEnvServiceManager;
import com.telrevel.doc.service.WikiApiEnvironmentManager;
import com.telrevel.doc.service.WikiApiServiceManager;
import com.telrevel.doc.service.WikiDomainMappingManager;
import com.telrevel.doc.service.WikiIntegrateManager;
import com.telrevel.doc.service.WikiPageContentManager;
import com.telrevel.doc.service.WikiPageManager;
import com.telrevel.doc.service.WikiSpaceFavoriteManager;
import com.telrevel.doc.service.WikiSpaceGroupManager;
import com.telrevel.doc.service.SystemConfigService;
import com.telrevel.doc.service.UserDataAuthService;
import com.telrevel.doc.service.UserInfoService;
import com.telrevel.doc.service.UserSettingService;
import com.telrevel.doc.param.AiSyncEnableParam;
import com.telrevel.doc.param.ApiEnvCreateParam;
import com.telrevel.doc.param.ApiEnvServiceCreateParam;
import com.telrevel.doc.param.ApiEnvServiceUpdateSeqParam;
import com.telrevel.doc.param.ApiEnvUpdateAllParam;
import com.telrevel.doc.param.ApiEnvUpdateAllServiceParam;
import com.telrevel.doc.param.ApiEnvUpdateParam;
import com.telrevel.doc.param.CopySpaceParam;
import com.telrevel.doc.param.SpaceGroupMoveParam;
import com.telrevel.doc.param.SpaceListParam;
import com.telrevel.doc.param.SpaceMoveParam;
import com.telrevel.doc.param.SpaceRecycleListParam;
import com.telrevel.doc.param.SpaceShareParam;
import com.telrevel.doc.param.SpaceShareUpdateParam;
import com.telrevel.doc.param.IdParam;
import com.telrevel.doc.user.DocUserDetails;
import com.telrevel.doc.user.UserContext;
import com.telrevel.doc.release.IdGenerator;
import com.telrevel.doc.api.vo.ApiEnvResultVo;
import com.telrevel.doc.api.vo.ApiEnvServiceVo;
import com.telrevel.doc.api.vo.ApiEnvironmentVo;
import com.telrevel.doc.api.vo.ApiServiceVo;
import com.telrevel.doc.api.vo.SpaceShareVo;
import com.telrevel.doc.api.vo.SpaceVo;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 空间总管
 */
@Service
public class WikiSpaceManager {
    private static Logger logger = LoggerFactory.getLogger(WikiSpaceManager.class);

    /**
     * Service-layer class that shares this class's simple name but lives in another package; every
     * WikiSpace read and single-row write here goes through it, while wikiSpaceMapper is used only
     * for the bulk sequence updates in move.
     */
    @Resource
    com.telrevel.doc.service.WikiSpaceManager wikiSpaceService;
    @Resource
    WikiSpaceMapper wikiSpaceMapper;
    @Resource
    WikiSpaceFavoriteManager wikiSpaceFavoriteService;
    @Resource
    UserSettingService userSettingService;
    @Resource
    UserDataAuthService userDataAuthService;
    /**
     * Typed as LicenseService; its only use is isUpgradeExpired, checked when a share is being
     * switched on in updateSpaceShare.
     */
    @Resource
    LicenseService systemAuthService;
    @Resource
    WikiDomainMappingManager wikiDomainMappingService;
    @Resource
    WikiSpaceGroupManager wikiSpaceGroupService;
    @Resource
    WikiIntegrateManager wikiIntegrateService;
    /**
     * Used only for the group sequence updates in groupMove and groupUpdate; group rows themselves
     * are read and written through wikiSpaceGroupService.
     */
    @Resource
    WikiSpaceGroupMapper wikiSpaceGroupMapper;
    @Resource
    SystemConfigService systemConfigService;
    @Resource
    WikiApiServiceManager wikiApiServiceService;
    @Resource
    WikiApiEnvironmentManager wikiApiEnvironmentService;
    @Resource
    WikiApiEnvServiceManager wikiApiEnvServiceService;
    @Resource
    WikiPageContentManager wikiPageContentService;
    @Resource
    WikiPageManager wikiPageService;
    /**
     * Supplies the bulk SQL for copySpace (copying pages, copying contents, renumbering children);
     * single-page queries and updates use wikiPageService.
     */
    @Resource
    WikiPageMapper wikiPageMapper;
    /**
     * Typed as AiSyncService; handles whole-space sync, the validation that comes before it, and
     * deleting a space's knowledge base.
     */
    @Resource
    AiSyncService aiSearchService;
    @Resource
    UserInfoService userInfoService;
    /**
     * Supplies the recently viewed space ids, most recent first as recentlyList consumes them.
     */
    @Resource
    PageViewLogMapper pageViewLogMapper;

    /**
     * Returns every space whose delFlag is 0, with no permission filter and no order clause, so
     * the order is whatever the database returns.
     */
    public Result<List<SpaceVo>> listAllSpaces() {
        LambdaQueryWrapper<WikiSpace> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(WikiSpace::getDelFlag, 0);
        List<SpaceVo> spaceVos = wikiSpaceService.list(wrapper).stream().map(SpaceVo::new).collect(Collectors.toList());
        return ApiResult.ok(spaceVos);
    }

    /**
     * 查询搜索空间列表
     */
    public List<SpaceVo> listSpaces(WikiSpace wikiSpace, SpaceListParam spaceListParam) {
        // The current user drives both the visibility filter and the per-space favorite and role
        // flags below; the wikiSpace argument contributes only its id, as an optional equality
        // filter.
        DocUserDetails loginUser = UserContext.getCurrentUser();
        // 是否有数据访问权限
        Map<Long, Integer> dataAuthCountMap = userDataAuthService.mapDataAuthCounts();
        LambdaQueryWrapper<WikiSpace> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(WikiSpace::getDelFlag, 0);
        // The boolean first argument makes each clause conditional: a null id or an empty spaceIds
        // list adds nothing, so a blank param lists every space the user may see.
        wrapper.eq(wikiSpace.getId() != null, WikiSpace::getId, wikiSpace.getId());
        wrapper.in(CollectionUtils.isNotEmpty(spaceListParam.getSpaceIds()), WikiSpace::getId, spaceListParam.getSpaceIds());

        boolean adminView = UserContext.isManagerCanViewAll();
        if (!adminView) {
            // Non-admins see a space when any of three conditions holds: type equals 1, they
            // created it, or its id is a key of their data-auth map. The nested and() puts the ORs
            // in parentheses so they cannot widen the delFlag and id filters. With an empty map
            // the in() clause is skipped rather than emitted as an empty IN list.
            wrapper.and(x -> {
                x.eq(WikiSpace::getType, 1);
                x.or();
                x.eq(WikiSpace::getCreateUserId, loginUser.getUserId());
                x.or();
                x.in(MapUtils.isNotEmpty(dataAuthCountMap), WikiSpace::getId, dataAuthCountMap.keySet());
            });
        }
        List<SpaceVo> spaceVos = wikiSpaceService.list(wrapper).stream().map(SpaceVo::new).collect(Collectors.toList());

        // 收藏处理
        LambdaQueryWrapper<WikiSpaceFavorite> favoriteWrapper = new LambdaQueryWrapper<>();
        favoriteWrapper.eq(WikiSpaceFavorite::getUserId, loginUser.getUserId());
        favoriteWrapper.eq(WikiSpaceFavorite::getDelFlag, 0);
        // Only spaceId and createTime are read back, the two fields needed for the flag and the
        // timestamp.
        favoriteWrapper.select(WikiSpaceFavorite::getSpaceId, WikiSpaceFavorite::getCreateTime);
        // Collectors.toMap throws IllegalStateException if the user has two undeleted favorite
        // rows for one space; setFavorite reuses any existing row for the pair, so its own calls
        // add no second row.
        Map<Long, WikiSpaceFavorite> favoriteMap = wikiSpaceFavoriteService.list(favoriteWrapper).stream().collect(Collectors.toMap(WikiSpaceFavorite::getSpaceId, x -> x));
        for (SpaceVo spaceVo : spaceVos) {
            WikiSpaceFavorite wikiSpaceFavorite = favoriteMap.get(spaceVo.getId());
            if (wikiSpaceFavorite != null) {
                spaceVo.setFavorite(1);
                // Exposed as epoch milliseconds; setFavorite rewrites createTime on every toggle,
                // so this is the time of the last toggle, not of the first favorite.
                spaceVo.setFavoriteTime(wikiSpaceFavorite.getCreateTime().getTime());
            }
            // 是否管理员
            boolean isManager = false;
            boolean isEditor = false;
            // The map value is the user's role code in that space; only the manage and editor
            // codes set a flag, and any other code leaves both false.
            Integer dataAuth = dataAuthCountMap.get(spaceVo.getId());
            if (dataAuth != null) {
                isManager = Objects.equals(dataAuth, Role2.SPACE_MANAGE.getCode());
                isEditor = Objects.equals(dataAuth, Role2.SPACE_EDITOR.getCode());
            }
            // The creator and a view-all admin count as manager whatever the map holds. Example:
            // map says editor, user is creator, so isManager and isEditor both come out true.
            if (adminView || Objects.equals(spaceVo.getCreateUserId(), loginUser.getUserId())) {
                isManager = true;
            }
            spaceVo.setIsManager(isManager);
            // Editor is derived as manager-or-editor, so filtering by "editor" below also keeps
            // every manager.
            spaceVo.setIsEditor(isManager || isEditor);
        }
        // 按权限类型过滤空间列表
        if (Objects.equals(spaceListParam.getAuthType(), "manager")) {
            // Filtering runs after the flags are computed, on the already loaded list; any
            // authType other than "manager" or "editor", null included, returns the list
            // unfiltered.
            spaceVos = spaceVos.stream().filter(SpaceVo::getIsManager).collect(Collectors.toList());
        } else if (Objects.equals(spaceListParam.getAuthType(), "editor")) {
            spaceVos = spaceVos.stream().filter(SpaceVo::getIsEditor).collect(Collectors.toList());
        }
        return spaceVos;
    }

    /**
     * 更新空间权限
     */
    @Transactional(rollbackFor = Exception.class)
    public Result<WikiSpace> updateAuth(WikiSpace wikiSpace) {
        // Only the fields copied below reach the database; anything else the caller sent (name,
        // uuid, owner) is ignored.
        Long spaceId = wikiSpace.getId();
        WikiSpace wikiSpaceOld = wikiSpaceService.getById(spaceId);
        // getById on a missing id yields null, so spaceId must refer to an existing row before
        // this check.
        if (!userDataAuthService.canViewData(spaceId, wikiSpaceOld.getCreateUserId())) {
            return ApiResult.warn(ErrorMessage.NO_EDIT_PERMISSION_FOR_SPACE);
        }
        DocUserDetails loginUser = UserContext.getCurrentUser();
        // A fresh entity is used so that only id, the listed settings and the modifier columns are
        // written; null settings in the request leave the stored columns as they are.
        WikiSpace wikiSpaceNew = new WikiSpace();
        wikiSpaceNew.setId(spaceId);
        wikiSpaceNew.setType(wikiSpace.getType());
        wikiSpaceNew.setDelFlag(wikiSpace.getDelFlag());
        wikiSpaceNew.setAnnexOpenType(wikiSpace.getAnnexOpenType());
        wikiSpaceNew.setCopyControl(wikiSpace.getCopyControl());
        wikiSpaceNew.setCopyControlLine(wikiSpace.getCopyControlLine());
        wikiSpaceNew.setNewPagePosition(wikiSpace.getNewPagePosition());
        wikiSpaceNew.setViewerAllowedExport(wikiSpace.getViewerAllowedExport());
        wikiSpaceNew.setReleaseControl(wikiSpace.getReleaseControl());
        wikiSpaceNew.setModified(new Date());
        wikiSpaceNew.setModifyUser(loginUser.getUsername());
        wikiSpaceNew.setModifyUserId(loginUser.getUserId());
        wikiSpaceService.updateById(wikiSpaceNew);

        // 如果删除了空间，同时要删除域名映射
        if (Objects.equals(wikiSpace.getDelFlag(), 1)) {
            // Runs only when the request's delFlag is exactly 1; a null or 0 delFlag leaves both
            // mappings alone. Both themes are passed a null domain and uuid.
            wikiDomainMappingService.createMapping(SpaceTheme.SPACE_SIMPLE, null, spaceId, null);
            wikiDomainMappingService.createMapping(SpaceTheme.SPACE_FS, null, spaceId, null);
        }

        return ApiResult.ok();
    }

    /**
     * 更新文档分享设置
     */
    @Transactional(rollbackFor = Exception.class)
    public Result<WikiSpace> updateSpaceShare(SpaceShareUpdateParam shareParam) {
        // Shares the permission check with updateAuth, then applies two business gates before
        // writing.
        Long spaceId = shareParam.getId();
        WikiSpace wikiSpaceOld = wikiSpaceService.getById(spaceId);
        if (!userDataAuthService.canViewData(spaceId, wikiSpaceOld.getCreateUserId())) {
            return ApiResult.warn(ErrorMessage.NO_EDIT_PERMISSION_FOR_SPACE);
        }
        // 新开启文档分享，校验应用数量
        if (Objects.equals(shareParam.getOpenDoc(), 1) && systemAuthService.isUpgradeExpired()) {
            Set<Long> shareSpaceIds = wikiSpaceService.listSpaceIdsByStatus(true);
            if (CollectionUtils.isNotEmpty(shareSpaceIds) && !shareSpaceIds.contains(shareParam.getId())) {
                return ApiResult.warn(ErrorMessage.VERSION_LIMIT_SINGLE_SPACE_PUBLICATION);
            }
        }
        // 开启付费拦截，需要校验是否启用付费功能
        if (Objects.equals(shareParam.getShareEnablePayment(), 1) && !systemConfigService.isConfigEnabled()) {
            return ApiResult.warn(ErrorMessage.ENABLE_PAID_FEATURE_FOR_PAID_READING);
        }
        DocUserDetails loginUser = UserContext.getCurrentUser();
        // Only share fields and the modifier columns are written; null fields keep their stored
        // values.
        WikiSpace wikiSpaceNew = new WikiSpace();
        wikiSpaceNew.setId(spaceId);
        wikiSpaceNew.setOpenDoc(shareParam.getOpenDoc());
        wikiSpaceNew.setShareEnablePassword(shareParam.getShareEnablePassword());
        wikiSpaceNew.setSharePassword(shareParam.getSharePassword());
        wikiSpaceNew.setSharePasswordTips(shareParam.getSharePasswordTips());
        wikiSpaceNew.setShareEnableProbation(shareParam.getShareEnableProbation());
        wikiSpaceNew.setShareProbationIds(shareParam.getShareProbationIds());
        wikiSpaceNew.setStatisticsKey(shareParam.getStatisticsKey());
        wikiSpaceNew.setShareEnablePayment(shareParam.getShareEnablePayment());
        wikiSpaceNew.setSharePrice(shareParam.getSharePrice());
        wikiSpaceNew.setShareSingleVisit(shareParam.getShareSingleVisit());
        wikiSpaceNew.setShareAllowUseNum(shareParam.getShareAllowUseNum());
        wikiSpaceNew.setShareExpiryDay(shareParam.getShareExpiryDay());
        wikiSpaceNew.setShareDisplay(shareParam.getShareDisplay());
        wikiSpaceNew.setModified(new Date());
        wikiSpaceNew.setModifyUser(loginUser.getUsername());
        wikiSpaceNew.setModifyUserId(loginUser.getUserId());
        wikiSpaceService.updateById(wikiSpaceNew);

        // Both mappings are rewritten on every save from the request's domains, even when those
        // are null, and they use the stored id and uuid instead of anything in the request.
        wikiDomainMappingService.createMapping(SpaceTheme.SPACE_SIMPLE, shareParam.getVisitDomain(), wikiSpaceOld.getId(), wikiSpaceOld.getUuid());
        wikiDomainMappingService.createMapping(SpaceTheme.SPACE_FS, shareParam.getFsVisitDomain(), wikiSpaceOld.getId(), wikiSpaceOld.getUuid());
        return ApiResult.ok();
    }

    /**
     * 获取空间的分享设置
     */
    public Result<SpaceShareVo> getSpaceShare(SpaceShareParam spaceShareParam) {
        // A missing space returns ok with no data rather than a warning.
        WikiSpace wikiSpace = wikiSpaceService.getById(spaceShareParam.getId());
        if (wikiSpace == null) {
            return ApiResult.ok();
        }
        WikiDomainMapping wikiDomainMapping = wikiDomainMappingService.findMapping(SpaceTheme.SPACE_SIMPLE, spaceShareParam.getId());
        WikiDomainMapping fsWikiDomainMapping = wikiDomainMappingService.findMapping(SpaceTheme.SPACE_FS, spaceShareParam.getId());
        SpaceShareVo spaceShareVo = new SpaceShareVo();
        spaceShareVo.setUuid(wikiSpace.getUuid());
        spaceShareVo.setOpenDoc(wikiSpace.getOpenDoc());
        spaceShareVo.setSharePassword(wikiSpace.getSharePassword());
        spaceShareVo.setSharePasswordTips(wikiSpace.getSharePasswordTips());
        spaceShareVo.setShareEnableProbation(wikiSpace.getShareEnableProbation());
        spaceShareVo.setShareProbationIds(wikiSpace.getShareProbationIds());
        spaceShareVo.setShareEnablePayment(wikiSpace.getShareEnablePayment());
        spaceShareVo.setSharePrice(wikiSpace.getSharePrice());
        spaceShareVo.setShareSingleVisit(wikiSpace.getShareSingleVisit());
        spaceShareVo.setShareAllowUseNum(wikiSpace.getShareAllowUseNum());
        spaceShareVo.setShareExpiryDay(wikiSpace.getShareExpiryDay());
        spaceShareVo.setShareEnablePassword(wikiSpace.getShareEnablePassword());
        spaceShareVo.setShareDisplay(wikiSpace.getShareDisplay());
        spaceShareVo.setStatisticsKey(wikiSpace.getStatisticsKey());
        // Each visit domain is filled only if a mapping of that theme exists; otherwise the field
        // stays unset.
        if (wikiDomainMapping != null) {
            spaceShareVo.setVisitDomain(wikiDomainMapping.getVisitDomain());
        }
        if (fsWikiDomainMapping != null) {
            spaceShareVo.setFsVisitDomain(fsWikiDomainMapping.getVisitDomain());
        }
        // openByIntegrate is computed only when openDoc is not 1; for an open share it keeps
        // SpaceShareVo's default value.
        if (!Objects.equals(wikiSpace.getOpenDoc(), 1)) {
            spaceShareVo.setOpenByIntegrate(wikiIntegrateService.existsIntegrate(wikiSpace.getUuid()) ? 1 : 0);
        }
        return ApiResult.ok(spaceShareVo);
    }

    /**
     * 保存空间
     */
    @Transactional(rollbackFor = Exception.class)
    public Result<WikiSpace> saveSpace(WikiSpace wikiSpace) {
        // Unlike update, this path lets the caller choose the creator and does not consult the
        // create-space rule; the modifier columns are always set to the current user.
        DocUserDetails loginUser = UserContext.getCurrentUser();
        wikiSpace.setModified(new Date());
        wikiSpace.setModifyUser(loginUser.getUsername());
        wikiSpace.setModifyUserId(loginUser.getUserId());
        // A positive id means update; a null, zero or negative id falls through to insert.
        if (wikiSpace.getId() != null && wikiSpace.getId() > 0) {
            // Nulling uuid keeps updateById from writing it, so a space's uuid cannot be changed
            // through this path.
            wikiSpace.setUuid(null);
            // The creator id is replaced by the user row's id and name; if no user matches, the
            // submitted id and name are written as sent.
            if (wikiSpace.getCreateUserId() != null) {
                UserInfo userInfo = userInfoService.getById(wikiSpace.getCreateUserId());
                if (userInfo != null) {
                    wikiSpace.setCreateUserId(userInfo.getId());
                    wikiSpace.setCreateUserName(userInfo.getUserName());
                }
            }
            wikiSpaceService.updateById(wikiSpace);
        } else {
            if (StringUtils.isBlank(wikiSpace.getName())) {
                return ApiResult.warn(ErrorMessage.SPACE_NAME_CANNOT_BE_EMPTY);
            }
            // A caller-supplied uuid must match no space and no page uuid; neither count filters
            // delFlag, so uuids of deleted rows also block reuse.
            if (StringUtils.isNotBlank(wikiSpace.getUuid())) {
                Long count = wikiSpaceService.count(new QueryWrapper<WikiSpace>().lambda().eq(WikiSpace::getUuid, wikiSpace.getUuid()));
                if (count > 0) {
                    return ApiResult.warn(ErrorMessage.SPACE_UNIQUE_CODE_USED);
                }
                count = wikiPageService.count(new QueryWrapper<WikiPage>().lambda().eq(WikiPage::getUuid, wikiSpace.getUuid()));
                if (count > 0) {
                    return ApiResult.warn(ErrorMessage.SPACE_UNIQUE_CODE_USED_BY_PAGE);
                }
            } else {
                // With a blank uuid a new id from IdGenerator is used, so inserted spaces always
                // carry a uuid.
                wikiSpace.setUuid(IdGenerator.generateId());
            }
            wikiSpace.setCreateTime(new Date());
            // With no creator in the request the current user becomes creator; otherwise the same
            // user lookup as the update branch applies.
            if (wikiSpace.getCreateUserId() == null) {
                wikiSpace.setCreateUserId(loginUser.getUserId());
                wikiSpace.setCreateUserName(loginUser.getUsername());
            } else {
                UserInfo userInfo = userInfoService.getById(wikiSpace.getCreateUserId());
                if (userInfo != null) {
                    wikiSpace.setCreateUserId(userInfo.getId());
                    wikiSpace.setCreateUserName(userInfo.getUserName());
                }
            }
            wikiSpaceService.save(wikiSpace);
        }
        return ApiResult.ok(wikiSpace);
    }

    /**
     * 保存空间
     */
    @Transactional(rollbackFor = Exception.class)
    public Result<WikiSpace> update(WikiSpace wikiSpace) {
        DocUserDetails loginUser = UserContext.getCurrentUser();
        wikiSpace.setModified(new Date());
        wikiSpace.setModifyUser(loginUser.getUsername());
        wikiSpace.setModifyUserId(loginUser.getUserId());
        Long id = wikiSpace.getId();
        // Null, zero or negative id means create; the name check comes first and the create-rule
        // check second.
        if (id == null || id <= 0) {
            if (StringUtils.isBlank(wikiSpace.getName())) {
                return ApiResult.warn(ErrorMessage.SPACE_NAME_CANNOT_BE_EMPTY);
            }
            // The WIKI_CREATE_SPACE authority is needed only when the system wiki setting says
            // creating spaces requires it.
            if (SystemConfigHolder.getWikiSetting().createSpaceRuleNeedAuth()) {
                boolean canCreateSpace = UserContext.haveAuth("WIKI_CREATE_SPACE");
                if (!canCreateSpace) {
                    return ApiResult.warn(ErrorMessage.NO_PERMISSION_TO_CREATE_SPACE);
                }
            }
            if (StringUtils.isNotBlank(wikiSpace.getUuid())) {
                Long count = wikiSpaceService.count(new QueryWrapper<WikiSpace>().lambda().eq(WikiSpace::getUuid, wikiSpace.getUuid()));
                if (count > 0) {
                    return ApiResult.warn(ErrorMessage.SPACE_UNIQUE_CODE_USED);
                }
                count = wikiPageService.count(new QueryWrapper<WikiPage>().lambda().eq(WikiPage::getUuid, wikiSpace.getUuid()));
                if (count > 0) {
                    return ApiResult.warn(ErrorMessage.SPACE_UNIQUE_CODE_USED_BY_PAGE);
                }
            } else {
                wikiSpace.setUuid(IdGenerator.generateId());
            }
            wikiSpace.setCreateTime(new Date());
            // On this path the creator is always the current user, whatever the request sent.
            wikiSpace.setCreateUserId(loginUser.getUserId());
            wikiSpace.setCreateUserName(loginUser.getUsername());
            wikiSpaceService.save(wikiSpace);
        } else {
            // A blank name becomes null so updateById skips it, which lets a partial update leave
            // the name as it is instead of clearing it.
            if (StringUtils.isBlank(wikiSpace.getName())) {
                wikiSpace.setName(null);
            }
            // getById on a missing id yields null, so the id must refer to an existing row before
            // the permission check.
            WikiSpace oldSpace = wikiSpaceService.getById(id);
            if (!userDataAuthService.canViewData(id, oldSpace.getCreateUserId())) {
                return ApiResult.warn(ErrorMessage.NO_EDIT_PERMISSION_FOR_SPACE);
            }
            // uuid and editType are nulled so neither can be changed through an update.
            wikiSpace.setUuid(null);
            wikiSpace.setEditType(null);
            wikiSpaceService.updateById(wikiSpace);
        }
        return ApiResult.ok(wikiSpace);
    }

    /**
     * 复制空间
     */
    @Transactional(rollbackFor = Exception.class)
    public Result<WikiSpace> copySpace(CopySpaceParam copySpaceParam) {
        DocUserDetails loginUser = UserContext.getCurrentUser();
        // Copying a space into itself is refused before any row is read.
        if (Objects.equals(copySpaceParam.getSourceSpaceId(), copySpaceParam.getTargetSpaceId())) {
            return ApiResult.warn(ErrorMessage.TARGET_SPACE_CANNOT_BE_CURRENT_SPACE);
        }
        // 原始空间
        WikiSpace oldSpace = wikiSpaceService.getById(copySpaceParam.getSourceSpaceId());
        // The user needs canViewData on both the source and the target; each failure returns its
        // own message.
        if (!userDataAuthService.canViewData(oldSpace.getId(), oldSpace.getCreateUserId())) {
            return ApiResult.warn(ErrorMessage.NO_ADMIN_PERMISSION_FOR_SOURCE_SPACE);
        }
        // 新空间
        WikiSpace newSpace = wikiSpaceService.getById(copySpaceParam.getTargetSpaceId());
        if (!userDataAuthService.canViewData(newSpace.getId(), newSpace.getCreateUserId())) {
            return ApiResult.warn(ErrorMessage.NO_ADMIN_PERMISSION_FOR_TARGET_SPACE);
        }

        // 清空关联
        LambdaUpdateWrapper<WikiPage> queryWrapper = new LambdaUpdateWrapper<>();
        queryWrapper.set(WikiPage::getFromPageId, null);
        queryWrapper.eq(WikiPage::getSpaceId, copySpaceParam.getTargetSpaceId());
        wikiPageService.update(queryWrapper);
        // Pages are copied before contents; the content copy takes only the target space id, so it
        // runs after the pages exist.
        wikiPageMapper.copySpacePage(copySpaceParam.getSourceSpaceId(), copySpaceParam.getTargetSpaceId(), loginUser.getUserId(), loginUser.getUsername());
        wikiPageMapper.copySpacePageContent(copySpaceParam.getTargetSpaceId(), loginUser.getUserId(), loginUser.getUsername());
        LambdaQueryWrapper<WikiPage> pageWrapper = new LambdaQueryWrapper<>();
        pageWrapper.eq(WikiPage::getSpaceId, copySpaceParam.getTargetSpaceId());
        pageWrapper.eq(WikiPage::getDelFlag, 0);
        pageWrapper.select(WikiPage::getId, WikiPage::getParentId, WikiPage::getFromPageId, WikiPage::getEditorType);
        // The list holds every undeleted page of the target, pre-existing pages included, and
        // carries only the columns used for remapping.
        List<WikiPage> wikiPageList = wikiPageService.list(pageWrapper);
        if (CollectionUtils.isEmpty(wikiPageList)) {
            // 空间不存在文档
            return ApiResult.ok();
        }
        // 更新顶级页面排序
        wikiPageMapper.updateChildrenSeq(copySpaceParam.getTargetSpaceId(), (long) 0);

        // 目标空间的父级id
        Map<Long, WikiPage> oldParentIdPage = wikiPageList.stream().filter(x -> x.getFromPageId() != null).collect(Collectors.toMap(WikiPage::getFromPageId, Function.identity()));
        // Null and non-positive parent ids are top-level and need no remapping.
        Set<Long> parentIds = wikiPageList.stream().map(WikiPage::getParentId).filter(x -> x != null && x > 0L).collect(Collectors.toSet());
        for (Long parentId : parentIds) {
            WikiPage oldPage = oldParentIdPage.get(parentId);
            if (oldPage != null) {
                LambdaUpdateWrapper<WikiPage> updateWrapper = new LambdaUpdateWrapper<>();
                updateWrapper.eq(WikiPage::getSpaceId, copySpaceParam.getTargetSpaceId());
                // The update is scoped to the target space, so source pages that share the parent
                // id are not touched.
                updateWrapper.eq(WikiPage::getParentId, parentId);
                updateWrapper.set(WikiPage::getParentId, oldPage.getId());
                wikiPageService.update(updateWrapper);
                wikiPageMapper.updateChildrenSeq(copySpaceParam.getTargetSpaceId(), oldPage.getId());
            }
        }

        // 编辑器类型为5的页面重新生成文件标识
        List<Long> uuIdPageIds = wikiPageList.stream().filter(x -> Objects.equals(x.getEditorType(), 5)).map(WikiPage::getId).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(uuIdPageIds)) {
            LambdaQueryWrapper<WikiPageContent> contentWrapper = new LambdaQueryWrapper<>();
            contentWrapper.in(WikiPageContent::getPageId, uuIdPageIds);
            contentWrapper.select(WikiPageContent::getId, WikiPageContent::getContent);
            List<WikiPageContent> uuidContentList = wikiPageContentService.list(contentWrapper);
            if (CollectionUtils.isNotEmpty(uuidContentList)) {
                for (WikiPageContent wikiPageContent : uuidContentList) {
                    if (StringUtils.isNotBlank(wikiPageContent.getContent())) {
                        // Malformed JSON throws here and, with rollbackFor Exception, undoes the
                        // whole copy; blank contents are skipped.
                        UploadOriginFileVo uploadFileVo = JSON.parseObject(wikiPageContent.getContent(), UploadOriginFileVo.class);
                        uploadFileVo.setKey(IdGenerator.generateId());
                        uploadFileVo.setFileUuid(IdGenerator.generateId());
                        wikiPageContent.setContent(JSON.toJSONString(uploadFileVo));
                        wikiPageContentService.updateById(wikiPageContent);
                    }
                }
            }
        }
        return ApiResult.ok();
    }

    public Result<Map<String, String>> settingList() {
        // Reads only the wiki_only_show_favorite setting of the current user; no undeleted row
        // yields ok with no data, and two undeleted rows would make toMap throw on the duplicate
        // name.
        DocUserDetails loginUser = UserContext.getCurrentUser();
        QueryWrapper<UserSetting> wrapper = new QueryWrapper<>();
        wrapper.eq("user_id", loginUser.getUserId());
        wrapper.eq("name", "wiki_only_show_favorite");
        wrapper.eq("del_flag", 0);
        List<UserSetting> userSettings = userSettingService.list(wrapper);
        if (CollectionUtils.isEmpty(userSettings)) {
            return ApiResult.ok();
        }
        return ApiResult.ok(userSettings.stream().collect(Collectors.toMap(UserSetting::getName, UserSetting::getValue)));
    }

    /**
     * handle is written straight into delFlag: listSpaces treats delFlag 0 as favorited, so 0 adds
     * and 1 removes. The lookup ignores delFlag and reuses the row it finds, so repeated toggles
     * keep one row per user and space, and createTime is reset on each call.
     */
    public Result<Object> setFavorite(Long id, Integer handle) {
        DocUserDetails loginUser = UserContext.getCurrentUser();
        LambdaQueryWrapper<WikiSpaceFavorite> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(WikiSpaceFavorite::getSpaceId, id);
        wrapper.eq(WikiSpaceFavorite::getUserId, loginUser.getUserId());
        WikiSpaceFavorite wikiSpaceFavorite = wikiSpaceFavoriteService.getOne(wrapper);
        WikiSpaceFavorite newWikiSpaceFavorite = new WikiSpaceFavorite();
        if (wikiSpaceFavorite != null) {
            newWikiSpaceFavorite.setId(wikiSpaceFavorite.getId());
        }
        newWikiSpaceFavorite.setDelFlag(handle);
        newWikiSpaceFavorite.setUserId(loginUser.getUserId());
        newWikiSpaceFavorite.setSpaceId(id);
        newWikiSpaceFavorite.setCreateTime(new Date());
        wikiSpaceFavoriteService.saveOrUpdate(newWikiSpaceFavorite);
        return ApiResult.ok();
    }

    /**
     * 获取空间分组列表
     */
    public Result<List<WikiSpaceGroup>> groupList() {
        // Only active groups (yn 1) are returned, with id and name, in ascending seqNo.
        LambdaQueryWrapper<WikiSpaceGroup> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.eq(WikiSpaceGroup::getYn, 1);
        queryWrapper.select(WikiSpaceGroup::getId, WikiSpaceGroup::getGroupName);
        queryWrapper.orderByAsc(WikiSpaceGroup::getSeqNo);

        boolean adminView = UserContext.isManagerCanViewAll();
        // 不具备管理权限，分组下不显示空的
        if (adminView && !UserContext.isSystemManage()) {
            Set<Long> spaceGroupIds = wikiSpaceService.listSpaceIds();
            if (spaceGroupIds.isEmpty()) {
                return ApiResult.ok();
            }
            queryWrapper.in(WikiSpaceGroup::getId, spaceGroupIds);
        }
        List<WikiSpaceGroup> wikiSpaceGroups = wikiSpaceGroupService.list(queryWrapper);
        return ApiResult.ok(wikiSpaceGroups);
    }

    /**
     * 获取全部空间分组
     */
    public Result<List<WikiSpaceGroup>> listAllGroups() {
        // No role filter and seqNo is included, unlike groupList.
        LambdaQueryWrapper<WikiSpaceGroup> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.eq(WikiSpaceGroup::getYn, 1);
        queryWrapper.select(WikiSpaceGroup::getId, WikiSpaceGroup::getGroupName, WikiSpaceGroup::getSeqNo);
        queryWrapper.orderByAsc(WikiSpaceGroup::getSeqNo);
        List<WikiSpaceGroup> wikiSpaceGroups = wikiSpaceGroupService.list(queryWrapper);
        return ApiResult.ok(wikiSpaceGroups);
    }

    /**
     * 获取空间用户设置
     */
    public Result<String> getUserSetting(String name) {
        // The name is passed through as is, so any setting key of the current user can be read; a
        // missing setting gives whatever value getUserSettingValue returns.
        DocUserDetails loginUser = UserContext.getCurrentUser();
        String wikiOpenHistory = userSettingService.getUserSettingValue(loginUser.getUserId(), name);
        return ApiResult.ok(wikiOpenHistory);
    }

    public Result<WikiSpace> getSpace(Long id) {
        WikiSpace wikiSpace = wikiSpaceService.getById(id);
        // Unlike most checks here this one also receives the space type; getById on a missing id
        // yields null, so the id must exist.
        if (!userDataAuthService.hasDataAuthOfKind(wikiSpace.getId(), wikiSpace.getCreateUserId(), wikiSpace.getType())){
            return ApiResult.warn(ErrorMessage.NO_PERMISSION_TO_VIEW_SPACE);
        }
        return ApiResult.ok(wikiSpace);
    }

    /**
     * 空间排序拖拽
     */
    public Result<Object> move(SpaceMoveParam spaceMoveParam) {
        if (!UserContext.isSystemManage()) {
            return ApiResult.warn(ErrorMessage.NO_PERMISSION_TO_MODIFY_SORTING_OR_GROUPS);
        }
        // Order matters: bump the seqs that follow in the destination group, write the moved
        // space's seq and group, renumber the destination group, and renumber the old group when
        // the space came from another one. Skipping the first step would let the new seq clash
        // with an existing one until the renumber runs.
        wikiSpaceMapper.updateAfterSeq(spaceMoveParam.getGroupId(), spaceMoveParam.getNewIndex());
        WikiSpace wikiSpace = new WikiSpace();
        wikiSpace.setId(spaceMoveParam.getId());
        wikiSpace.setSeqNo(spaceMoveParam.getNewIndex());
        wikiSpace.setGroupId(spaceMoveParam.getGroupId());
        wikiSpaceService.updateById(wikiSpace);

        // 更新空间子级排序
        wikiSpaceMapper.updateChildrenSeq(spaceMoveParam.getGroupId());
        // 更新空间子级排序
        if (spaceMoveParam.getRemoveGroupId() != null) {
            wikiSpaceMapper.updateChildrenSeq(spaceMoveParam.getRemoveGroupId());
        }
        return ApiResult.ok();
    }

    /**
     * Permission wrapper over groupUpdate; groupUpdate is public and does no role check of its
     * own, so callers that reach it directly skip this one.
     */
    public Result<Object> updateGroup(WikiSpaceGroup spaceGroup) {
        if (!UserContext.isSystemManage()) {
            return ApiResult.warn(ErrorMessage.NO_PERMISSION_TO_MODIFY_SORTING_OR_GROUPS);
        }
        return this.groupUpdate(spaceGroup);
    }

    /**
     * 校验分组重名
     */
    public Result<Object> groupUpdate(WikiSpaceGroup spaceGroup) {
        // The name is trimmed before the uniqueness check, so " Docs " and "Docs" count as the
        // same name.
        if (StringUtils.isBlank(spaceGroup.getGroupName())) {
            return ApiResult.warn(ErrorMessage.GROUP_NAME_CANNOT_BE_EMPTY);
        }
        spaceGroup.setGroupName(spaceGroup.getGroupName().trim());
        LambdaQueryWrapper<WikiSpaceGroup> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.eq(WikiSpaceGroup::getGroupName, spaceGroup.getGroupName());
        queryWrapper.eq(WikiSpaceGroup::getYn, 1);
        WikiSpaceGroup existGroup = wikiSpaceGroupService.getOne(queryWrapper);
        if (existGroup != null) {
            // A same-named active group blocks a new group (null id) and any other group. Example:
            // group 4 may keep its own name "Docs", but group 5 renamed to "Docs" is refused.
            // getOne assumes at most one active group per name.
            if (spaceGroup.getId() == null || !Objects.equals(existGroup.getId(), spaceGroup.getId())) {
                return ApiResult.warn(ErrorMessage.GROUP_NAME_MUST_BE_UNIQUE);
            }
        }
        wikiSpaceGroupService.addSpaceGroup(spaceGroup);
        // 更新空间子级排序
        wikiSpaceGroupMapper.updateChildrenSeq();
        return ApiResult.ok(spaceGroup);
    }

    /**
     * 空间分组排序拖拽
     */
    public Result<Object> groupMove(SpaceGroupMoveParam spaceGroupMoveParam) {
        if (!UserContext.isSystemManage()) {
            return ApiResult.warn(ErrorMessage.NO_PERMISSION_TO_MODIFY_SORTING_OR_GROUPS);
        }
        // Same order as move, over groups: bump the following seqs, write the moved group's seq,
        // then renumber every group.
        wikiSpaceGroupMapper.updateAfterSeq(spaceGroupMoveParam.getNewIndex());
        WikiSpaceGroup spaceGroup = new WikiSpaceGroup();
        spaceGroup.setId(spaceGroupMoveParam.getId());
        spaceGroup.setSeqNo(spaceGroupMoveParam.getNewIndex());
        wikiSpaceGroupService.updateById(spaceGroup);

        // 更新空间子级排序
        wikiSpaceGroupMapper.updateChildrenSeq();
        return ApiResult.ok();
    }

    /**
     * 删除分组
     */
    public Result<Object> groupDelete(IdParam idParam) {
        if (!UserContext.isSystemManage()) {
            return ApiResult.warn(ErrorMessage.NO_PERMISSION_TO_DELETE_SPACE_GROUP);
        }
        // 解除空间关系
        LambdaUpdateWrapper<WikiSpace> updateWrapper = new LambdaUpdateWrapper<>();
        // Spaces are detached to group 0 first, so none stays attached to the group once it is
        // deleted.
        updateWrapper.eq(WikiSpace::getGroupId, idParam.getId());
        updateWrapper.set(WikiSpace::getGroupId, 0);
        wikiSpaceService.update(updateWrapper);

        // 根据ID删除
        WikiSpaceGroup spaceGroup = new WikiSpaceGroup();
        spaceGroup.setId(idParam.getId());
        // Deletion is soft: yn 0 hides the group from groupList and listAllGroups, which both
        // filter yn 1.
        spaceGroup.setYn(0);
        wikiSpaceGroupService.updateById(spaceGroup);
        return ApiResult.ok();
    }

    /**
     * 获取回收站的文档列表
     */
    public Result<List<SpaceVo>> recycleList(SpaceRecycleListParam spaceListRecyclePa) {
        LambdaQueryWrapper<WikiSpace> wrapper = new LambdaQueryWrapper<>();
        // Lists soft-deleted spaces (delFlag 1) of every user, newest modification first, with id
        // as a tiebreaker so the page order stays stable.
        wrapper.eq(WikiSpace::getDelFlag, 1);
        wrapper.orderByDesc(WikiSpace::getModified).orderByDesc(WikiSpace::getId);
        // The third argument asks MyBatis-Plus to run the count query so that getTotal is filled
        // in.
        Page<WikiSpace> pageParam = new Page<>(spaceListRecyclePa.getPageNum(), spaceListRecyclePa.getPageSize(), true);
        wikiSpaceService.page(pageParam, wrapper);
        ApiResult<List<SpaceVo>> result = ApiResult.ok();
        result.setTotal(pageParam.getTotal());
        // An empty page still reports the total but leaves data unset instead of an empty list.
        if (CollectionUtils.isNotEmpty(pageParam.getRecords())) {
            result.setData(pageParam.getRecords().stream().map(SpaceVo::new).collect(Collectors.toList()));
        }
        return result;
    }

    /**
     * 获取空间接口环境字段信息
     */
    public List<ApiEnvironmentVo> listApiEnvironments(Long spaceId) {
        // Without environments the result is an empty list and the service queries are skipped.
        List<WikiApiEnvironment> apiEnvironments = wikiApiEnvironmentService.listEnvironments(spaceId);
        if(CollectionUtils.isEmpty(apiEnvironments)){
            return Collections.emptyList();
        }
        LambdaQueryWrapper<WikiApiService> apiServiceLambdaQueryWrapper = new LambdaQueryWrapper<>();
        apiServiceLambdaQueryWrapper.eq(WikiApiService::getYn, 1);
        apiServiceLambdaQueryWrapper.eq(WikiApiService::getSpaceId, spaceId);
        apiServiceLambdaQueryWrapper.orderByAsc(WikiApiService::getSeqNo);
        List<WikiApiService> apiServices = wikiApiServiceService.list(apiServiceLambdaQueryWrapper);

        LambdaQueryWrapper<WikiApiEnvService> apiEnvServiceLambdaQueryWrapper = new LambdaQueryWrapper<>();
        apiEnvServiceLambdaQueryWrapper.eq(WikiApiEnvService::getYn, 1);
        apiEnvServiceLambdaQueryWrapper.eq(WikiApiEnvService::getSpaceId, spaceId);
        // Rows with a null url are excluded in SQL and blank urls in the stream, so only usable
        // urls reach the map.
        apiEnvServiceLambdaQueryWrapper.isNotNull(WikiApiEnvService::getServiceUrl);
        apiEnvServiceLambdaQueryWrapper.in(WikiApiEnvService::getEnvironmentId, apiEnvironments.stream().map(WikiApiEnvironment::getId).collect(Collectors.toList()));
        Map<Long, List<WikiApiEnvService>> envServiceMap = wikiApiEnvServiceService.list(apiEnvServiceLambdaQueryWrapper).stream().filter(x-> StringUtils.isNotBlank(x.getServiceUrl())).collect(Collectors.groupingBy(WikiApiEnvService::getEnvironmentId));

        List<ApiEnvironmentVo> vos = new LinkedList<>();
        for (WikiApiEnvironment environment : apiEnvironments) {
            ApiEnvironmentVo vo = new ApiEnvironmentVo();
            vo.setId(environment.getId());
            vo.setName(environment.getEnvironmentName());
            List<WikiApiEnvService> wikiApiEnvServices = envServiceMap.get(environment.getId());
            if(CollectionUtils.isNotEmpty(wikiApiEnvServices)){
                // toMap throws on two url rows for the same service in one environment.
                Map<Long, String> envUrlMap = wikiApiEnvServices.stream().collect(Collectors.toMap(WikiApiEnvService::getServiceId, WikiApiEnvService::getServiceUrl));

                // Services keep their ascending seqNo order, and only those with a url in this
                // environment appear. Example: services A(1), B(2), C(3), env has urls for C and
                // A, giving [A, C].
                vo.setEnvServiceList(apiServices.stream().filter(x-> envUrlMap.containsKey(x.getId())).map(apiService -> {
                    ApiEnvServiceVo serviceVo = new ApiEnvServiceVo();
                    serviceVo.setEnvId(environment.getId());
                    serviceVo.setServiceId(apiService.getId());
                    serviceVo.setServiceUrl(envUrlMap.get(apiService.getId()));
                    return serviceVo;
                }).collect(Collectors.toList()));
            }else {
                vo.setEnvServiceList(Collections.emptyList());
            }
            vos.add(vo);
        }
        return vos;
    }

    /**
     * 获取接口管理的环境服务数据
     */
    public Result<ApiEnvResultVo> apiEnvDetail(IdParam param) {
        // Unlike listApiEnvironments, this returns every service under each environment, plus
        // shareEnv and service names.
        LambdaQueryWrapper<WikiApiEnvironment> envQueryWrapper = new LambdaQueryWrapper<>();
        envQueryWrapper.eq(WikiApiEnvironment::getYn, 1);
        envQueryWrapper.eq(WikiApiEnvironment::getSpaceId, param.getId());
        envQueryWrapper.orderByAsc(WikiApiEnvironment::getSeqNo);
        List<WikiApiEnvironment> apiEnvironments = wikiApiEnvironmentService.list(envQueryWrapper);
        // No environments returns ok with no data; services alone are not reported.
        if (CollectionUtils.isEmpty(apiEnvironments)) {
            return ApiResult.ok();
        }
        LambdaQueryWrapper<WikiApiService> serviceQueryWrapper = new LambdaQueryWrapper<>();
        serviceQueryWrapper.eq(WikiApiService::getYn, 1);
        serviceQueryWrapper.eq(WikiApiService::getSpaceId, param.getId());
        serviceQueryWrapper.orderByAsc(WikiApiService::getSeqNo);
        List<WikiApiService> apiServices = wikiApiServiceService.list(serviceQueryWrapper);
        LambdaQueryWrapper<WikiApiEnvService> envServiceQueryWrapper = new LambdaQueryWrapper<>();
        envServiceQueryWrapper.eq(WikiApiEnvService::getYn, 1);
        envServiceQueryWrapper.eq(WikiApiEnvService::getSpaceId, param.getId());
        Map<Long, List<WikiApiEnvService>> envServiceMap = wikiApiEnvServiceService.list(envServiceQueryWrapper).stream().collect(Collectors.groupingBy(WikiApiEnvService::getEnvironmentId));
        List<ApiEnvironmentVo> vos = apiEnvironments.stream().map(apiEnvironment -> {
            ApiEnvironmentVo vo = new ApiEnvironmentVo();
            vo.setId(apiEnvironment.getId());
            vo.setShareEnv(apiEnvironment.getShareEnv());
            vo.setName(apiEnvironment.getEnvironmentName());
            List<WikiApiEnvService> wikiApiEnvServices = envServiceMap.get(apiEnvironment.getId());
            Map<Long, WikiApiEnvService> envUrlMap = new HashMap<>();
            if (CollectionUtils.isNotEmpty(wikiApiEnvServices)) {
                // Filling a HashMap keeps lookups working for environments that have no url rows;
                // duplicate service rows make toMap throw.
                envUrlMap.putAll(wikiApiEnvServices.stream().collect(Collectors.toMap(WikiApiEnvService::getServiceId, Function.identity())));
            }
            vo.setEnvServiceList(apiServices.stream().map(apiService -> {
                ApiEnvServiceVo serviceVo = new ApiEnvServiceVo();
                serviceVo.setEnvId(apiEnvironment.getId());
                serviceVo.setServiceId(apiService.getId());
                serviceVo.setServiceName(apiService.getServiceName());
                WikiApiEnvService wikiApiEnvService = envUrlMap.get(apiService.getId());
                if (wikiApiEnvService != null) {
                    // A service with no row for this environment keeps a null url instead of being
                    // left out.
                    serviceVo.setServiceUrl(wikiApiEnvService.getServiceUrl());
                }
                return serviceVo;
            }).collect(Collectors.toList()));
            return vo;
        }).collect(Collectors.toList());

        List<ApiServiceVo> serviceVos = apiServices.stream().map(ApiServiceVo::new).collect(Collectors.toList());

        ApiEnvResultVo resultVo = new ApiEnvResultVo();
        resultVo.setEnvList(vos);
        resultVo.setServiceList(serviceVos);
        return ApiResult.ok(resultVo);
    }

    /**
     * 添加空间字段
     */
    public Result<Object> apiEnvCreate(ApiEnvCreateParam addParam) {
        // A blank name is refused before the space is loaded, and a missing space is refused like
        // a failed permission check.
        if (StringUtils.isBlank(addParam.getName())) {
            return ApiResult.warn(ErrorMessage.ENVIRONMENT_NAME_CANNOT_BE_EMPTY);
        }
        WikiSpace wikiSpace = wikiSpaceService.getById(addParam.getSpaceId());
        if (wikiSpace == null || !userDataAuthService.canViewData(addParam.getSpaceId(), wikiSpace.getCreateUserId())) {
            return ApiResult.warn(ErrorMessage.NO_PERMISSION_TO_ADD_ENVIRONMENT_TO_SPACE);
        }

        WikiApiEnvironment wikiApiEnvironment = new WikiApiEnvironment();
        wikiApiEnvironment.setSpaceId(addParam.getSpaceId());
        wikiApiEnvironment.setEnvironmentName(addParam.getName());
        // seqNo 9999 is the same placeholder apiEnvServiceCreate uses; ascending seqNo order
        // places the new entry after any entry numbered lower.
        wikiApiEnvironment.setSeqNo(9999);
        wikiApiEnvironmentService.addEnvironment(wikiApiEnvironment);
        return ApiResult.ok();
    }

    /**
     * 删除空间字段
     */
    @Transactional(rollbackFor = Exception.class)
    public Result<Object> apiEnvDelete(IdParam idParam) {
        // getById on a missing id yields null, so the environment id must exist.
        WikiApiEnvironment apiEnvironment = wikiApiEnvironmentService.getById(idParam.getId());
        WikiSpace wikiSpace = wikiSpaceService.getById(apiEnvironment.getSpaceId());
        if (wikiSpace == null || !userDataAuthService.canViewData(apiEnvironment.getSpaceId(), wikiSpace.getCreateUserId())) {
            return ApiResult.warn(ErrorMessage.NO_PERMISSION_TO_DELETE_ENVIRONMENT_IN_SPACE);
        }
        // The environment row and its url rows are removed in one transaction, so a failure leaves
        // both in place.
        wikiApiEnvironmentService.removeById(idParam.getId());
        wikiApiEnvServiceService.remove(
                Wrappers.<WikiApiEnvService>lambdaQuery()
                        .eq(WikiApiEnvService::getEnvironmentId, idParam.getId())
        );
        return ApiResult.ok();
    }

    /**
     * 修改环境字段和变量值
     */
    @Transactional(rollbackFor = Exception.class)
    public Result<Object> apiEnvUpdateAll(ApiEnvUpdateParam envUpdateParam) {
        WikiSpace wikiSpace = wikiSpaceService.getById(envUpdateParam.getSpaceId());
        if (wikiSpace == null || !userDataAuthService.canViewData(envUpdateParam.getSpaceId(), wikiSpace.getCreateUserId())) {
            return ApiResult.warn(ErrorMessage.NO_PERMISSION_TO_MODIFY_ENVIRONMENT_CONFIGURATION);
        }
        // All rows of the space are loaded regardless of yn, then grouped by environment for
        // per-service lookup.
        List<WikiApiEnvService> envServiceList = wikiApiEnvServiceService.list(Wrappers.<WikiApiEnvService>lambdaQuery().eq(WikiApiEnvService::getSpaceId, envUpdateParam.getSpaceId()));
        Map<Long, List<WikiApiEnvService>> envServiceMap = envServiceList.stream().collect(Collectors.groupingBy(WikiApiEnvService::getEnvironmentId));
        // envJson is a JSON array of ApiEnvUpdateAllParam; each entry updates its environment by
        // id and writes the request's spaceId onto it.
        List<ApiEnvUpdateAllParam> environmentList = JSON.parseArray(envUpdateParam.getEnvJson(), ApiEnvUpdateAllParam.class);
        for (ApiEnvUpdateAllParam environmentItem : environmentList) {
            WikiApiEnvironment wikiApiEnvironment = new WikiApiEnvironment();
            wikiApiEnvironment.setId(environmentItem.getId());
            wikiApiEnvironment.setSpaceId(envUpdateParam.getSpaceId());
            wikiApiEnvironment.setEnvironmentName(environmentItem.getName());
            wikiApiEnvironment.setSeqNo(environmentItem.getSeqNo());
            wikiApiEnvironment.setShareEnv(environmentItem.getShareEnv());
            wikiApiEnvironmentService.updateById(wikiApiEnvironment);
            List<WikiApiEnvService> environmentServiceList = envServiceMap.getOrDefault(environmentItem.getId(), Collections.emptyList());
            // toMap throws if one environment has two rows for the same service.
            Map<Long, WikiApiEnvService> serviceMap = environmentServiceList.stream().collect(Collectors.toMap(WikiApiEnvService::getServiceId, Function.identity()));
            List<ApiEnvUpdateAllServiceParam> envServices = environmentItem.getEnvServiceList();
            if(CollectionUtils.isNotEmpty(envServices)){
                for (ApiEnvUpdateAllServiceParam envService : envServices) {
                    WikiApiEnvService wikiApiEnvService = serviceMap.get(envService.getServiceId());
                    // 不存在创建
                    if(wikiApiEnvService == null){
                        WikiApiEnvService apiEnvService = new WikiApiEnvService();
                        apiEnvService.setSpaceId(envUpdateParam.getSpaceId());
                        apiEnvService.setEnvironmentId(environmentItem.getId());
                        apiEnvService.setServiceId(envService.getServiceId());
                        apiEnvService.setServiceUrl(envService.getServiceUrl());
                        wikiApiEnvServiceService.addService(apiEnvService);
                    } else {
                        if (StringUtils.isNotBlank(envService.getServiceUrl())) {
                            WikiApiEnvService apiEnvService = new WikiApiEnvService();
                            apiEnvService.setId(wikiApiEnvService.getId());
                            apiEnvService.setServiceUrl(envService.getServiceUrl());
                            wikiApiEnvServiceService.updateById(apiEnvService);
                        }
                    }
                }
            }
        }
        return ApiResult.ok();
    }

    /**
     * 空间环境添加服务
     */
    public Result<Object> apiEnvServiceCreate(ApiEnvServiceCreateParam serviceCreatePa) {
        WikiSpace wikiSpace = wikiSpaceService.getById(serviceCreatePa.getSpaceId());
        if (wikiSpace == null || !userDataAuthService.canViewData(serviceCreatePa.getSpaceId(), wikiSpace.getCreateUserId())) {
            return ApiResult.warn(ErrorMessage.NO_PERMISSION_TO_ADD_ENVIRONMENT_SERVICE_TO_SPACE);
        }
        // A supplied serviceId must name a service of this space; a null id leads to a new
        // service.
        if (serviceCreatePa.getServiceId() != null) {
            WikiApiService wikiApiService = wikiApiServiceService.getById(serviceCreatePa.getServiceId());
            if (wikiApiService == null || !Objects.equals(wikiApiService.getSpaceId(), serviceCreatePa.getSpaceId())) {
                return ApiResult.warn(ErrorMessage.SPECIFIED_SERVICE_NOT_FOUND);
            }
        }
        WikiApiService apiService = new WikiApiService();
        apiService.setId(serviceCreatePa.getServiceId());
        apiService.setSpaceId(serviceCreatePa.getSpaceId());
        apiService.setServiceName(serviceCreatePa.getName());
        // New services get seqNo 9999 like new environments; apiEnvServiceUpdateSeq sets real
        // positions.
        apiService.setSeqNo(9999);
        wikiApiServiceService.addApiService(apiService);
        return ApiResult.ok();
    }

    /**
     * 删除环境服务
     */
    @Transactional(rollbackFor = Exception.class)
    public Result<Object> apiEnvServiceDelete(IdParam idParam) {
        // getById on a missing id yields null, so the service id must exist.
        WikiApiService apiService = wikiApiServiceService.getById(idParam.getId());
        WikiSpace wikiSpace = wikiSpaceService.getById(apiService.getSpaceId());
        if (wikiSpace == null || !userDataAuthService.canViewData(apiService.getSpaceId(), wikiSpace.getCreateUserId())) {
            return ApiResult.warn(ErrorMessage.NO_PERMISSION_TO_DELETE_ENVIRONMENT_SERVICE_IN_SPACE);
        }
        // The service and its url rows in every environment are removed together in one
        // transaction.
        wikiApiServiceService.removeById(idParam.getId());
        wikiApiEnvServiceService.remove(
                Wrappers.<WikiApiEnvService>lambdaQuery()
                        .eq(WikiApiEnvService::getServiceId, idParam.getId())
        );
        return ApiResult.ok();
    }

    /**
     * 更新环境服务排序
     */
    public Result<Object> apiEnvServiceUpdateSeq(ApiEnvServiceUpdateSeqParam seqParam) {
        WikiSpace wikiSpace = wikiSpaceService.getById(seqParam.getSpaceId());
        if (wikiSpace == null || !userDataAuthService.canViewData(wikiSpace.getId(), wikiSpace.getCreateUserId())) {
            return ApiResult.warn(ErrorMessage.NO_PERMISSION_TO_MODIFY_ENVIRONMENT_SERVICE_IN_SPACE);
        }
        // seqJson is a JSON array; only id and seqNo of each entry are written, one updateById per
        // entry.
        List<WikiApiService> wikiApiServices = JSON.parseArray(seqParam.getSeqJson(), WikiApiService.class);
        for (WikiApiService wikiApiService : wikiApiServices) {
            WikiApiService apiService = new WikiApiService();
            apiService.setId(wikiApiService.getId());
            apiService.setSeqNo(wikiApiService.getSeqNo());
            wikiApiServiceService.updateById(apiService);
        }
        return ApiResult.ok();
    }

    /**
     * 同步整个空间的文档到智能检索
     */
    public Result<AiSyncStatus> syncAiSearch(Long spaceId) {
        WikiSpace wikiSpace = wikiSpaceService.getById(spaceId);
        if (wikiSpace == null || !userDataAuthService.canViewData(wikiSpace.getId(), wikiSpace.getCreateUserId())) {
            return ApiResult.warn(ErrorMessage.NO_PERMISSION_FOR_OPERATION);
        }
        // The validation runs with false as its second argument, and a failing result is returned
        // unchanged to the caller.
        ApiResult result = aiSearchService.syncWholeSpaceValidate(spaceId, false);
        if(!result.isOk()){
            return result;
        }
        // Sync is started with the current request's domain URI once validation passes.
        aiSearchService.syncWholeSpace(spaceId, UserContext.getRequestDomainUri());
        return ApiResult.ok();
    }

    /**
     * 空间开启智能检索
     */
    public Result<Object> aiSyncEnable(AiSyncEnableParam aiSyncEnableParam) {
        WikiSpace oldWikiSpace = wikiSpaceService.getById(aiSyncEnableParam.getId());
        if (oldWikiSpace == null || !userDataAuthService.canViewData(oldWikiSpace.getId(), oldWikiSpace.getCreateUserId())) {
            return ApiResult.warn(ErrorMessage.NO_PERMISSION_FOR_OPERATION);
        }
        WikiSpace space = new WikiSpace();
        space.setId(aiSyncEnableParam.getId());
        space.setAiSyncEnable(aiSyncEnableParam.getAiSyncEnable());

        // Enabling starts a whole-space sync; disabling deletes the knowledge base only when one
        // is recorded.
        if (Objects.equals(aiSyncEnableParam.getAiSyncEnable(), 1)) {
            // 开启时同步空间所有文档到知识库
            aiSearchService.syncWholeSpace(aiSyncEnableParam.getId(), UserContext.getRequestDomainUri());
        } else {
            // 关闭时删除知识库
            if (StringUtils.isNotBlank(oldWikiSpace.getAiKbId())) {
                // An empty string, not null, is set so updateById actually clears the column; null
                // would be skipped and keep the old id.
                space.setAiKbId("");
                aiSearchService.deleteSpace(oldWikiSpace.getAiKbId());
            }
        }
        // The flag is written after the sync or delete call, and the partial entity is returned.
        wikiSpaceService.updateById(space);
        return ApiResult.ok(space);
    }

    /**
     * 获取最近访问空间列表
     */
    public Result<List<SpaceVo>> recentlyList() {
        DocUserDetails loginUser = UserContext.getCurrentUser();
        // The user id is passed as a string; the ids are expected most recent first, as the loop
        // below keeps their order.
        List<Long> spaceIds = pageViewLogMapper.recentlySpaceList(String.valueOf(loginUser.getUserId()));
        if (CollectionUtils.isEmpty(spaceIds)) {
            return ApiResult.ok();
        }
        // Reuses listSpaces so only spaces the user may still see, and that are not deleted, come
        // back with their flags.
        List<SpaceVo> spaceVos = listSpaces(new WikiSpace(), SpaceListParam.builder().spaceIds(spaceIds).build());
        if (CollectionUtils.isEmpty(spaceVos)) {
            return ApiResult.ok();
        }
        Map<Long, SpaceVo> spaceMap = spaceVos.stream().collect(Collectors.toMap(SpaceVo::getId, Function.identity()));
        List<SpaceVo> recentSpaces = new LinkedList<>();
        // Walks the view-log order, skips ids that were filtered out and stops at 10. Example: ids
        // [5, 9, 3] with 9 not visible gives [5, 3].
        for (Long spaceId : spaceIds) {
            SpaceVo space = spaceMap.get(spaceId);
            if (space != null) {
                recentSpaces.add(space);
            }
            if (recentSpaces.size() >= 10) {
                break;
            }
        }
        return ApiResult.ok(recentSpaces);
    }
}
