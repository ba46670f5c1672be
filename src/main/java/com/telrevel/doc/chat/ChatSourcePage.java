/*
 * Describes one knowledge source behind a chat answer. The of factory copies the document id,
 * knowledge-base id and score from a DocPageVo, so id holds the document id.
 */
package com.telrevel.doc.chat;

import com.telrevel.doc.data.repository.manage.vo.DocPageVo;
import lombok.Data;

import java.io.Serializable;

/**
 * ChatSourcePage
 * @Description: 知识来源实体
 */
@Data
public class ChatSourcePage implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long id;
	private Long kbId;
	private Float score;

	public static ChatSourcePage of(DocPageVo docPageVo) {
		ChatSourcePage chatSourcePage = new ChatSourcePage();
		chatSourcePage.setId(docPageVo.getDocId());
		chatSourcePage.setKbId(docPageVo.getKbId());
		chatSourcePage.setScore(docPageVo.getScore());
		return chatSourcePage;
	}

}
