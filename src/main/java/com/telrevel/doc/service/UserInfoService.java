/*
 * Declares the user account service contract over MyBatis-Plus IService, which supplies generic
 * CRUD on UserInfo. Single-user lookups go by account, by account plus type, by phone plus type,
 * by staff code plus type, or by OpenID. Batch methods map a set of IDs to names, or an ID array
 * to full records. Write paths cover saving, profile updates, status changes, a password change
 * and a state reset. importUsers takes an uploaded multipart file and reports the outcome as a
 * FileUploadResult. Depending on the method, results come back bare, wrapped in Result, or wrapped
 * in ApiResult.
 */
package com.telrevel.doc.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.telrevel.doc.user.DocUserDetails;
import com.telrevel.doc.openapi.param.UserInfoParam;
import com.telrevel.doc.openapi.param.OpenUserSearchParam;
import com.telrevel.doc.x.result.ApiResult;
import com.telrevel.doc.x.result.Result;
import com.telrevel.doc.vo.FileUploadResult;
import com.telrevel.doc.vo.OpenUserInfo;
import com.telrevel.doc.data.repository.manage.entity.UserInfo;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.web.multipart.MultipartFile;

/**
 * 用户信息接口
 */
public interface UserInfoService extends IService<UserInfo> {

    /**
     * 根据用户账号查询用户
     */
    UserInfo findUserByAccount(String login);

    /**
     * 保存用户信息
     */
    void saveUser(UserInfo userInfo);

    /**
     * 根据类型查询用户ID列表
     */
    Set<Long> listUserIdsByType(Integer userType);

    /**
     * 批量查询用户信息
     */
    Map<Long, String> mapUserNames(Set<Long> docUserId);

    /**
     * 根据账号+类型查询用户
     */
    UserInfo findUserByAccountAndType(String account, Integer enumType);

    /**
     * 根据手机号+类型查询用户信息
     */
    UserInfo findUserByPhone(String mobile, Integer type);

    /**
     * 根据员工编号+类型查询用户
     */
    UserInfo findUserByCode(String staffId, Integer type);

    /**
     * 根据OpenID查询用户
     */
    UserInfo findUserByOpenId(String openId);

    /**
     * 根据UserId修改基础信息
     */
    void updateUserProfile(UserInfo userInfo);

    /**
     * 修改用户状态
     */
    void disableUser(UserInfo user);

    /**
     * 查询用户总数
     */
    long countUsers();

    /**
     * 导入用户账号
     */
    ApiResult<FileUploadResult> importUsers(MultipartFile file);

    /**
     * 同步用户信息
     */
    void syncUserDirectory();

    /**
     * 生成用户口令
     */
    String generateUserKey();

    /**
     * 第三方查询用户信息
     */
    Result<UserInfo> queryUserInfo(UserInfoParam param);

    /**
     * 修改用户状态
     */
    void lockUser(String userId);

    /**
     * 修改个人密码
     */
    Result<Object> updateSelfPwd(String oldPwd, String newPwd);

    /**
     * 校验账号密码
     */
    UserInfo authenticateUser(String account, String pwd, String pwdSalt);

    /**
     * 批量查询用户信息
     */
    Map<Long, UserInfo> mapUsersById(Long[] uid);

    /**
     * 查询用户信息
     */
    List<OpenUserInfo> listUserItems(OpenUserSearchParam param);

    /**
     * 用户登录错误则重置状态
     */
    void resetUserState(Long userId);

    /**
     * Takes no arguments, so the implementation decides whose summary it builds, and it returns a
     * DocUserDetails rather than a UserInfo entity.
     */
    DocUserDetails loadUserSummary();
}
