/*
 * Request payload for a chat query: knowledge-base ids plus question text.
 */
package com.telrevel.doc.ai.dto;

import lombok.Data;

import java.util.List;

/**
 * 对话查询参数
 *
 */
@Data
public class ChatQueryParam {
    private List<Long> kbIds;
    private String question;
}
