/*
 * Carries a username, password, verification code and session id for login, through Lombok
 * accessors.
 */
package com.telrevel.doc.openapi.param;

import lombok.Data;

/**
 * 登录参数
 *
 */
@Data
public class UserLoginParam {
    private String username;
    private String password;
    private String verificationCode;
    private String sessionId;
}
