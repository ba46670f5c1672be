/*
 * Holds a rerank reply whose scored results sit nested under an output object, plus token usage.
 */
package com.telrevel.doc.rerank;

import java.util.List;

import lombok.Data;

@Data
public class BalianRerankResponse {

    /**
     * Callers reach the scores through getOutput().getResults().
     */
    private Output output;
    private Usage usage;

    @Data
    public static class Usage {
        private Integer total_tokens;
    }

    @Data
    public static class OutputResult {
        private Integer index;
        private Double relevance_score;
    }

    @Data
    public static class Output {
        private List<OutputResult> results;
    }
}
