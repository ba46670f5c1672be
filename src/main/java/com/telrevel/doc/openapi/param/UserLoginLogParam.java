/*
 * Filters login-log queries by user number, login status and a start and end time; setters return
 * this, so new UserLoginLogParam().setUserNo(n).setLoginStatus(s) chains.
 */
package com.telrevel.doc.openapi.param;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

import java.io.Serializable;
import java.util.Date;

/**
 * <p>
 * 用户登录日志查询参数
 * </p>
 *
 */
@Getter
@Setter
@Accessors(chain = true)
@NoArgsConstructor
public class UserLoginLogParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private String userNo;
    private Integer loginStatus;
    private Date startTime;
    private Date endTime;
}
