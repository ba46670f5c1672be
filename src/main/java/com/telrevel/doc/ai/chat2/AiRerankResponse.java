/*
 * Holds a rerank result, the scored entries plus the total token count, and is built through the
 * static factory.
 */
package com.telrevel.doc.ai.chat2;

import lombok.Data;

import java.util.List;

/**
 * 返回结果集
 *
 */
@Data
public class AiRerankResponse {
    /**
     * 返回结果
     */
    private List<AiRerankResultScore> resultList;
    /**
     * 总token
     */
    private Integer totalTokens;


    /**
     * Assigns both arguments unchanged, so a null list or null total stays null.
     */
    public static AiRerankResponse of(List<AiRerankResultScore> indexList, Integer totalTokens) {
        AiRerankResponse result = new AiRerankResponse();
        result.setTotalTokens(totalTokens);
        result.setResultList(indexList);
        return result;
    }
}
