/*
 * Builds the view of a quoted page from either a live page or one of its stored versions, filling
 * the editor and edit time only when the login flag is set. Both factories start from an empty
 * object, so a null source yields one whose fields are all null.
 */
package com.telrevel.doc.vo;

import com.telrevel.doc.data.repository.manage.entity.WikiPage;
import com.telrevel.doc.data.repository.manage.entity.WikiPageVersion;
import lombok.Data;

import java.util.Date;

@Data
public class PageQuoteDetail {
    private Long id;
    private Long spaceId;
    private String name;
    private String spaceName;
    private String spaceUuid;
    private String updateUserName;
    private Date updateTime;
    private Integer editorType;
    private String content;
    /**
     * Set to 1 without the login flag and 2 with it; neither factory fills spaceName or content.
     */
    private Integer authType;

    /**
     * For example, a page passed with the login flag false gives authType 1 and leaves
     * updateUserName and updateTime null.
     */
    public static PageQuoteDetail from(WikiPage wikiPage, String spaceUuid, boolean isLoginAuth) {
        PageQuoteDetail quoteDetail = new PageQuoteDetail();
        if (wikiPage != null) {
            quoteDetail.setId(wikiPage.getId());
            quoteDetail.setSpaceId(wikiPage.getSpaceId());
            quoteDetail.setSpaceUuid(spaceUuid);
            quoteDetail.setName(wikiPage.getName());
            quoteDetail.setEditorType(wikiPage.getEditorType());
            quoteDetail.setAuthType(1);
            // logged-in viewers also get the last editor and edit time
            if (isLoginAuth) {
                quoteDetail.setAuthType(2);
                quoteDetail.setUpdateUserName(wikiPage.getUpdateUserName());
                quoteDetail.setUpdateTime(wikiPage.getUpdateTime());
            }
        }
        return quoteDetail;
    }

    /**
     * Takes the version's pageId rather than an id of the version, so the result identifies the
     * page; modifyUser and modified supply the editor and edit time.
     */
    public static PageQuoteDetail from(WikiPageVersion pageVersion, String spaceUuid, boolean isLoginAuth) {
        PageQuoteDetail quoteDetail = new PageQuoteDetail();
        if (pageVersion != null) {
            quoteDetail.setId(pageVersion.getPageId());
            quoteDetail.setSpaceId(pageVersion.getSpaceId());
            quoteDetail.setSpaceUuid(spaceUuid);
            quoteDetail.setName(pageVersion.getName());
            quoteDetail.setEditorType(pageVersion.getEditorType());
            quoteDetail.setAuthType(1);
            if (isLoginAuth) {
                quoteDetail.setAuthType(2);
                quoteDetail.setUpdateUserName(pageVersion.getModifyUser());
                quoteDetail.setUpdateTime(pageVersion.getModified());
            }
        }
        return quoteDetail;
    }
}
