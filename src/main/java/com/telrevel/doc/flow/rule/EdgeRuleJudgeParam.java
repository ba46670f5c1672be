/*
 * Pairs a tested value with a target value so RuleJudge can hand both to one comparison function.
 */
package com.telrevel.doc.flow.rule;

import lombok.Data;

@Data
public class EdgeRuleJudgeParam {

    public EdgeRuleJudgeParam(String ruleValue,String targetValue){
        this.ruleValue = ruleValue;
        this.targetValue = targetValue;
    }

    /**
     * 规则值
     */
    private String ruleValue;
    /**
     * 目标值
     */
    private String targetValue;

}
