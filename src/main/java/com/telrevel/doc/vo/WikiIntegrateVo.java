/*
 * Exposes an integration record's settings, sharing options, display and ad configuration, and
 * audit fields as a serializable view. Its setters return this, so calls can be chained. The
 * entity constructor fills it by matching property names, so a field survives only if the entity
 * has a readable property with the same name and an assignable type.
 */
package com.telrevel.doc.vo;

import com.telrevel.doc.data.repository.manage.entity.WikiIntegrate;

import java.io.Serializable;
import java.util.Date;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.springframework.beans.BeanUtils;

@Getter
@Setter
@Accessors(chain = true)
@NoArgsConstructor
public class WikiIntegrateVo implements Serializable {

    /**
     * Changing this value stops earlier serialized instances from deserializing into this class.
     */
    private static final long serialVersionUID = 1L;

    private Long id;
    private String integrateName;
    private String integrateDesc;
    private String uuid;
    private String spaceUuid;
    private Long chargeUserId;
    private String chargeUserName;
    private String logoUrl;
    private String integrateTitle;
    private String homePageContent;
    private String menuContent;
    private Integer showHomePage;
    private Integer integrateStatus;
    private String statisticsKey;
    private Integer shareEnablePassword;
    private String sharePassword;
    private String sharePasswordTips;
    private Integer shareEnableProbation;
    private Integer shareEnablePayment;
    private Long sharePrice;
    private Integer shareSingleVisit;
    private Integer shareAllowUseNum;
    private Integer shareExpiryDay;
    private Integer versionControl;
    // 是否启用广告
    private Integer adEnable;
    // 广告列表
    private String adList;
    // 展示设置
    private String displaySetting;
    private Date created;
    private Long createUserId;
    private String createUser;
    private Date modified;
    private Long modifyUserId;
    private String modifyUser;
    private Integer yn;
    // 访问域名
    private String visitDomain;
    // 是否允许分享至AI问答
    private Integer aiShareEnable;

    public WikiIntegrateVo(WikiIntegrate integrate) {
        // Fields with no matching entity property stay null, such as chargeUserName or createUser
        // when the entity does not carry them. Entity properties with no counterpart here are
        // ignored.
        BeanUtils.copyProperties(integrate, this);
    }

}
