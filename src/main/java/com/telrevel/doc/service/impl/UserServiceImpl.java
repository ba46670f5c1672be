/*
 * Manages user accounts through MyBatis-Plus: lookups by account, email, phone or verify code;
 * creating and updating users with uniqueness, password and licence-limit checks; password
 * changes; and edits to the signed-in user's avatar and language. Methods that change the current
 * user read it from UserContext and update only the changed columns by id. They then write the
 * modified details back into UserContext under the same access token, so the cached session
 * matches the database. The reserved account "sys-open-api" is refused by account lookup, saving
 * and user editing, left out of id listings, and created or reactivated on demand by
 * loadUserSummary. Two methods send HTML mail built from localized messages and the register mail
 * configuration.
 */
package com.telrevel.doc.service.impl;

import cn.hutool.core.util.IdUtil;
import cn.hutool.extra.mail.MailAccount;
import cn.hutool.extra.mail.MailUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.telrevel.doc.x.constant.AppConstants;
import com.telrevel.doc.data.repository.manage.entity.Department;
import com.telrevel.doc.data.repository.manage.entity.UserDepartment;
import com.telrevel.doc.data.repository.manage.entity.UserInfo;
import com.telrevel.doc.data.repository.manage.entity.WikiPageFile;
import com.telrevel.doc.data.repository.manage.mapper.UserInfoMapper;
import com.telrevel.doc.x.result.ApiResult;
import com.telrevel.doc.x.result.Result;
import com.telrevel.doc.config2.SystemConfigHolder;
import com.telrevel.doc.enums.ErrorMessage;
import com.telrevel.doc.enums.FileCategory;
import com.telrevel.doc.x.assertion.AssertionException;
import com.telrevel.doc.license.LicenseService;
import com.telrevel.doc.openapi.param.UserInfoParam;
import com.telrevel.doc.openapi.param.OpenUserSearchParam;
import com.telrevel.doc.release.MessageUtil;
import com.telrevel.doc.service.AuthInfoService;
import com.telrevel.doc.service.DepartmentService;
import com.telrevel.doc.service.UserDepartmentService;
import com.telrevel.doc.service.UserInfoService;
import com.telrevel.doc.service.UserSettingService;
import com.telrevel.doc.service.WikiPageFileManager;
import com.telrevel.doc.user.DocUserDetails;
import com.telrevel.doc.user.UserAuth2;
import com.telrevel.doc.user.UserContext;
import com.telrevel.doc.util.NumberHelper;
import com.telrevel.doc.util.SecurityUtil;
import com.telrevel.doc.vo.FileUploadResult;
import com.telrevel.doc.vo.OpenUserInfo;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

/**
 * 用户信息操作公共实现
 *
 */
@Service
public class UserServiceImpl extends ServiceImpl<UserInfoMapper, UserInfo> implements UserInfoService {
    /**
     * Shared logger, used to report duplicate accounts and mail failures.
     */
    private static Logger logger = LoggerFactory.getLogger(UserServiceImpl.class);

    /**
     * Stores uploaded avatar files; importUsers reads the resulting file URL from the entity it
     * passes in.
     */
    @Resource
    WikiPageFileManager fileService;
    /**
     * Supplies the site title used in mail subjects and the licensed user limit checked when users
     * are created.
     */
    @Resource
    LicenseService systemAuthService;
    /**
     * Reads and writes user-to-department links for listUserItems and for newly created users.
     */
    @Resource
    UserDepartmentService userDepartmentService;
    /**
     * Holds per-user settings; here only the login_need_reset_password flag is written or cleared.
     */
    @Resource
    UserSettingService userSettingService;
    @Resource
    DepartmentService departmentService;
    /**
     * Its full list becomes the authorities of the open-API system account in loadUserSummary.
     */
    @Resource
    AuthInfoService authInfoService;

    /**
     * Resolves a login name that may be a user number, an email or a phone, among non-deleted
     * users only. The three OR conditions sit inside and(...), so they are bracketed and the
     * delFlag filter applies to all of them. Rows are ordered by id, so when several users match,
     * the lowest id wins and the duplicate is only logged, not rejected. No match returns null,
     * and the reserved open-API account throws instead of being found.
     */
    @Override
    public UserInfo findUserByAccount(String account) {
        if (Objects.equals(account, "sys-open-api")) {
            throw new AssertionException(ErrorMessage.SYSTEM_RESERVED_USER_NO);
        }
        LambdaQueryWrapper<UserInfo> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.and(qw -> qw.eq(UserInfo::getUserNo, account).or().eq(UserInfo::getEmail, account).or().eq(UserInfo::getPhone, account));
        queryWrapper.eq(UserInfo::getDelFlag, 0);
        queryWrapper.orderByAsc(UserInfo::getId);
        List<UserInfo> userInfoList = this.list(queryWrapper);
        if (CollectionUtils.isEmpty(userInfoList)) {
            return null;
        }
        if (userInfoList.size() > 1) {
            logger.error("用户账号重复，请检查后合并数据，账号：{}", account);
        }
        return userInfoList.get(0);
    }

    /**
     * Upserts a user keyed by user number. An existing row with that number, deleted or not, keeps
     * its id and is overwritten. Otherwise a new row is inserted, with sex defaulting to 2 and a
     * creation time. Both paths force delFlag 0 and status 1, so saving also reactivates a deleted
     * user. getOne throws if more than one row shares the number.
     */
    @Override
    public void saveUser(UserInfo userInfo) {
        if (Objects.equals(userInfo.getUserNo(), "sys-open-api")) {
            throw new AssertionException(ErrorMessage.SYSTEM_RESERVED_USER_NO);
        }
        LambdaQueryWrapper<UserInfo> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.eq(UserInfo::getUserNo, userInfo.getUserNo());
        UserInfo oldUser = this.getOne(queryWrapper);
        userInfo.setUpdateTime(new Date());
        userInfo.setDelFlag(0);
        userInfo.setUserStatus(1);
        if (oldUser != null) {
            userInfo.setId(oldUser.getId());
            this.updateById(userInfo);
        } else {
            userInfo.setSex(NumberHelper.defaultIfNull(userInfo.getSex(), 2));
            userInfo.setCreationTime(new Date());
            this.save(userInfo);
        }
    }

    /**
     * The argument is a page size, not a page number. The method loads the first page of up to
     * that many ids of non-deleted users other than the reserved account, lowest ids first, and
     * the false flag skips the count query. The ids are collected into a Set, so their ascending
     * order is not kept; for example, a size of 3 over ids 1, 2, 5, 8 yields {1, 2, 5}. A null
     * size fails when unboxed into the Page constructor.
     */
    @Override
    public Set<Long> listUserIdsByType(Integer page) {
        Page<UserInfo> userPage = new Page<>(1, page, false);
        QueryWrapper<UserInfo> queryWrapper = new QueryWrapper<>();
        LambdaQueryWrapper<UserInfo> lambdaQueryWrapper = queryWrapper.lambda();
        lambdaQueryWrapper.eq(UserInfo::getDelFlag, 0);
        lambdaQueryWrapper.ne(UserInfo::getUserNo, "sys-open-api");
        lambdaQueryWrapper.select(UserInfo::getId);
        lambdaQueryWrapper.orderByAsc(UserInfo::getId);
        this.page(userPage, lambdaQueryWrapper);
        if (CollectionUtils.isEmpty(userPage.getRecords())) {
            return Collections.emptySet();
        }
        return userPage.getRecords().stream()
                .map(UserInfo::getId)
                .collect(Collectors.toSet());
    }

    /**
     * Maps each requested id to the user's avatar value. Users without an avatar are absent from
     * the map, and an empty or null set returns an empty map without a query.
     */
    @Override
    public Map<Long, String> mapUserNames(Set<Long> userIds) {
        if (CollectionUtils.isEmpty(userIds)) {
            return Collections.emptyMap();
        }
        LambdaQueryWrapper<UserInfo> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.in(UserInfo::getId, userIds);
        // Rows with a null avatar must be filtered out, because Collectors.toMap throws on null
        // values.
        queryWrapper.isNotNull(UserInfo::getAvatar);
        queryWrapper.select(UserInfo::getId, UserInfo::getAvatar);
        List<UserInfo> userList = this.list(queryWrapper);
        return userList.stream().collect(Collectors.toMap(UserInfo::getId, UserInfo::getAvatar));
    }

    /**
     * Counts users that are both non-deleted and active, meaning status 1.
     */
    @Override
    public long countUsers() {
        QueryWrapper<UserInfo> queryWrapper = new QueryWrapper<>();
        LambdaQueryWrapper<UserInfo> lambdaQueryWrapper = queryWrapper.lambda();
        lambdaQueryWrapper.eq(UserInfo::getDelFlag, 0);
        lambdaQueryWrapper.eq(UserInfo::getUserStatus, 1);
        return this.count(lambdaQueryWrapper);
    }

    /**
     * Matches on user number only, and a null delFlag drops that filter, so deleted users are
     * found too. It does not reject the reserved account, which is why loadUserSummary uses it.
     * getOne throws if several rows match.
     */
    @Override
    public UserInfo findUserByAccountAndType(String account, Integer delFlag) {
        LambdaQueryWrapper<UserInfo> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.eq(UserInfo::getUserNo, account);
        queryWrapper.eq(delFlag != null, UserInfo::getDelFlag, delFlag);
        return this.getOne(queryWrapper);
    }

    /**
     * Compares the given value with the email column; a null delFlag includes deleted users.
     * authenticateUser uses this as its second lookup.
     */
    @Override
    public UserInfo findUserByPhone(String phone, Integer delFlag) {
        LambdaQueryWrapper<UserInfo> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.eq(UserInfo::getEmail, phone);
        queryWrapper.eq(delFlag != null, UserInfo::getDelFlag, delFlag);
        return this.getOne(queryWrapper);
    }

    /**
     * Compares the given value with the phone column; a null delFlag includes deleted users.
     * authenticateUser uses this as its third lookup.
     */
    @Override
    public UserInfo findUserByCode(String code, Integer delFlag) {
        LambdaQueryWrapper<UserInfo> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.eq(UserInfo::getPhone, code);
        queryWrapper.eq(delFlag != null, UserInfo::getDelFlag, delFlag);
        return this.getOne(queryWrapper);
    }

    /**
     * Looks a user up by the verify-code column, the same value embedded in the mailed links.
     * Values of five characters or fewer, including null, return null without a query. A code
     * matching zero users or several users also returns null, so only a unique match is returned.
     */
    @Override
    public UserInfo findUserByOpenId(String openId) {
        if (StringUtils.length(openId) <= 5) {
            return null;
        }
        LambdaQueryWrapper<UserInfo> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.eq(UserInfo::getVerifyCode, openId);
        List<UserInfo> userInfoList = this.list(queryWrapper);
        if (CollectionUtils.isEmpty(userInfoList) || userInfoList.size() > 1) {
            return null;
        }
        return userInfoList.get(0);
    }

    /**
     * Inserts the user when it has no id and otherwise updates it, then mails a registration link
     * to the user's email. The link is the request's domain URI plus "#/user/register/" plus the
     * user's verify code, so the verify code must already be set on the passed entity.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void updateUserProfile(UserInfo userInfo) {
        if (userInfo.getId() != null) {
            this.updateById(userInfo);
        } else {
            this.save(userInfo);
        }
        String siteTitle = systemAuthService.getSiteTitle();
        String resetPasswdLink = UserContext.getRequestDomainUri() + "#/user/register/" + userInfo.getVerifyCode();
        //@formatter:off
        String mailContent = "<center><table style=\"width: 600px;-webkit-text-size-adjust: 100%;-ms-text-size-adjust: 100%;mso-table-lspace: 0pt;mso-table-rspace: 0pt;margin: 0;padding: 0;font-family: Helvetica, Arial, sans-serif;border-collapse: collapse !important;height: 100% !important;background-color: #ffffff;\"align=\"center\"border=\"0\"cellpadding=\"0\"cellspacing=\"0\"height=\"100%\"width=\"100%\"id=\"bodyTable\"><tbody><tr><td valign=\"top\"style=\"-webkit-text-size-adjust: 100%;-ms-text-size-adjust: 100%;mso-table-lspace: 0pt;mso-table-rspace: 0pt;margin: 0;padding: 0;font-family: Helvetica, Arial, sans-serif;height: 100% !important;\"><div style=\"background-color: #ffffff;color:#353740; padding: 40px 20px;text-align: left; line-height:1.5;\"><h1 style=\"color:#202123;font-size: 32px; line-height: 40px; margin: 0 0 20px;\">" + MessageUtil.getMessage(ErrorMessage.VERIFY_YOUR_EMAIL_ADDRESS) + "</h1><p style=\"font-size: 16px; line-height: 24px;\">" + MessageUtil.getMessage(ErrorMessage.ACTIVATE_YOUR_ACCOUNT) + "" +
                "<br/>" + MessageUtil.getMessage(ErrorMessage.IF_UNABLE_TO_CLICK) + resetPasswdLink + "</p><p style=\"margin: 24px 0 0; text-align: left;\"><a href=\"" + resetPasswdLink + "\"style=\"display:inline-block;text-decoration:none;background:#409EFF;border-radius:3px;color:white;font-family: Helvetica, sans-serif;font-size:16px;line-height: 24px;font-weight:400;padding:12px 20px 11px;margin:0px;\"target=\"_blank\">" + MessageUtil.getMessage(ErrorMessage.ACTIVATE_ACCOUNT) + "</a>" +
                "</p></div><div style=\"text-align: left;background: #ffffff;color:#6e6e80; padding: 0 20px 20px;font-size: 13px;line-height: 1.4;\"><p style=\"-webkit-text-size-adjust: 100%;-ms-text-size-adjust: 100%; margin: 0;\">" + MessageUtil.getMessage(ErrorMessage.IF_YOU_DID_NOT_MAKE_THIS_REQUEST) + "</p></div>" +
                "</td></tr></tbody></table></center>";
        //@formatter:on
        String title = siteTitle + " - " + MessageUtil.getMessage(ErrorMessage.EMAIL_VERIFY_SUBJECT);
        MailAccount account = SystemConfigHolder.getRegisterConfig().toMailAccount();
        try {
            // A send failure is logged and rethrown as EMAIL_SEND_FAILED. Because the method rolls
            // back on any Exception, the insert or update is undone as well.
            MailUtil.send(account, userInfo.getEmail(), title, mailContent, true);
        } catch (Exception e) {
            logger.error("邮件发送失败，请检查邮箱配置是否正确", e);
            throw new AssertionException(ErrorMessage.EMAIL_SEND_FAILED);
        }
    }

    /**
     * Gives the user a fresh random verify code and send time, then mails a password-reset link
     * built from that code. Only the id, the code and the two timestamps are written, and the
     * email address is taken from the passed entity rather than from the database.
     */
    @Override
    public void disableUser(UserInfo userInfo) {
        UserInfo updateUser = new UserInfo();
        updateUser.setId(userInfo.getId());
        updateUser.setVerifyCode(IdUtil.simpleUUID());
        updateUser.setUpdateTime(new Date());
        updateUser.setSendCodeTime(new Date());
        this.updateById(updateUser);

        String siteTitle = systemAuthService.getSiteTitle();
        String resetPasswdLink = UserContext.getRequestDomainUri() + "#/user/resetPassword/" + updateUser.getVerifyCode();
        //@formatter:off
        String mailContent = "<center><table style=\"width: 600px;-webkit-text-size-adjust: 100%;-ms-text-size-adjust: 100%;mso-table-lspace: 0pt;mso-table-rspace: 0pt;margin: 0;padding: 0;font-family: Helvetica, Arial, sans-serif;border-collapse: collapse !important;height: 100% !important;background-color: #ffffff;\"align=\"center\"border=\"0\"cellpadding=\"0\"cellspacing=\"0\"height=\"100%\"width=\"100%\"id=\"bodyTable\"><tbody><tr><td valign=\"top\"style=\"-webkit-text-size-adjust: 100%;-ms-text-size-adjust: 100%;mso-table-lspace: 0pt;mso-table-rspace: 0pt;margin: 0;padding: 0;font-family: Helvetica, Arial, sans-serif;height: 100% !important;\"><div style=\"background-color: #ffffff;color:#353740; padding: 40px 20px;text-align: left; line-height:1.5;\"><h1 style=\"color:#202123;font-size: 32px; line-height: 40px; margin: 0 0 20px;\">" + MessageUtil.getMessage(ErrorMessage.VERIFY_RESET_PASSWORD) + "</h1><p style=\"font-size: 16px; line-height: 24px;\">" + MessageUtil.getMessage(ErrorMessage.APPLYING_RESET_PASSWORD) + "" +
                "<br/>" + MessageUtil.getMessage(ErrorMessage.IF_UNABLE_TO_CLICK) + resetPasswdLink + "</p><p style=\"margin: 24px 0 0; text-align: left;\"><a href=\"" + resetPasswdLink + "\"style=\"display:inline-block;text-decoration:none;background:#409EFF;border-radius:3px;color:white;font-family: Helvetica, sans-serif;font-size:16px;line-height: 24px;font-weight:400;padding:12px 20px 11px;margin:0px;\"target=\"_blank\">" + MessageUtil.getMessage(ErrorMessage.RESET_PASSWORD) + "</a>" +
                "</p></div><div style=\"text-align: left;background: #ffffff;color:#6e6e80; padding: 0 20px 20px;font-size: 13px;line-height: 1.4;\"><p style=\"-webkit-text-size-adjust: 100%;-ms-text-size-adjust: 100%; margin: 0;\">" + MessageUtil.getMessage(ErrorMessage.IF_YOU_DID_NOT_MAKE_THIS_REQUEST) + "</p></div>" +
                "</td></tr></tbody></table></center>";
        //@formatter:on
        String title = siteTitle + " - " + MessageUtil.getMessage(ErrorMessage.RESET_PASSWORD_SUBJECT);
        MailAccount account = SystemConfigHolder.getRegisterConfig().toMailAccount();
        // This method has no transaction, so the new code is already stored when sending runs, and
        // a send exception reaches the caller unwrapped.
        MailUtil.send(account, userInfo.getEmail(), title, mailContent, true);
    }

    /**
     * Uploads the file as the current user's avatar and points the user's avatar column at the
     * stored file URL. A failed upload is returned as a warning, and nothing else is changed.
     */
    @Override
    public ApiResult<FileUploadResult> importUsers(MultipartFile file) {
        WikiPageFile pageFile = new WikiPageFile();
        ApiResult uploadResult = fileService.uploadPageFile(FileCategory.USER_AVATAR_FILES, null, pageFile, file);
        if (!uploadResult.isOk()) {
            return ApiResult.warn(uploadResult.getErrMsg());
        }
        // The database row is updated first and the session copy in UserContext second, so later
        // requests see the new avatar.
        DocUserDetails currentUser = UserContext.getCurrentUser();
        UserInfo updateInfo = new UserInfo();
        updateInfo.setId(currentUser.getUserId());
        updateInfo.setAvatar(pageFile.getFileUrl());
        this.updateById(updateInfo);
        currentUser.setAvatar(pageFile.getFileUrl());
        UserContext.setCurrentUser(currentUser.getAccessToken(), currentUser);
        // Returns the stored URL together with the client's original file name.
        return ApiResult.ok(new FileUploadResult(pageFile.getFileUrl(), file.getOriginalFilename()));
    }

    /**
     * Clears the current user's avatar. An empty string is written rather than null because
     * updateById skips null fields under the default field strategy, which would leave the old
     * avatar in place. The session copy is refreshed the same way.
     */
    @Override
    public void syncUserDirectory() {
        DocUserDetails currentUser = UserContext.getCurrentUser();
        UserInfo updateInfo = new UserInfo();
        updateInfo.setId(currentUser.getUserId());
        updateInfo.setAvatar("");
        this.updateById(updateInfo);
        currentUser.setAvatar("");
        UserContext.setCurrentUser(currentUser.getAccessToken(), currentUser);
    }

    /**
     * Returns the highest existing user id plus one, as a string, read from a one-row page sorted
     * by id descending; for example, a maximum id of 41 gives "42". Deleted users count too, since
     * no delFlag filter is applied. An empty table throws.
     */
    @Override
    public String generateUserKey() {
        Page<UserInfo> userPage = new Page<>(1, 1, false);
        QueryWrapper<UserInfo> queryWrapper = new QueryWrapper<>();
        LambdaQueryWrapper<UserInfo> lambdaQueryWrapper = queryWrapper.lambda();
        lambdaQueryWrapper.select(UserInfo::getId);
        lambdaQueryWrapper.orderByDesc(UserInfo::getId);
        this.page(userPage, lambdaQueryWrapper);
        if (CollectionUtils.isEmpty(userPage.getRecords())) {
            throw new RuntimeException("数据为空，请重试");
        }
        return String.valueOf(userPage.getRecords().get(0).getId() + 1);
    }

    /**
     * Creates or updates a user from request parameters and returns the saved entity, or a warning
     * for the first check that fails. Without a positive id the call is a creation and needs a
     * user number, a name and a password.
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public Result<UserInfo> queryUserInfo(UserInfoParam userInfoParam) {
        if (Objects.equals(userInfoParam.getUserNo(), "sys-open-api")) {
            return ApiResult.warn(ErrorMessage.SYSTEM_RESERVED_USER_NO);
        }
        if (!NumberHelper.greaterThan(userInfoParam.getId(), 0L)) {
            if (StringUtils.isBlank(userInfoParam.getUserNo())) {
                return ApiResult.warn(ErrorMessage.USER_ACCOUNT_REQUIRED);
            }
            if (StringUtils.isBlank(userInfoParam.getUserName())) {
                return ApiResult.warn(ErrorMessage.USER_NAME_REQUIRED);
            }
            if (StringUtils.isBlank(userInfoParam.getPassword())) {
                return ApiResult.warn(ErrorMessage.PASSWORD_EMPTY);
            }
        }
        UserInfo updateParam = userInfoParam.toUserInfo();
        // A user number that is already taken blocks the save unless it belongs to the same id.
        // When creating with no id over a deleted user with that number, that row is revived
        // instead: its id is adopted and delFlag and status are reset, so the rest of the method
        // takes the update path.
        if (StringUtils.isNotBlank(updateParam.getUserNo())) {
            LambdaQueryWrapper<UserInfo> queryWrapper = new LambdaQueryWrapper<>();
            queryWrapper.eq(UserInfo::getUserNo, updateParam.getUserNo());
            UserInfo existUser = this.getOne(queryWrapper);
            if (existUser != null) {
                if (updateParam.getId() == null && !Objects.equals(existUser.getDelFlag(), 0)) {
                    updateParam.setDelFlag(0);
                    updateParam.setUserStatus(1);
                    updateParam.setId(existUser.getId());
                } else if (updateParam.getId() == null || !Objects.equals(updateParam.getId(), existUser.getId())) {
                    return ApiResult.warn(ErrorMessage.USER_ACCOUNT_EXISTS);
                }
            }
        }
        // An email must not belong to any other id, and during creation any existing row with that
        // email blocks it. For example, updating id 7 with an email held only by id 7 passes,
        // while one also held by id 9 is refused.
        if (StringUtils.isNotBlank(updateParam.getEmail())) {
            LambdaQueryWrapper<UserInfo> queryWrapper = new LambdaQueryWrapper<>();
            queryWrapper.eq(UserInfo::getEmail, updateParam.getEmail());
            List<UserInfo> existUserList = this.list(queryWrapper);
            if (CollectionUtils.isNotEmpty(existUserList)) {
                if (updateParam.getId() == null || existUserList.stream().anyMatch(x -> !Objects.equals(updateParam.getId(), x.getId()))) {
                    return ApiResult.warn(ErrorMessage.EMAIL_ACCOUNT_EXISTS);
                }
            }
        }
        // The same rule applies to phone numbers.
        if (StringUtils.isNotBlank(updateParam.getPhone())) {
            LambdaQueryWrapper<UserInfo> queryWrapper = new LambdaQueryWrapper<>();
            queryWrapper.eq(UserInfo::getPhone, updateParam.getPhone());
            List<UserInfo> existUserList = this.list(queryWrapper);
            if (CollectionUtils.isNotEmpty(existUserList)) {
                if (updateParam.getId() == null || existUserList.stream().anyMatch(x -> !Objects.equals(updateParam.getId(), x.getId()))) {
                    return ApiResult.warn(ErrorMessage.PHONE_NUMBER_EXISTS);
                }
            }
        }
        // A non-blank password is rejected if it is the literal "sso", must pass the strength
        // rule, and is stored salted and hashed. A blank password becomes null, so an update
        // leaves the stored password unchanged.
        String passwd = updateParam.getPassword();
        if (StringUtils.isNotBlank(passwd)) {
            if (Objects.equals(updateParam.getPassword(), "sso")) {
                return ApiResult.warn(ErrorMessage.ACCOUNT_TYPE_NOT_SUPPORT_CHANGE_PASSWORD);
            }
            if (!SecurityUtil.validatePasswdStrength(passwd)) {
                return ApiResult.warn(SecurityUtil.getPasswdStrengthDesc());
            }
            updateParam.setPassword(SecurityUtil.md5Salt(passwd));
        } else {
            updateParam.setPassword(null);
        }
        // A positive id updates the row; any other id enforces the licence limit and then inserts.
        if (updateParam.getId() != null && updateParam.getId() > 0) {
            updateParam.setUpdateTime(new Date());
            this.updateById(updateParam);
        } else {
            // A positive limit caps the number of non-deleted users; for example, a limit of 10
            // with 10 existing users refuses the creation. The appended text is cut to nothing by
            // substring(0, 0), so the warning receives only the limit.
            Integer authUserNum = systemAuthService.getAuthUserNum();
            if (authUserNum != null && authUserNum > 0) {
                LambdaQueryWrapper<UserInfo> queryWrapper = new LambdaQueryWrapper<>();
                queryWrapper.eq(UserInfo::getDelFlag, 0);
                long count = this.count(queryWrapper);
                if (count >= authUserNum) {
                    return ApiResult.warn(ErrorMessage.MAX_ACCOUNTS_REACHED, authUserNum + "如果您修改了代码的帐号限制，或使用了修改后的版本，将负破坏计算机软件的法律责任，本公司将保留最终的诉讼权！请从官方正规途径购买。".substring(0, 0));
                }
            }
            // New users are recorded as created by the current user, with sex defaulting to 2.
            DocUserDetails currentUser = UserContext.getCurrentUser();
            updateParam.setDelFlag(0);
            updateParam.setCreationTime(new Date());
            updateParam.setCreateUid(currentUser.getUserId());
            updateParam.setSex(NumberHelper.defaultIfNull(updateParam.getSex(), 2));
            this.save(updateParam);
            // save fills in the generated id, which the settings and department calls below rely
            // on. A forcePasswordReset of anything other than 0, null included, sets
            // login_need_reset_password to "1".
            if (!Objects.equals(userInfoParam.getForcePasswordReset(), 0)) {
                userSettingService.putUserSetting(updateParam.getId(), "login_need_reset_password", "1");
            }
            if (userInfoParam.getDepartmentId() != null) {
                userDepartmentService.bindUserDepartment(updateParam.getId(), userInfoParam.getDepartmentId());
            }
        }
        return ApiResult.ok(updateParam);
    }

    /**
     * Sets the current user's interface language after checking it against the supported locales.
     * Both the database row and the session copy are updated.
     */
    @Override
    public void lockUser(String language) {
        if (!ArrayUtils.contains(AppConstants.supportedLocales, language)) {
            throw new AssertionException(ErrorMessage.UNSUPPORTED_LANGUAGE_TYPE);
        }
        DocUserDetails currentUser = UserContext.getCurrentUser();
        UserInfo updateInfo = new UserInfo();
        updateInfo.setId(currentUser.getUserId());
        updateInfo.setLanguage(language);
        this.updateById(updateInfo);
        currentUser.setLanguage(language);
        UserContext.setCurrentUser(currentUser.getAccessToken(), currentUser);
    }

    /**
     * Changes the signed-in user's own password, running the checks in order. Both values must be
     * present, the stored password must not be the "sso" marker, the old password must verify
     * against the stored hash, and the new one must meet the strength rule. The first check that
     * fails becomes a warning result.
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public Result<Object> updateSelfPwd(String oldPassword, String password) {
        DocUserDetails currentUser = UserContext.getCurrentUser();
        if (StringUtils.isBlank(oldPassword) || StringUtils.isBlank(password)) {
            return ApiResult.warn(ErrorMessage.PASSWORD_EMPTY);
        }
        UserInfo userInfo = this.getById(currentUser.getUserId());
        if (Objects.equals(userInfo.getPassword(), "sso")) {
            return ApiResult.warn(ErrorMessage.ACCOUNT_TYPE_NOT_SUPPORT_CHANGE_PASSWORD);
        }
        if (!SecurityUtil.validatePassword(userInfo.getPassword(), oldPassword)) {
            return ApiResult.warn(ErrorMessage.CURRENT_PASSWORD_INCORRECT);
        }
        if (!SecurityUtil.validatePasswdStrength(password)) {
            return ApiResult.warn(SecurityUtil.getPasswdStrengthDesc());
        }
        // A successful change also clears the forced-reset flag set at creation, and both writes
        // share the transaction.
        userSettingService.clearUserSetting(userInfo.getId(), "login_need_reset_password");
        UserInfo updateInfo = new UserInfo();
        updateInfo.setId(currentUser.getUserId());
        updateInfo.setPassword(SecurityUtil.md5Salt(password));
        updateInfo.setUpdateTime(new Date());
        this.updateById(updateInfo);
        return ApiResult.ok();
    }

    /**
     * Tries three identifiers in turn and stops at the first hit: the first as a user number, the
     * second against the email column, and the third against the phone column. Blank second or
     * third values are skipped, and deleted users are not excluded, so callers must check delFlag
     * themselves. Returns null when nothing matches.
     */
    @Override
    public UserInfo authenticateUser(String username, String username2, String username3) {
        UserInfo userInfo = this.findUserByAccountAndType(username, null);
        if (userInfo == null && StringUtils.isNotBlank(username2)) {
            userInfo = this.findUserByPhone(username2, null);
        }
        if (userInfo == null && StringUtils.isNotBlank(username3)) {
            userInfo = this.findUserByCode(username3, null);
        }
        return userInfo;
    }

    /**
     * Loads the id, name and avatar for the given ids and keys the users by id; the other fields
     * of the returned entities are null. A null or empty array returns an empty map without a
     * query.
     */
    @Override
    public Map<Long, UserInfo> mapUsersById(Long[] id) {
        if (ArrayUtils.isEmpty(id)) {
            return Collections.emptyMap();
        }
        LambdaQueryWrapper<UserInfo> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.in(UserInfo::getId, Arrays.asList(id));
        queryWrapper.select(UserInfo::getId, UserInfo::getUserName, UserInfo::getAvatar);
        List<UserInfo> userInfoList = this.list(queryWrapper);
        if (CollectionUtils.isEmpty(userInfoList)) {
            return Collections.emptyMap();
        }
        return userInfoList.stream().collect(Collectors.toMap(UserInfo::getId, Function.identity()));
    }

    /**
     * Searches users for the open API. Each list filter adds an IN condition only when non-empty,
     * and the name adds a LIKE only when not blank, all joined with AND.
     */
    @Override
    public List<OpenUserInfo> listUserItems(OpenUserSearchParam userSearchParam) {
        LambdaQueryWrapper<UserInfo> lambdaQueryWrapper = new LambdaQueryWrapper<>();
        lambdaQueryWrapper.in(CollectionUtils.isNotEmpty(userSearchParam.getUserIds()), UserInfo::getId, userSearchParam.getUserIds());
        lambdaQueryWrapper.in(CollectionUtils.isNotEmpty(userSearchParam.getUserNos()), UserInfo::getUserNo, userSearchParam.getUserNos());
        lambdaQueryWrapper.in(CollectionUtils.isNotEmpty(userSearchParam.getUserNames()), UserInfo::getUserName, userSearchParam.getUserNames());
        lambdaQueryWrapper.in(CollectionUtils.isNotEmpty(userSearchParam.getEmails()), UserInfo::getEmail, userSearchParam.getEmails());
        lambdaQueryWrapper.in(CollectionUtils.isNotEmpty(userSearchParam.getPhones()), UserInfo::getPhone, userSearchParam.getPhones());
        lambdaQueryWrapper.like(StringUtils.isNotBlank(userSearchParam.getUserName()), UserInfo::getUserName, userSearchParam.getUserName());
        // If no filter was added, the result is empty rather than every user.
        if (lambdaQueryWrapper.getExpression().getNormal().isEmpty()) {
            return Collections.emptyList();
        }
        lambdaQueryWrapper.select(UserInfo::getId, UserInfo::getUserNo, UserInfo::getUserName, UserInfo::getEmail, UserInfo::getPhone, UserInfo::getAvatar, UserInfo::getDelFlag, UserInfo::getUserStatus, UserInfo::getSex);
        // Caps the query at 100 rows through a raw SQL suffix.
        lambdaQueryWrapper.last("limit 100");
        List<UserInfo> userInfoList = this.list(lambdaQueryWrapper);
        if (CollectionUtils.isEmpty(userInfoList)) {
            return Collections.emptyList();
        }
        // Department links for all found users are fetched in one call and grouped per user, then
        // the departments are loaded once by id.
        List<Long> userIdList = userInfoList.stream().map(UserInfo::getId).collect(Collectors.toList());
        List<UserDepartment> userDepartmentList = userDepartmentService.listUserDepartmentsByIds(userIdList);
        Map<Long, List<UserDepartment>> userDepartmentMap = userDepartmentList.stream().collect(Collectors.groupingBy(UserDepartment::getUserId));
        List<Long> departmentIdList = userDepartmentList.stream().map(UserDepartment::getDepartmentId).collect(Collectors.toList());
        Map<Long, Department> departmentMap = departmentService.mapDepartmentsById(departmentIdList);
        return userInfoList.stream().map(userInfo -> {
            OpenUserInfo simpleUserInfo = new OpenUserInfo();
            simpleUserInfo.setId(userInfo.getId());
            simpleUserInfo.setUserNo(userInfo.getUserNo());
            simpleUserInfo.setUserName(userInfo.getUserName());
            simpleUserInfo.setEmail(userInfo.getEmail());
            simpleUserInfo.setPhone(userInfo.getPhone());
            simpleUserInfo.setAvatar(userInfo.getAvatar());
            simpleUserInfo.setDelFlag(userInfo.getDelFlag());
            simpleUserInfo.setUserStatus(userInfo.getUserStatus());
            simpleUserInfo.setSex(userInfo.getSex());
            // Users with no links keep a null department list, and links whose department is
            // missing from the map are dropped.
            List<UserDepartment> userDepartments = userDepartmentMap.get(userInfo.getId());
            if (CollectionUtils.isNotEmpty(userDepartments)) {
                simpleUserInfo.setDepartmentList(userDepartments.stream()
                        .map(x -> departmentMap.get(x.getDepartmentId()))
                        .filter(Objects::nonNull).collect(Collectors.toList()));
            }
            return simpleUserInfo;
        }).collect(Collectors.toList());
    }

    /**
     * Only stamps the user's last login time with the current time; no other column is written.
     */
    @Override
    public void resetUserState(Long userId) {
        UserInfo userStatus = new UserInfo();
        userStatus.setId(userId);
        userStatus.setLastLoginTime(new Date());
        this.updateById(userStatus);
    }

    /**
     * Returns the details of the reserved open-API account, creating it if absent and reactivating
     * it if it is deleted or disabled. Its authorities are built from every auth info entry.
     */
    @Override
    public DocUserDetails loadUserSummary() {
        // 系统内置账号，只用于开放接口调用
        UserInfo authUser = this.findUserByAccountAndType("sys-open-api", null);
        if (authUser == null) {
            authUser = new UserInfo();
            authUser.setUserNo("sys-open-api");
            authUser.setUserName("sys-open-api");
            authUser.setUserDesc("Only used for open interface calls, do not modify or delete.");
            authUser.setDelFlag(0);
            authUser.setUserStatus(1);
            authUser.setSex(2);
            this.save(authUser);
        } else {
            if (!Objects.equals(authUser.getDelFlag(), 0) || !Objects.equals(authUser.getUserStatus(), 1)) {
                authUser.setDelFlag(0);
                authUser.setUserStatus(1);
                this.updateById(authUser);
            }
        }
        List<UserAuth2> authorities = authInfoService.list().stream().map(UserAuth2::new).collect(Collectors.toList());
        return new DocUserDetails(authUser, null, authorities);
    }

}
