/*
 * Keeps departments ordered under each parent by seq_no, counting only rows with yn=1.
 */
package com.telrevel.doc.data.repository.manage.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.telrevel.doc.data.repository.manage.entity.Department;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

public interface DepartmentMapper extends BaseMapper<Department> {
	/**
	 * Opens a slot by pushing siblings at or after targetSeq up by one; inserting at 2 turns 2,3
	 * into 3,4.
	 */
	@Update("update department set seq_no=seq_no + 1 where parent_id=#{parentId} and seq_no >= #{targetSeq} and yn=1")
	void updateAfterSeq(@Param("parentId") Long parentId, @Param("targetSeq") Integer targetSeq);

	/**
	 * Returns null when the parent has no active children, because max over no rows is null.
	 */
	@Select("select max(seq_no) from department where parent_id=#{parentId} and yn=1")
	Integer getLastSeq(@Param("parentId") Long parentId);

	void updateChildrenSeq(@Param("parentId") Long parentId);
}
