/*
 * Maps one row of wiki_space to a MyBatis-Plus entity holding a space's settings. These include
 * naming and images, copy, release and version flags, share options such as password, price and
 * expiry, and AI sync fields. Lombok supplies accessors with chained setters. isRemoved is a
 * derived check on delFlag that both JSON libraries are told to leave out of output.
 */
package com.telrevel.doc.data.repository.manage.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.alibaba.fastjson2.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonIgnore;
import lombok.Data;
import lombok.experimental.Accessors;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

@Data
@Accessors(chain = true)
@TableName("wiki_space")
public class WikiSpace implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Leave null for insert: the database assigns the id (IdType.AUTO), and MyBatis-Plus copies it
     * back here.
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    private String aiKbId;

    private Integer aiSyncEnable;

    private Integer annexOpenType;

    private Integer copyControl;

    private Integer copyControlLine;

    private String coverUrl;

    private Date createTime;

    private Long createUserId;

    private String createUserName;

    private Integer delFlag;

    private Integer editType;

    private String globalVariables;

    private Long groupId;

    private String logoUrl;

    private Date modified;

    private String modifyUser;

    private Long modifyUserId;

    private String name;

    private Integer newPagePosition;

    private Integer openDoc;

    private Integer releaseControl;

    private Integer seqNo;

    private Integer shareAllowUseNum;

    private String shareDisplay;

    private Integer shareEnablePassword;

    private Integer shareEnablePayment;

    private Integer shareEnableProbation;

    private Integer shareExpiryDay;

    private String sharePassword;

    private String sharePasswordTips;

    private Long sharePrice;

    private String shareProbationIds;

    private Integer shareSingleVisit;

    private String spaceExplain;

    private String statisticsKey;

    private Integer type;

    private String uuid;

    private Integer versionControl;

    private Integer viewerAllowedExport;

    /**
     * Derived, not a column: anything but delFlag 0 (1 in the recycle bin, 2 deleted for good, null) counts as removed.
     */
    @JSONField(serialize = false)
    @JsonIgnore
    public boolean isRemoved() {
        // Objects.equals keeps a null delFlag from being unboxed, which delFlag == 0 would do and
        // throw. For example, delFlag 0 matches, so the method returns false.
        return !Objects.equals(delFlag, 0);
    }
}
