/*
 * Carries new page content and preview, a version, quote references and a release flag.
 */
package com.telrevel.doc.openapi.param;

import lombok.Data;

@Data
public class PageUpdateParam {
    private String content;
    private String preview;
    private Long version;
    private Long quotePageId;
    private Long quoteSpaceId;
    private boolean release;
}
