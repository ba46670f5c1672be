/*
 * Carries space-group fields from an open-API request and converts them into a WikiSpaceGroup
 * entity.
 */
package com.telrevel.doc.openapi.param;

import com.telrevel.doc.data.repository.manage.entity.WikiSpaceGroup;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * @Description : OpenCreateSpaceGroupParam
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString
public class OpenCreateSpaceGroupParam extends OpenBaseParam {
    /**
     * 分组主键
     */
    private Long id;

    /**
     * 分组名称
     */
    private String groupName;

    /**
     * 排序
     */
    private Integer seqNo;
    
    /**
     * Builds a new entity each call, copying only id, groupName and seqNo; fields inherited from
     * the base parameter class are not carried over.
     */
    public WikiSpaceGroup toSpaceGroup() {
        WikiSpaceGroup group = new WikiSpaceGroup();
        group.setId(this.id);
        group.setGroupName(this.groupName);
        group.setSeqNo(this.seqNo);
        return group;
    }
}
