/*
 * Serializable Lombok data holder for a department tree node, nesting child nodes of the same type
 * in children.
 */
package com.telrevel.doc.data.repository.manage.vo;

import lombok.Data;

import java.io.Serializable;
import java.util.List;

@Data
public class DepartmentVo implements Serializable {

	private Long nodeId;

	private Long parentId;

	private String nodeName;

	private String nodeDesc;

	private List<DepartmentVo> children;
}
