/*
 * Builds page view log rows through factories that cover a logged-in user, an open-access visitor
 * known by uuid, and a visit through a share. The share visit maps SpaceKind to a ShareType. Every
 * factory funnels into one private builder that stamps the creation time.
 */
package com.telrevel.doc.data.repository.manage.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.telrevel.doc.enums.ShareType;
import com.telrevel.doc.enums.SpaceKind;
import com.telrevel.doc.user.DocUserDetails;
import com.telrevel.doc.vo.PageQuoteDetail;
import lombok.Data;
import lombok.experimental.Accessors;

import java.io.Serializable;
import java.util.Date;

/**
 * 页面浏览日志
 */
@Data
@Accessors(chain = true)
@TableName("page_view_log")
public class PageViewLog implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Database auto-increment key, null on every instance the factories build.
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    // 空间ID
    private Long spaceId;

    // 页面ID
    private Long pageId;

    // 浏览来源 ShareType
    private Integer viewSource;

    // 浏览人ID（登录用户ID或开放访问的用户uuid）
    private String viewUserId;

    // 浏览人
    private String viewUser;

    // 浏览时间
    private Date created;

    /**
     * Open access: the viewer is only known by the uuid the client sends.
     */
    public static PageViewLog of(PageQuoteDetail page, String userUuid, ShareType shareType) {
        // Only the uuid is known, so viewUser stays null.
        return of(page.getSpaceId(), page.getId(), userUuid, null, shareType);
    }

    public static PageViewLog of(PageQuoteDetail page, DocUserDetails user, ShareType shareType) {
        // The numeric user id is stored as a string, so logged-in ids and open-access uuids share
        // the viewUserId column.
        return of(page.getSpaceId(), page.getId(), String.valueOf(user.getUserId()), user.getUsername(), shareType);
    }

    /**
     * Visit through a share: SPACE is an open space, INTEGRATE an open integrate, SINGLE a single page share.
     */
    public static PageViewLog of(WikiPage page, String userUuid, SpaceKind kind) {
        // Defaults to SINGLE_PAGE_SHARE. For example, kind SPACE gives OPEN_SPACE, INTEGRATE gives
        // OPEN_INTEGRATE, and any other value, null included, keeps SINGLE_PAGE_SHARE.
        ShareType shareType = ShareType.SINGLE_PAGE_SHARE;
        if (kind == SpaceKind.SPACE) {
            shareType = ShareType.OPEN_SPACE;
        } else if (kind == SpaceKind.INTEGRATE) {
            shareType = ShareType.OPEN_INTEGRATE;
        }
        return of(page.getSpaceId(), page.getId(), userUuid, null, shareType);
    }

    /**
     * Every public factory ends here. viewSource stores shareType.getValue(), and created is the
     * time the object is built, not the time it is inserted.
     */
    private static PageViewLog of(Long spaceId, Long pageId, String viewUserId, String viewUser, ShareType shareType) {
        return new PageViewLog().setSpaceId(spaceId).setPageId(pageId).setViewUserId(viewUserId).setViewUser(viewUser)
                .setViewSource(shareType.getValue()).setCreated(new Date());
    }
}
