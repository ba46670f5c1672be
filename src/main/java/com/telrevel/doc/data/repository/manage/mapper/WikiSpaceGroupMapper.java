/*
 * Keeps space groups ordered by seq_no across the whole active table.
 */
package com.telrevel.doc.data.repository.manage.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.telrevel.doc.data.repository.manage.entity.WikiSpaceGroup;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Update;

public interface WikiSpaceGroupMapper extends BaseMapper<WikiSpaceGroup> {
	/**
	 * No parent filter applies, so every active group at or after afterSeq shifts up one.
	 */
	@Update("update wiki_space_group set seq_no=seq_no + 1 where seq_no >= #{afterSeq} and yn=1")
	void updateAfterSeq(@Param("afterSeq") Integer afterSeq);

	void updateChildrenSeq();
}
