package com.telrevel.doc.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.telrevel.doc.openapi.param.SyncExternalParam;
import com.telrevel.doc.vo.SyncExternalDeptStatus;
import com.telrevel.doc.data.repository.manage.entity.Department;
import com.telrevel.doc.data.repository.manage.vo.DepartmentVo;

import java.util.List;
import java.util.Map;

/**
 * 部门信息接口
 */
public interface DepartmentService extends IService<Department> {

    /**
     * 新增或修改部门
     */
    Department saveDepartment(Department dept);

    /**
     * 删除部门
     */
    void deleteDepartment(Long id);

    /**
     * 移动部门
     */
    void moveDepartment(Long id, Long parentId, Integer sortNo);

    /**
     * 查询部门树
     */
    List<DepartmentVo> listDepartmentVos();

    /**
     * 批量查询所有子部门ID，包括自身
     */
    List<Long> listChildDepartmentIds(Long deptId);

    /**
     * 分配部门
     */
    void assignDepartments(List<Long> ids, Long val);

    /**
     * 删除部门对应的用户关系
     */
    void disableDepartment(Long userId);

    /**
     * 查询部门信息
     */
    DepartmentVo loadDepartmentVo(Long id);

    /**
     * 从第三方导入部门
     */
    void importDepartments(SyncExternalParam param);

    /**
     * 导出部门数据到第三方系统
     */
    void exportDepartments(SyncExternalParam param);

    /**
     * 查询部门信息
     */
    SyncExternalDeptStatus loadDepartmentTree();

    /**
     * 批量查询部门
     */
    Map<Long, Department> mapDepartmentsById(List<Long> idSet);

    /**
     * 更新部门信息
     */
    void updateDepartment(Department staffId);
}
