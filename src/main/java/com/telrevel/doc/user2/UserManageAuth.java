/*
 * Carries one boolean permission flag, userManage, which is false until set.
 */
package com.telrevel.doc.user2;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class UserManageAuth {
    private boolean userManage;
}
