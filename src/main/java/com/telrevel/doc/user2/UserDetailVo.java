/*
 * Bundles a user's profile view with their management permission flag.
 */
package com.telrevel.doc.user2;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class UserDetailVo {
    private SelfInfoVo userInfo;
    private UserManageAuth userAuth;
}
