/*
 * Manages stored credentials for third-party AI integrations. Each credential is attached by
 * configType to a knowledge space (1), a collection (2) or an AI application (3). Saves and
 * deletes first run checkPermission, then write the row, then add or remove entries in the
 * DingTalk client registry for rows of thirdPartyType 2. Secrets are encrypted by SecurityUtil
 * before storage and decrypted when listed or handed to the registry. Three lookup methods try
 * every active (yn 1) row of one thirdPartyType against an incoming payload and return the first
 * whose keys decrypt or verify it without throwing.
 */
package com.telrevel.doc.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.telrevel.doc.data.repository.manage.entity.AiApplication;
import com.telrevel.doc.data.repository.manage.entity.AiThirdPartyConfig;
import com.telrevel.doc.data.repository.manage.entity.WikiIntegrate;
import com.telrevel.doc.data.repository.manage.entity.WikiSpace;
import com.telrevel.doc.data.repository.manage.mapper.AiThirdPartyConfigMapper;
import com.telrevel.doc.chat.bot.DingTalkClientManager;
import com.telrevel.doc.crypto.AesCbcDecryptor;
import com.telrevel.doc.enums.ErrorMessage;
import com.telrevel.doc.x.assertion.AssertionException;
import com.telrevel.doc.x.result.ApiResult;
import com.telrevel.doc.service.AiApplicationService;
import com.telrevel.doc.service.AiThirdPartyConfigService;
import com.telrevel.doc.service.UserDataAuthService;
import com.telrevel.doc.service.WikiIntegrateManager;
import com.telrevel.doc.service.WikiSpaceManager;
import com.telrevel.doc.user.DocUserDetails;
import com.telrevel.doc.user.UserContext;
import com.telrevel.doc.util.SecurityUtil;
import com.telrevel.doc.wecom.QywxCrypto;
import com.telrevel.doc.wecom.QywxMessageEnvelope;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * <p>
 * ai第三方服务配置表 服务实现类
 * </p>
 *
 */
@Service
public class AiThirdPartyConfigServiceImpl extends ServiceImpl<AiThirdPartyConfigMapper, AiThirdPartyConfig> implements AiThirdPartyConfigService {
    /**
     * Used only by the lookup methods, to log each row whose keys failed on a payload and the
     * final miss.
     */
    private static Logger logger = LoggerFactory.getLogger(AiThirdPartyConfigServiceImpl.class);
    @Resource
    AiApplicationService aiApplicationService;
    @Resource
    WikiSpaceManager wikiSpaceService;
    @Resource
    WikiIntegrateManager wikiIntegrateService;
    @Resource
    UserDataAuthService userDataAuthService;
    /**
     * Receives the app key and the decrypted secret whenever a type-2 row is saved or deleted.
     */
    @Resource
    DingTalkClientManager clientRegistry;

    /**
     * Inserts when id is null and updates otherwise. When the permission check fails or another
     * active row already holds the app key, it returns a warning without writing. Because
     * rollbackFor is Exception, an exception thrown by the registry calls below also undoes the
     * database write.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public ApiResult<AiThirdPartyConfig> saveThirdPartyConfig(AiThirdPartyConfig thirdPartyConfig) {
        // 权限检测
        DocUserDetails currentUser = UserContext.getCurrentUser();
        ApiResult<AiThirdPartyConfig> apiResult = this.checkPermission(thirdPartyConfig);
        if (!apiResult.isOk()) {
            return apiResult;
        }
        // 检测key是否被使用
        AiThirdPartyConfig checkName = this.findConfigByCode(thirdPartyConfig.getAppKey());
        // An active row with id 5 and key "k" blocks a new row (id null) with key "k" and blocks
        // row 7 taking "k". It lets row 5 itself be saved again.
        if (checkName != null && (thirdPartyConfig.getId() == null || !Objects.equals(checkName.getId(), thirdPartyConfig.getId()))) {
            return ApiResult.warn(ErrorMessage.AI_APP_KEY_EXISTED);
        }

        // Stays null on insert, so the registry removal below runs only for updates.
        AiThirdPartyConfig preConfig = null;
        // Modification audit fields are set on both paths. Creation fields and yn are set only on
        // insert.
        thirdPartyConfig.setModified(new Date());
        thirdPartyConfig.setModifyUser(currentUser.getUsername());
        thirdPartyConfig.setModifyUserId(currentUser.getUserId());
        // 存在id则为更新
        if (thirdPartyConfig.getId() == null) {
            // yn 1 marks the row active, which findConfigByCode and the three lookup methods
            // filter on.
            thirdPartyConfig.setYn(1);
            thirdPartyConfig.setCreated(new Date());
            thirdPartyConfig.setCreateUser(currentUser.getUsername());
            thirdPartyConfig.setCreateUserId(currentUser.getUserId());
            // 加密保存密钥
            String encryptKey = SecurityUtil.encrypt(thirdPartyConfig.getAppSecret());
            thirdPartyConfig.setAppSecret(encryptKey);
            this.save(thirdPartyConfig);
        } else {
            preConfig = this.getById(thirdPartyConfig.getId());
            // When SecurityUtil.isUnRead judges the submitted secret unreadable, the ciphertext
            // already stored is kept. Otherwise the submitted value is encrypted as a new secret.
            if (SecurityUtil.isUnRead(thirdPartyConfig.getAppSecret())) {
                thirdPartyConfig.setAppSecret(preConfig.getAppSecret());
            } else {
                String encryptKey = SecurityUtil.encrypt(thirdPartyConfig.getAppSecret());
                thirdPartyConfig.setAppSecret(encryptKey);
            }
            this.updateById(thirdPartyConfig);
        }
        // 同步钉钉client
        if (preConfig != null && Objects.equals(preConfig.getThirdPartyType(), 2)) {
            String appKey = preConfig.getAppKey();
            String appSecret = SecurityUtil.decrypt(preConfig.getAppSecret(), false);
            clientRegistry.removeClient(appKey, appSecret);
        }
        // Only active type-2 rows are registered. On update yn is whatever the caller sent, so a
        // row submitted with another yn is removed above and not added back.
        if (Objects.equals(thirdPartyConfig.getThirdPartyType(), 2) && Objects.equals(thirdPartyConfig.getYn(), 1)) {
            String appKey = thirdPartyConfig.getAppKey();
            // Decrypts the ciphertext that was just stored, passing false, where listing passes
            // true.
            String appSecret = SecurityUtil.decrypt(thirdPartyConfig.getAppSecret(), false);
            clientRegistry.addClient(appKey, appSecret);
        }
        return ApiResult.ok(thirdPartyConfig);
    }

    /**
     * Deletes the row with this id once the permission check passes, then removes its DingTalk
     * client if it is type 2. A missing id throws AssertionException instead of returning a
     * warning.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public ApiResult<AiThirdPartyConfig> loadThirdPartyConfig(Long id) {
        AiThirdPartyConfig data = this.getById(id);
        if (data == null) {
            throw new AssertionException(ErrorMessage.RECORD_NOT_FOUND);
        }
        ApiResult<AiThirdPartyConfig> apiResult = this.checkPermission(data);
        if (!apiResult.isOk()) {
            return apiResult;
        }

        this.removeById(id);
        // 同步钉钉client
        if (Objects.equals(data.getThirdPartyType(), 2)) {
            String appKey = data.getAppKey();
            String appSecret = SecurityUtil.decrypt(data.getAppSecret(), false);
            clientRegistry.removeClient(appKey, appSecret);
        }
        return ApiResult.ok();
    }

    /**
     * Returns the active row holding this app key, or null. It relies on app keys being unique
     * among active rows, which saveThirdPartyConfig enforces.
     */
    @Override
    public AiThirdPartyConfig findConfigByCode(String appKey) {
        LambdaQueryWrapper<AiThirdPartyConfig> lambdaQueryWrapper = new LambdaQueryWrapper<>();
        lambdaQueryWrapper.eq(AiThirdPartyConfig::getAppKey, appKey);
        lambdaQueryWrapper.eq(AiThirdPartyConfig::getYn, 1);
        return this.getOne(lambdaQueryWrapper);
    }

    @Override
    public String buildConfigToken(String encryptText) {
        LambdaQueryWrapper<AiThirdPartyConfig> lambdaQueryWrapper = new LambdaQueryWrapper<>();
        lambdaQueryWrapper.eq(AiThirdPartyConfig::getThirdPartyType, 1);
        lambdaQueryWrapper.eq(AiThirdPartyConfig::getYn, 1);
        List<AiThirdPartyConfig> list = this.list(lambdaQueryWrapper);
        for (AiThirdPartyConfig config : list) {
            try {
                AesCbcDecryptor decryptor = new AesCbcDecryptor(config.getAppAesKey());
                String plainText = decryptor.decrypt(encryptText);
                return plainText;
            } catch (Exception e) {
                logger.info("config not found, {}", e.getMessage());
            }
        }
        logger.info("config not found.");
        return null;
    }

    @Override
    public String buildThirdPartyUrl(String signature, String timestamp, String nonce, String sEchoStr) {
        LambdaQueryWrapper<AiThirdPartyConfig> lambdaQueryWrapper = new LambdaQueryWrapper<>();
        lambdaQueryWrapper.eq(AiThirdPartyConfig::getThirdPartyType, 3);
        lambdaQueryWrapper.eq(AiThirdPartyConfig::getYn, 1);
        List<AiThirdPartyConfig> list = this.list(lambdaQueryWrapper);
        for (AiThirdPartyConfig config : list) {
            try {
                QywxCrypto qywxCrypto = new QywxCrypto(config.getAppToken(), config.getAppAesKey(), config.getCorpId());
                String verifyURL = qywxCrypto.VerifyURL(signature, timestamp, nonce, sEchoStr);
                return verifyURL;
            } catch (Exception e) {
                logger.info("config not found, {}", e.getMessage());
            }
        }
        logger.info("config not found.");
        return null;
    }

    @Override
    public AiThirdPartyConfig bindThirdPartyConfig(String signature, String timestamp, String nonce, QywxMessageEnvelope qywxMessageEnvelope) {
        LambdaQueryWrapper<AiThirdPartyConfig> lambdaQueryWrapper = new LambdaQueryWrapper<>();
        lambdaQueryWrapper.eq(AiThirdPartyConfig::getThirdPartyType, 3);
        lambdaQueryWrapper.eq(AiThirdPartyConfig::getYn, 1);
        List<AiThirdPartyConfig> list = this.list(lambdaQueryWrapper);
        for (AiThirdPartyConfig config : list) {
            try {
                QywxCrypto qywxCrypto = new QywxCrypto(config.getAppToken(), config.getAppAesKey(), config.getCorpId());
                qywxCrypto.DecryptMsg(signature, timestamp, nonce, qywxMessageEnvelope);
                return config;
            } catch (Exception e) {
                logger.info("config not found, {}", e.getMessage());
            }
        }
        logger.info("config not found.");
        return null;
    }

    /**
     * Returns an empty list rather than a warning when permission fails. It lists rows of the
     * given configType and configId of any yn, newest first.
     */
    @Override
    public List<AiThirdPartyConfig> listThirdPartyConfigs(AiThirdPartyConfig aiThirdPartyConfig) {
        // 权限检测
        ApiResult<AiThirdPartyConfig> apiResult = this.checkPermission(aiThirdPartyConfig);
        if (!apiResult.isOk()) {
            return Collections.emptyList();
        }

        LambdaQueryWrapper<AiThirdPartyConfig> lambdaQueryWrapper = new LambdaQueryWrapper<>();
        lambdaQueryWrapper.eq(AiThirdPartyConfig::getConfigType, aiThirdPartyConfig.getConfigType());
        lambdaQueryWrapper.eq(AiThirdPartyConfig::getConfigId, aiThirdPartyConfig.getConfigId());
        lambdaQueryWrapper.orderByDesc(AiThirdPartyConfig::getCreated);
        List<AiThirdPartyConfig> aiThirdPartySyncs = this.list(lambdaQueryWrapper);
        if (CollectionUtils.isNotEmpty(aiThirdPartySyncs)) {
            // Each secret is replaced with its decrypt(…, true) output on the returned entities
            // only. Nothing is written back to the table.
            for (AiThirdPartyConfig aiThirdPartySync : aiThirdPartySyncs) {
                String encryptText = SecurityUtil.decrypt(aiThirdPartySync.getAppSecret(), true);
                aiThirdPartySync.setAppSecret(encryptText);
            }
        }
        return aiThirdPartySyncs;
    }

    /**
     * Dispatches on configType, and any other value, including null, is rejected with
     * UNSUPPORTED_TYPE. Type 1 needs the space to exist and canViewData to pass for its creator.
     * Type 2 needs the collection to exist and the caller to be a system manager or its charge
     * user. Type 3 needs the application to exist and the caller to be a system manager or hold
     * AI_APP_MANAGE.
     */
    private ApiResult<AiThirdPartyConfig> checkPermission(AiThirdPartyConfig thirdPartyConfig) {
        if (Objects.equals(thirdPartyConfig.getConfigType(), 1)) {
            // 知识库的校验
            WikiSpace wikiSpace = this.wikiSpaceService.findSpaceDetail(thirdPartyConfig.getConfigId());
            if (wikiSpace == null || !userDataAuthService.canViewData(wikiSpace.getId(), wikiSpace.getCreateUserId())) {
                return ApiResult.warn(ErrorMessage.NO_EDIT_PERMISSION_FOR_SPACE);
            }
        } else if (Objects.equals(thirdPartyConfig.getConfigType(), 2)) {
            // 仓库(合集)的校验
            DocUserDetails currentUser = UserContext.getCurrentUser();
            WikiIntegrate wikiIntegrate = this.wikiIntegrateService.findIntegrateByPage(thirdPartyConfig.getConfigId());
            // The null check comes first, so getChargeUserId is never called on a missing
            // collection.
            boolean haveAuth = wikiIntegrate != null && (UserContext.isSystemManage() || Objects.equals(wikiIntegrate.getChargeUserId(), currentUser.getUserId()));
            if (wikiIntegrate == null || !haveAuth) {
                return ApiResult.warn(ErrorMessage.NOT_COLLECTION_OWNER);
            }
        } else if (Objects.equals(thirdPartyConfig.getConfigType(), 3)) {
            // 应用的校验
            AiApplication aiApplication = this.aiApplicationService.getById(thirdPartyConfig.getConfigId());
            // This right does not depend on which application is named. The id only has to resolve
            // to an existing row.
            boolean hasAuth = UserContext.isSystemManage() || UserContext.haveAuth("AI_APP_MANAGE");
            if (aiApplication == null || !hasAuth) {
                return ApiResult.warn(ErrorMessage.NO_OPERATION_PERMISSION);
            }
        } else {
            return ApiResult.warn(ErrorMessage.UNSUPPORTED_TYPE);
        }
        return ApiResult.ok();
    }
}
