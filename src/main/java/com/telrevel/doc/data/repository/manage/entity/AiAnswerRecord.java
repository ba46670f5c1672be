/*
 * Maps one row of the ai_answer_record table as a MyBatis-Plus entity. Each row holds a question,
 * its answer, the pages it drew on, the space and integration it came from, and audit columns for
 * who created and last changed it. Fields without their own annotation map to columns by
 * MyBatis-Plus naming rules, which turn camelCase into underscores by default, so renaming a field
 * changes the column it reads and writes. Every setter returns the same instance, so a record can
 * be filled in one chained expression before it reaches a mapper.
 */
package com.telrevel.doc.data.repository.manage.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;
import java.util.Date;

/**
 * Binds the class to its table by this string alone, so the class can be renamed freely while this
 * value must stay in step with the schema.
 */
@TableName(value = "ai_answer_record")
public class AiAnswerRecord implements Serializable {
    /**
     * Java serialization rejects a stream whose stored version differs from this value, so keep it
     * unchanged while field changes stay compatible.
     */
    private static final long serialVersionUID = 1L;
    /**
     * 自增id
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;
    
    /**
     * 问题
     */
    private String question;

    /**
     * Has no column annotation or comment, yet it is still mapped by name like the other plain
     * fields, and it stays null until set.
     */
    private String answer;

    /**
     * 来源页面
     */
    private String sourcePages;
    /**
     * 空间id
     */
    private Long spaceId;
    /**
     * 空间uuid
     */
    private String spaceUuid;
    /**
     * 应用uuid或会话uuid
     */
    private String integrateUuid;
    /**
     * 提问来源：1空间 2应用
     */
    private Integer questionFrom;
    /**
     * 创建日期
     */
    private Date created;
    /**
     * 创建用户
     */
    private Long createUserId;
    /**
     * 创建用户名称
     */
    private String createUser;
    /**
     * 修改日期
     */
    private Date modified;
    /**
     * 修改用户
     */
    private Long modifyUserId;
    /**
     * 修改用户名称
     */
    private String modifyUser;
    /**
     * 是否有效：1有效 0无效
     */
    private Integer yn;
    /**
     * Null until the row is inserted: with IdType.AUTO the database assigns the key and
     * MyBatis-Plus writes it back into this field after the insert.
     */
    public Long getId() {
        return id;
    }
    public String getQuestion() {
        return question;
    }
    public String getAnswer() {
        return answer;
    }
    public String getSourcePages() {
        return sourcePages;
    }
    public Long getSpaceId() {
        return spaceId;
    }
    public String getSpaceUuid() {
        return spaceUuid;
    }
    public String getIntegrateUuid() {
        return integrateUuid;
    }
    /**
     * Returns the raw Integer with no range check, so values outside the documented 1 and 2 pass
     * through, and null means the column is unset.
     */
    public Integer getQuestionFrom() {
        return questionFrom;
    }
    public Date getCreated() {
        return created;
    }
    public Long getCreateUserId() {
        return createUserId;
    }
    public String getCreateUser() {
        return createUser;
    }
    public Date getModified() {
        return modified;
    }
    public Long getModifyUserId() {
        return modifyUserId;
    }
    public String getModifyUser() {
        return modifyUser;
    }
    public Integer getYn() {
        return yn;
    }
    /**
     * Each setter assigns its field and returns this, so calls chain; new
     * AiAnswerRecord().setQuestion(q).setAnswer(a) yields one object with both fields set.
     */
    public AiAnswerRecord setId(Long id) {
        this.id = id;
        return this;
    }
    public AiAnswerRecord setQuestion(String question) {
        this.question = question;
        return this;
    }
    public AiAnswerRecord setAnswer(String answer) {
        this.answer = answer;
        return this;
    }
    public AiAnswerRecord setSourcePages(String sourcePages) {
        this.sourcePages = sourcePages;
        return this;
    }
    public AiAnswerRecord setSpaceId(Long spaceId) {
        this.spaceId = spaceId;
        return this;
    }
    public AiAnswerRecord setSpaceUuid(String spaceUuid) {
        this.spaceUuid = spaceUuid;
        return this;
    }
    public AiAnswerRecord setIntegrateUuid(String integrateUuid) {
        this.integrateUuid = integrateUuid;
        return this;
    }
    public AiAnswerRecord setQuestionFrom(Integer questionFrom) {
        this.questionFrom = questionFrom;
        return this;
    }
    /**
     * Keeps the caller's Date reference rather than a copy, so changing that Date object later
     * also changes this record.
     */
    public AiAnswerRecord setCreated(Date created) {
        this.created = created;
        return this;
    }
    public AiAnswerRecord setCreateUserId(Long createUserId) {
        this.createUserId = createUserId;
        return this;
    }
    public AiAnswerRecord setCreateUser(String createUser) {
        this.createUser = createUser;
        return this;
    }
    public AiAnswerRecord setModified(Date modified) {
        this.modified = modified;
        return this;
    }
    public AiAnswerRecord setModifyUserId(Long modifyUserId) {
        this.modifyUserId = modifyUserId;
        return this;
    }
    public AiAnswerRecord setModifyUser(String modifyUser) {
        this.modifyUser = modifyUser;
        return this;
    }
    public AiAnswerRecord setYn(Integer yn) {
        this.yn = yn;
        return this;
    }
}
