/*
 * Orders pages by seq_no among siblings sharing version, space and parent, over yn=1 rows only,
 * and also lists news and copies version pages.
 */
package com.telrevel.doc.data.repository.manage.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.telrevel.doc.data.repository.manage.entity.WikiPageVersion;
import com.telrevel.doc.data.repository.manage.param.SearchPageParam;
import com.telrevel.doc.data.repository.manage.vo.SpaceNewsVo;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

public interface WikiPageVersionMapper extends BaseMapper<WikiPageVersion> {
	/**
	 * Opens a slot at afterSeq by pushing matching siblings up one; afterSeq 3 moves 3,4 to 4,5,
	 * leaving other versions, spaces and parents untouched.
	 */
	@Update("update wiki_page_version set seq_no=seq_no + 1 where version_id = #{versionId} and space_id = #{spaceId} and parent_id=#{parentId} and seq_no >= #{afterSeq} and yn=1")
	void updateAfterSeq(@Param("versionId") Long versionId, @Param("spaceId") Long spaceId, @Param("parentId") Long parentId, @Param("afterSeq") Integer afterSeq);

	/**
	 * Yields null when no active sibling exists under that version, space and parent, so callers
	 * must supply a starting value.
	 */
	@Select("select max(seq_no) from wiki_page_version where version_id = #{versionId} and space_id = #{spaceId} and parent_id=#{parentId} and yn=1")
	Integer getLastSeq(@Param("versionId") Long versionId, @Param("spaceId") Long spaceId, @Param("parentId") Long parentId);

	void updateChildrenSeq(@Param("versionId") Long versionId, @Param("spaceId") Long spaceId, @Param("parentId") Long parentId);

	List<SpaceNewsVo> getNewsList(SearchPageParam param);

	/**
	 * Binds one WikiPageVersion as version and the list of space ids as spaceIds for the copy
	 * statement.
	 */
	void copyVersionPage(@Param("version") WikiPageVersion version, @Param("spaceIds") List<Long> spaceIds);
}
