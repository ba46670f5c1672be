/*
 * Holds an open-API page detail request and converts it into a new PageDetailParam by copying the
 * id, space id, version and from-edit flag unchanged.
 */
package com.telrevel.doc.openapi.param;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class OpenSpacePageDetailParam extends OpenBaseParam {
    /**
     * 文档ID
     */
    private Long id;
    /**
     * 文档空间ID
     */
    private Long spaceId;
    /**
     * 文档版本
     */
    private Long version;
    /**
     * 是否是从编辑页面过来
     */
    private boolean fromEdit;

    /**
     * fromEdit is a primitive boolean, so a request that omits it arrives here as false, never
     * null.
     */
    public PageDetailParam toPageDetailParam() {
        PageDetailParam pageDetailParam = new PageDetailParam();
        pageDetailParam.setId(this.id);
        pageDetailParam.setSpaceId(this.spaceId);
        pageDetailParam.setVersion(this.version);
        pageDetailParam.setFromEdit(this.fromEdit);
        return pageDetailParam;
    }

}
