/*
 * Stores per-space API keys for third-party sync records, gated by whether the current user can
 * view the owning knowledge space. Keys are encrypted by SecurityUtil on save. Listing decrypts
 * them with flag true, and isSyncDone decrypts them with flag false to compare against a plain app
 * id. Listing returns an empty list, and save and delete return a warning, when the space is
 * missing or not viewable.
 */
package com.telrevel.doc.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.telrevel.doc.data.repository.manage.entity.AiThirdPartySync;
import com.telrevel.doc.data.repository.manage.entity.WikiSpace;
import com.telrevel.doc.data.repository.manage.mapper.AiThirdPartySyncMapper;
import com.telrevel.doc.enums.ErrorMessage;
import com.telrevel.doc.x.assertion.AssertionException;
import com.telrevel.doc.x.result.ApiResult;
import com.telrevel.doc.service.AiThirdPartySyncService;
import com.telrevel.doc.service.UserDataAuthService;
import com.telrevel.doc.service.WikiSpaceManager;
import com.telrevel.doc.user.DocUserDetails;
import com.telrevel.doc.user.UserContext;
import com.telrevel.doc.util.SecurityUtil;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * <p>
 * ai第三方服务同步表 服务实现类
 * </p>
 *
 */
@Service
public class AiThirdPartySyncServiceImpl extends ServiceImpl<AiThirdPartySyncMapper, AiThirdPartySync> implements AiThirdPartySyncService {
    @Resource
    WikiSpaceManager wikiSpaceService;
    @Resource
    UserDataAuthService userDataAuthService;

    /**
     * Lists every row of the space, of any yn, newest first. Each key is replaced by its
     * decrypt(…, true) output on the returned objects only, not in the table.
     */
    @Override
    public List<AiThirdPartySync> listSyncRecords(AiThirdPartySync aiThirdPartySync) {
        // 权限检测
        WikiSpace wikiSpace = wikiSpaceService.findSpaceDetail(aiThirdPartySync.getSpaceId());
        if (wikiSpace == null || !userDataAuthService.canViewData(wikiSpace.getId(), wikiSpace.getCreateUserId())) {
            // 没有查看知识库的权限将不再开放密钥查看
            return Collections.emptyList();
        }

        LambdaQueryWrapper<AiThirdPartySync> lambdaQueryWrapper = new LambdaQueryWrapper<>();
        lambdaQueryWrapper.eq(AiThirdPartySync::getSpaceId, aiThirdPartySync.getSpaceId());
        lambdaQueryWrapper.orderByDesc(AiThirdPartySync::getCreated);
        List<AiThirdPartySync> aiThirdPartySyncs = this.list(lambdaQueryWrapper);
        if (CollectionUtils.isNotEmpty(aiThirdPartySyncs)) {
            for (AiThirdPartySync aiThirdPartySync1 : aiThirdPartySyncs) {
                String encryptText = SecurityUtil.decrypt(aiThirdPartySync1.getApiKey(), true);
                aiThirdPartySync1.setApiKey(encryptText);
            }
        }
        return aiThirdPartySyncs;
    }

    /**
     * Permission is judged on the spaceId carried by the submitted entity. On update that may
     * differ from the stored row's space. No uniqueness check is made on the key.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public ApiResult<AiThirdPartySync> saveSyncRecord(AiThirdPartySync aiThirdPartySync) {
        // 权限检测
        DocUserDetails currentUser = UserContext.getCurrentUser();
        WikiSpace wikiSpace = wikiSpaceService.findSpaceDetail(aiThirdPartySync.getSpaceId());
        if (wikiSpace == null || !userDataAuthService.canViewData(wikiSpace.getId(), wikiSpace.getCreateUserId())) {
            // 没有查看知识库的权限将不再开放密钥编辑
            return ApiResult.warn(ErrorMessage.NO_EDIT_PERMISSION_FOR_SPACE);
        }

        aiThirdPartySync.setModified(new Date());
        aiThirdPartySync.setModifyUser(currentUser.getUsername());
        aiThirdPartySync.setModifyUserId(currentUser.getUserId());
        // 存在id则为更新
        if (aiThirdPartySync.getId() == null) {
            aiThirdPartySync.setYn(1);
            aiThirdPartySync.setCreated(new Date());
            aiThirdPartySync.setCreateUser(currentUser.getUsername());
            aiThirdPartySync.setCreateUserId(currentUser.getUserId());
            // 加密保存密钥
            String encryptKey = SecurityUtil.encrypt(aiThirdPartySync.getApiKey());
            aiThirdPartySync.setApiKey(encryptKey);
            this.save(aiThirdPartySync);
        } else {
            AiThirdPartySync byId = this.getById(aiThirdPartySync.getId());
            // An unreadable submitted key keeps the stored ciphertext. Any other value is
            // encrypted as a new key.
            if (SecurityUtil.isUnRead(aiThirdPartySync.getApiKey())) {
                aiThirdPartySync.setApiKey(byId.getApiKey());
            } else {
                String encryptKey = SecurityUtil.encrypt(aiThirdPartySync.getApiKey());
                aiThirdPartySync.setApiKey(encryptKey);
            }
            this.updateById(aiThirdPartySync);
        }
        return ApiResult.ok(aiThirdPartySync);
    }

    /**
     * Deletes the row with this id. Permission uses the stored row's space, and a missing id
     * throws AssertionException.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public ApiResult<AiThirdPartySync> loadSyncRecord(Long id) {
        AiThirdPartySync byId = this.getById(id);
        if (byId == null) {
            throw new AssertionException(ErrorMessage.RECORD_NOT_FOUND);
        }
        // 权限检测
        WikiSpace wikiSpace = wikiSpaceService.findSpaceDetail(byId.getSpaceId());
        if (wikiSpace == null || !userDataAuthService.canViewData(wikiSpace.getId(), wikiSpace.getCreateUserId())) {
            // 没有查看知识库的权限将不再开放密钥编辑
            return ApiResult.warn(ErrorMessage.NO_EDIT_PERMISSION_FOR_SPACE);
        }

        this.removeById(id);
        return ApiResult.ok();
    }

    /**
     * Compares appId against each decrypted key of the space's rows, of any yn. It returns true on
     * the first equal value and false when there are no rows or no match. Objects.equals lets a
     * null appId match only a key that decrypts to null.
     */
    @Override
    public boolean isSyncDone(Long spaceId, String appId) {
        LambdaQueryWrapper<AiThirdPartySync> lambdaQueryWrapper = new LambdaQueryWrapper<>();
        lambdaQueryWrapper.eq(AiThirdPartySync::getSpaceId, spaceId);
        // Only the key column is loaded, so the other fields of these entities stay unset.
        lambdaQueryWrapper.select(AiThirdPartySync::getApiKey);
        List<AiThirdPartySync> list = this.list(lambdaQueryWrapper);
        if (CollectionUtils.isNotEmpty(list)) {
            for (AiThirdPartySync aiThirdPartySync : list) {
                String encryptText = SecurityUtil.decrypt(aiThirdPartySync.getApiKey(), false);
                if (Objects.equals(encryptText, appId)) {
                    return true;
                }
            }
        }
        return false;
    }
}
