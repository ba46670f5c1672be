/*
 * Lombok @Data holder with ids as one String, not a list, plus spaceId.
 */
package com.telrevel.doc.param;

import lombok.Data;

/**
 * wiki空间附件删除参数
 */
@Data
public class WikiSpaceFileDeleteParam {
	private String ids;
	private Long spaceId;
}
