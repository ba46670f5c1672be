/*
 * Bundles a user's identity, contact details, status codes and department list into one value
 * object; Lombok generates accessors, equality and hash code from all ten fields.
 */
package com.telrevel.doc.vo;

import com.telrevel.doc.data.repository.manage.entity.Department;
import lombok.Data;

import java.util.List;

@Data
public class OpenUserInfo {
    private Long id;
    private String userNo;
    private String userName;
    private String email;
    private String avatar;
    private Integer delFlag;
    private Integer userStatus;
    private String phone;
    private Integer sex;
    /**
     * Department entities are held directly, so toString prints each one through its own toString.
     */
    private List<Department> departmentList;

    @Override
    public String toString() {
        return "OpenUserInfoVo(id=" + getId() + ", userNo=" + getUserNo() + ", userName=" + getUserName() + ", email="
                + getEmail() + ", avatar=" + getAvatar() + ", delFlag=" + getDelFlag() + ", userStatus="
                + getUserStatus() + ", phone=" + getPhone() + ", sex=" + getSex() + ", departmentList="
                + getDepartmentList() + ")";
    }
}
