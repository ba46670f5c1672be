/*
 * Carries the fields of a department edit request and converts them into a Department entity. Each
 * value is copied as received, including nulls.
 */
package com.telrevel.doc.openapi.param;

import com.telrevel.doc.data.repository.manage.entity.Department;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * @Description : 编辑部门
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString
public class OpenDeptUpdateParam extends OpenBaseParam {

    /**
     * 主键
     */
    private Long id;

    /**
     * 上级部门ID
     */
    private Long parentId;

    /**
     * 部门名称
     */
    private String departmentName;

    /**
     * 部门描述
     */
    private String departmentDesc;

    /**
     * 排序号
     */
    private Integer seqNo;


    /**
     * Creates a fresh Department on every call and sets only id, parentId, departmentName,
     * departmentDesc and seqNo. All other entity fields, and any fields inherited from the base
     * parameter class, are left unset.
     */
    public Department toDepartment() {
        Department department = new Department();
        department.setId(this.id);
        department.setParentId(this.parentId);
        department.setDepartmentName(this.departmentName);
        department.setDepartmentDesc(this.departmentDesc);
        department.setSeqNo(this.seqNo);
        return department;
    }
}
