/*
 * Describes a flow edge between source and target node ids, with its rule list and the stored
 * match result.
 */
package com.telrevel.doc.flow.rule;

import java.util.List;

import lombok.Data;
import org.apache.commons.collections4.CollectionUtils;

@Data
public class LogicFlowEdge {

    private String sourceNodeId;
    private String targetNodeId;
    private String name;
    private String matchType;
    private List<EdgeRuleParam> ruleList;
    private LogicFlowData.Edge edge;
    /**
     * 规则匹配
     */
    private boolean rulePass;

    /**
     * An edge passes when its rules matched or when it has no rules; a null list counts as empty.
     */
    public boolean edgePass(){
        return this.rulePass || CollectionUtils.isEmpty(this.ruleList);
    }

}
