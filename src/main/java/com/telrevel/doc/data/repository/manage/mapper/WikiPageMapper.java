package com.telrevel.doc.data.repository.manage.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.telrevel.doc.data.repository.manage.entity.WikiPage;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

public interface WikiPageMapper extends BaseMapper<WikiPage> {

    @Update("update wiki_page set view_num=view_num + 1 where id=#{pageId}")
    void addViewNum(@Param("pageId") Long pageId);

    /**
     * Copies the non-deleted pages of the source space into the target space; each copy keeps the
     * source page id in from_page_id and the source parent_id, which the caller re-points afterwards.
     */
    void copySpacePage(@Param("sourceSpaceId") Long sourceSpaceId, @Param("targetSpaceId") Long targetSpaceId,
                       @Param("userId") Long userId, @Param("userName") String userName);

    /**
     * Copies the content rows of the source pages to the copies made by copySpacePage (joined by from_page_id).
     */
    void copySpacePageContent(@Param("targetSpaceId") Long targetSpaceId, @Param("userId") Long userId,
                              @Param("userName") String userName);

    /**
     * Renumbers seq_no 1..n among the non-deleted children of parentId in the space, keeping their order.
     */
    void updateChildrenSeq(@Param("spaceId") Long spaceId, @Param("parentId") Long parentId);

    /**
     * Shifts the non-deleted siblings at or after afterSeq down one place.
     */
    @Update("update wiki_page set seq_no=seq_no + 1 where space_id = #{spaceId} and parent_id=#{parentId} and seq_no >= #{afterSeq} and del_flag=0")
    void updateAfterSeq(@Param("spaceId") Long spaceId, @Param("parentId") Long parentId, @Param("afterSeq") Integer afterSeq);

    /**
     * max over no rows returns null, not 0.
     */
    @Select("select max(seq_no) from wiki_page where space_id = #{spaceId} and parent_id=#{parentId} and del_flag=0")
    Integer getLastSeq(@Param("spaceId") Long spaceId, @Param("parentId") Long parentId);
}
