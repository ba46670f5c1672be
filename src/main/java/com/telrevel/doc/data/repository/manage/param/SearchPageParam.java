/*
 * Gathers page search criteria: space filters, raw and tokenized keywords, tag, author and
 * edit-time filters, ordering and the match rule.
 */
package com.telrevel.doc.data.repository.manage.param;

import com.telrevel.doc.openapi.param.PageSearchSpaceInfo;

import lombok.Data;
import lombok.ToString;

import java.util.Date;
import java.util.List;

@ToString
@Data
public class SearchPageParam {
    private String space;
    private String integrate;
    private Long version;
    private Long spaceId;
    private String keywords;
    private String orderBy;
    private String pageTags;
    private boolean fromName;
    private boolean fromContent;
    private Integer lastEditTime;
    private Long createUserId;
    /**
     * A list of space entries, alongside the single spaceId.
     */
    private List<PageSearchSpaceInfo> spaceIds;
    private boolean spaceIdHasPage;
    /**
     * Tokenized keywords, each with its own LIKE pattern and score.
     */
    private List<HanLpParam> keywordList;
    private List<Long> pageIds;
    private String matchKeywords;
    private Integer searchMatchRule;
    private Date lastEditStart;
}
