/*
 * Holds five usage counters for an AI application: users, new users, questions, chats and tokens.
 * It is a plain value object with getters, setters, value-based equality, hashing and a readable
 * string form. Equality and hashing walk the same five fields in the same order, so two instances
 * match only when every counter matches, and a null counter matches only another null. Every field
 * starts null, and nothing here computes, validates or bounds the counts.
 */
package com.telrevel.doc.vo;

import lombok.Data;

@Data
public class AiAppStatisticVo {
    /**
     * All counters are boxed, so an unset count reads as null rather than zero, and unboxing a
     * null one throws NullPointerException.
     */
    private Integer userNum;
    private Integer newUserNum;
    private Integer questionNum;
    private Integer chatNum;
    /**
     * tokenNum is the only Long counter, so it can go past Integer.MAX_VALUE, which the other four
     * cannot.
     */
    private Long tokenNum;

    public Integer getUserNum() {
        return userNum;
    }

    public Integer getNewUserNum() {
        return newUserNum;
    }

    public Integer getQuestionNum() {
        return questionNum;
    }

    public Integer getChatNum() {
        return chatNum;
    }

    public Long getTokenNum() {
        return tokenNum;
    }

    public void setUserNum(Integer userNum) {
        this.userNum = userNum;
    }

    public void setNewUserNum(Integer newUserNum) {
        this.newUserNum = newUserNum;
    }

    public void setQuestionNum(Integer questionNum) {
        this.questionNum = questionNum;
    }

    public void setChatNum(Integer chatNum) {
        this.chatNum = chatNum;
    }

    public void setTokenNum(Long tokenNum) {
        this.tokenNum = tokenNum;
    }

    /**
     * Checks identity and type first, then compares field by field and stops at the first field
     * that differs.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof AiAppStatisticVo)) return false;
        final AiAppStatisticVo other = (AiAppStatisticVo) o;
        // Asking the other object's canEqual keeps equality symmetric if a subclass overrides
        // canEqual to refuse plain instances.
        if (!other.canEqual((Object) this)) return false;
        final Object this$userNum = this.getUserNum();
        final Object other$userNum = other.getUserNum();
        // Null-safe comparison: two nulls match, a null never matches a value, and otherwise
        // Integer.equals decides.
        if (this$userNum == null ? other$userNum != null : !this$userNum.equals(other$userNum)) return false;
        final Object this$newUserNum = this.getNewUserNum();
        final Object other$newUserNum = other.getNewUserNum();
        if (this$newUserNum == null ? other$newUserNum != null : !this$newUserNum.equals(other$newUserNum)) return false;
        final Object this$questionNum = this.getQuestionNum();
        final Object other$questionNum = other.getQuestionNum();
        if (this$questionNum == null ? other$questionNum != null : !this$questionNum.equals(other$questionNum)) return false;
        final Object this$chatNum = this.getChatNum();
        final Object other$chatNum = other.getChatNum();
        if (this$chatNum == null ? other$chatNum != null : !this$chatNum.equals(other$chatNum)) return false;
        final Object this$tokenNum = this.getTokenNum();
        final Object other$tokenNum = other.getTokenNum();
        if (this$tokenNum == null ? other$tokenNum != null : !this$tokenNum.equals(other$tokenNum)) return false;
        return true;
    }

    /**
     * A subclass that adds state can override this to reject other types, so that a.equals(b) and
     * b.equals(a) still agree.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof AiAppStatisticVo;
    }

    @Override
    public int hashCode() {
        // Mixes the fields in the same order as equals, using multiplier 59 and 43 for each null
        // field. An instance with all fields null goes 1 → 102 → 6061 → 357642 → 21100921 →
        // 1244954382, which still fits in an int.
        final int PRIME = 59;
        int result = 1;
        final Object $userNum = this.getUserNum();
        result = result * PRIME + ($userNum == null ? 43 : $userNum.hashCode());
        final Object $newUserNum = this.getNewUserNum();
        result = result * PRIME + ($newUserNum == null ? 43 : $newUserNum.hashCode());
        final Object $questionNum = this.getQuestionNum();
        result = result * PRIME + ($questionNum == null ? 43 : $questionNum.hashCode());
        final Object $chatNum = this.getChatNum();
        result = result * PRIME + ($chatNum == null ? 43 : $chatNum.hashCode());
        final Object $tokenNum = this.getTokenNum();
        result = result * PRIME + ($tokenNum == null ? 43 : $tokenNum.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Null counters print as the text "null", so an unset count and a real value can be told
        // apart in logs.
        return "AiAppStatisticVo(userNum=" + this.getUserNum() + ", newUserNum=" + this.getNewUserNum() + ", questionNum=" + this.getQuestionNum() + ", chatNum=" + this.getChatNum() + ", tokenNum=" + this.getTokenNum() + ")";
    }
}
