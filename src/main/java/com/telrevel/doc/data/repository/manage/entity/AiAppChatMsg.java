/*
 * Maps one row of ai_app_chat_msg, a single question-and-answer exchange linked to its chat by the
 * numeric chatId. Each row holds the prompt sent, the answer returned, the elapsed time, token
 * usage and a debug trace of the answering steps. It is a plain holder with chainable setters and
 * no validation, so any rule on these values is kept by the code that fills or reads it.
 */
package com.telrevel.doc.data.repository.manage.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;
import java.util.Date;

/**
 * AI应用会话消息
 */
@TableName(value = "ai_app_chat_msg")
public class AiAppChatMsg implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * 自增id
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;
    /**
     * 会话id
     */
    private Long chatId;
    /**
     * 来源页面ID
     */
    private String sourcePages;
    /**
     * 提问使用时间(毫秒)
     */
    private Integer useTime;
    /**
     * 本消息使用的tokens
     */
    private Integer usageTokens;
    /**
     * 提问的问题
     */
    private String question;
    /**
     * 提问的提示语
     */
    private String prompt;
    /**
     * 回复的答案
     */
    private String answer;
    /**
     * 回答的时候的处理流程，仅用于调试
     */
    private String logicFlow;
    /**
     * 创建日期
     */
    private Date created;
    /**
     * 是否有效 1有效 0无效
     */
    private Integer yn;
    public Long getId() {
        return id;
    }
    /**
     * Holds the chat's numeric Long key, not its chatUuid string, and every message of one chat
     * shares this value.
     */
    public Long getChatId() {
        return chatId;
    }
    public String getSourcePages() {
        return sourcePages;
    }
    /**
     * Milliseconds stored as an Integer, so the longest storable duration is 2,147,483,647 ms,
     * about 24.8 days; null means no time was recorded.
     */
    public Integer getUseTime() {
        return useTime;
    }
    public Integer getUsageTokens() {
        return usageTokens;
    }
    public String getQuestion() {
        return question;
    }
    public String getPrompt() {
        return prompt;
    }
    public String getAnswer() {
        return answer;
    }
    public String getLogicFlow() {
        return logicFlow;
    }
    public Date getCreated() {
        return created;
    }
    public Integer getYn() {
        return yn;
    }
    public AiAppChatMsg setId(Long id) {
        this.id = id;
        return this;
    }
    public AiAppChatMsg setChatId(Long chatId) {
        this.chatId = chatId;
        return this;
    }
    public AiAppChatMsg setSourcePages(String sourcePages) {
        this.sourcePages = sourcePages;
        return this;
    }
    public AiAppChatMsg setUseTime(Integer useTime) {
        this.useTime = useTime;
        return this;
    }
    public AiAppChatMsg setUsageTokens(Integer usageTokens) {
        this.usageTokens = usageTokens;
        return this;
    }
    public AiAppChatMsg setQuestion(String question) {
        this.question = question;
        return this;
    }
    /**
     * prompt and question are separate fields, so the text actually sent can differ from what was
     * asked, and setting one never changes the other.
     */
    public AiAppChatMsg setPrompt(String prompt) {
        this.prompt = prompt;
        return this;
    }
    public AiAppChatMsg setAnswer(String answer) {
        this.answer = answer;
        return this;
    }
    public AiAppChatMsg setLogicFlow(String logicFlow) {
        this.logicFlow = logicFlow;
        return this;
    }
    public AiAppChatMsg setCreated(Date created) {
        this.created = created;
        return this;
    }
    public AiAppChatMsg setYn(Integer yn) {
        this.yn = yn;
        return this;
    }
}
