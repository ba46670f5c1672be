/*
 * MyBatis-Plus CRUD for tags, plus statements that keep sibling tags ordered under a parent and
 * counted among live rows (yn=1).
 */
package com.telrevel.doc.data.repository.manage.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.telrevel.doc.data.repository.manage.entity.WikiTags;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

public interface WikiTagsMapper extends BaseMapper<WikiTags> {

    /**
     * Opens slot targetSeq among live siblings, so 1,2,3 with targetSeq 2 become 1,3,4.
     */
    @Update("update wiki_tags set seq_no=seq_no + 1 where parent_id=#{parentId} and seq_no >= #{targetSeq} and yn=1")
    void updateAfterSeq(@Param("parentId") Long parentId, @Param("targetSeq") Integer targetSeq);

    /**
     * Returns null, not zero, when the parent has no live children, so callers must handle null.
     */
    @Select("select max(seq_no) from wiki_tags where parent_id=#{parentId} and yn=1")
    Integer getLastSeq(@Param("parentId")Long parentId);

    void updateChildrenSeq(@Param("parentId") Long parentId);
}
