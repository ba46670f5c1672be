/*
 * Holds a rerank reply with a flat results list beside token usage.
 */
package com.telrevel.doc.rerank;

import java.util.List;

import lombok.Data;

@Data
public class VllmRerankResponse {

    private Usage usage;
    /**
     * Results sit at top level here, with no output wrapper.
     */
    private List<OutputResult> results;

    @Data
    public static class Usage {
        private Integer total_tokens;
    }

    @Data
    public static class OutputResult {
        private Integer index;
        private Double relevance_score;
    }

}
