/*
 * Evaluates one named comparison between a tested string and a target string. judge looks up the
 * rule type in a static table of functions, wraps both strings in an EdgeRuleJudgeParam and
 * applies the function. Unknown rule types and caught conversion errors yield false rather than an
 * exception.
 */
package com.telrevel.doc.flow.rule;

import com.alibaba.fastjson2.util.TypeUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;

public class RuleJudge {
    /**
     * ruleValue is tested against targetValue; e.g. judge("abc", "lenGt", "2") compares length 3
     * with 2 and returns true.
     */
    public static boolean judge(String ruleValue,String ruleType, String targetValue){
        Function<EdgeRuleJudgeParam, Boolean> function = ruleJudgeMap.get(ruleType);
        // An unknown or null ruleType finds no function, so the condition fails instead of
        // throwing.
        if (function == null){
            return false;
        }
        return function.apply(new EdgeRuleJudgeParam(ruleValue, targetValue));
    }

    /**
     * Filled once in an anonymous HashMap subclass's initializer and only read by judge
     * afterwards.
     */
    private final static Map<String, Function<EdgeRuleJudgeParam, Boolean>> ruleJudgeMap = new HashMap<String, Function<EdgeRuleJudgeParam, Boolean>>() {{
        // empty and notEmpty ignore the target; blank means null, empty or whitespace only.
        put("empty", param -> StringUtils.isBlank(param.getRuleValue()));
        put("notEmpty", param -> StringUtils.isNotBlank(param.getRuleValue()));
        // A null on either side makes contains false, so notContains is then true.
        put("contains", param -> StringUtils.contains(param.getRuleValue(), param.getTargetValue()));
        put("notContains", param -> !StringUtils.contains(param.getRuleValue(), param.getTargetValue()));
        // eq is null-safe: two nulls count as equal.
        put("eq", param -> StringUtils.equals(param.getRuleValue(), param.getTargetValue()));
        put("neq", param -> !StringUtils.equals(param.getRuleValue(), param.getTargetValue()));
        // Numeric rules convert both strings to double; if conversion throws, the rule answers
        // false.
        put("gt", param -> {
            try {
                return Double.compare(TypeUtils.toDoubleValue(param.getRuleValue()), TypeUtils.toDoubleValue(param.getTargetValue())) > 0;
            } catch (Exception e) {
                return false;
            }
        });
        put("gte", param -> {
            try {
                return Double.compare(TypeUtils.toDoubleValue(param.getRuleValue()), TypeUtils.toDoubleValue(param.getTargetValue())) >= 0;
            } catch (Exception e) {
                return false;
            }
        });
        // Comparison is numeric, not textual: "9" lt "10" is true because 9.0 < 10.0.
        put("lt", param -> {
            try {
                return Double.compare(TypeUtils.toDoubleValue(param.getRuleValue()), TypeUtils.toDoubleValue(param.getTargetValue())) < 0;
            } catch (Exception e) {
                return false;
            }
        });
        put("lte", param -> {
            try {
                return Double.compare(TypeUtils.toDoubleValue(param.getRuleValue()), TypeUtils.toDoubleValue(param.getTargetValue())) <= 0;
            } catch (Exception e) {
                return false;
            }
        });
        // Length rules compare the character count of the tested value, with null counting as 0,
        // against the target read as an int.
        put("lenEq", param -> {
            try {
                // The boxed ints are compared by value, e.g. "abcd" with "4" gives true.
                return Objects.equals(StringUtils.length(param.getRuleValue()), TypeUtils.toIntValue(param.getTargetValue()));
            } catch (Exception e) {
                return false;
            }
        });
        put("lenNeq", param -> {
            try {
                // A conversion failure returns false here too, so lenNeq is not always the
                // opposite of lenEq.
                return !Objects.equals(StringUtils.length(param.getRuleValue()), TypeUtils.toIntValue(param.getTargetValue()));
            } catch (Exception e) {
                return false;
            }
        });
        put("lenGt", param -> {
            try {
                return StringUtils.length(param.getRuleValue()) > TypeUtils.toIntValue(param.getTargetValue());
            } catch (Exception e) {
                return false;
            }
        });
        put("lenGte", param -> {
            try {
                return StringUtils.length(param.getRuleValue()) >= TypeUtils.toIntValue(param.getTargetValue());
            } catch (Exception e) {
                return false;
            }
        });
        put("lenLt", param -> {
            try {
                return StringUtils.length(param.getRuleValue()) < TypeUtils.toIntValue(param.getTargetValue());
            } catch (Exception e) {
                return false;
            }
        });
        put("lenLte", param -> {
            try {
                return StringUtils.length(param.getRuleValue()) <= TypeUtils.toIntValue(param.getTargetValue());
            } catch (Exception e) {
                return false;
            }
        });
    }};
}
