/*
 * Holds a page's share settings: the on/off flag, whether children are included, the password, the
 * expiry time and the share uuid.
 */
package com.telrevel.doc.openapi.param;

import lombok.Data;

import java.util.Date;

@Data
public class PageShareParam {
    private Long id;
    // 是否分享
    private Integer shareFlag;
    //是否包含子目录
    private Integer shareIncludeChildren;
    //分享密码
    private String sharePassword;
    //分享过期时间
    private Date shareExpirationDate;
    // 分享的uuid
    private String uuid;
}
