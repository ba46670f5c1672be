/*
 * Two boolean flags, share and find, built through the of factories.
 */
package com.telrevel.doc.vo;

import lombok.Data;

@Data
public class PageShareFlags {
    /**
     * Lombok names these accessors isShare() and setShare(), dropping the prefix in the setter;
     * isFind follows the same pattern.
     */
    private boolean isShare;
    private boolean isFind;

    /**
     * isFind keeps its default of false.
     */
    public static PageShareFlags of(boolean isShare) {
        PageShareFlags isShareVO = new PageShareFlags();
        isShareVO.setShare(isShare);
        return isShareVO;
    }

    public static PageShareFlags of(boolean isShare, boolean isFind) {
        PageShareFlags isShareVO = new PageShareFlags();
        isShareVO.setShare(isShare);
        isShareVO.setFind(isFind);
        return isShareVO;
    }

    @Override
    public String toString() {
        return "PageIsShare(isShare=" + isShare() + ", isFind=" + isFind() + ")";
    }
}
