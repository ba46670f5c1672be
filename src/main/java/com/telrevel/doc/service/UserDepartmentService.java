package com.telrevel.doc.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.telrevel.doc.vo.UserDepartmentVo;
import com.telrevel.doc.data.repository.manage.entity.UserDepartment;

import java.util.List;

/**
 * 用户部门接口
 */
public interface UserDepartmentService extends IService<UserDepartment> {

    /**
     * 绑定用户部门关联
     */
    void bindUserDepartment(Long userId, Long deptId);

    /**
     * 查询用户关联部门列表
     */
    List<UserDepartment> listUserDepartmentsByIds(List<Long> idList);

    /**
     * 查询用户部门ID
     */
    List<Long> listUserDeptIds(Long userId);

    /**
     * 查询用户部门对象
     */
    UserDepartmentVo loadUserDepartmentItem(Long userId);

    /**
     * 取消绑定用户部门关联
     */
    void unbindUserDepartment(Long userId, Long deptId);

    /**
     * 修改用户部门职务
     */
    void setUserDeptTitle(Long userId, String dept);
}
