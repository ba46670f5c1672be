/*
 * MyBatis-Plus CRUD for wiki spaces, plus statements that maintain ordering within a group.
 */
package com.telrevel.doc.data.repository.manage.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.telrevel.doc.data.repository.manage.entity.WikiSpace;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Update;

public interface WikiSpaceMapper extends BaseMapper<WikiSpace> {

    /**
     * Live spaces at or after afterSeq shift up one, so 1,2,3 with afterSeq 2 become 1,3,4.
     */
    @Update("update wiki_space set seq_no=seq_no + 1 where group_id = #{groupId} and seq_no >= #{afterSeq} and del_flag=0")
    void updateAfterSeq(@Param("groupId") Long groupId, @Param("afterSeq") Integer afterSeq);

    void updateChildrenSeq(@Param("groupId")Long groupId);
}
