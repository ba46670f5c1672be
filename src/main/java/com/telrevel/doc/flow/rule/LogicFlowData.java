/*
 * Holds a flow graph of nodes and edges as mutable beans, with layout, per-element configuration
 * and per-element output, using fastjson2 annotations for JSON mapping. clear() trims every
 * configuration in place down to its identifying fields. toLogicFlowNode() and toLogicFlowEdge()
 * build runtime objects from a node or edge. Both conversions also change the source element: they
 * fill in missing properties and config, and they replace its output with a fresh one.
 */
package com.telrevel.doc.flow.rule;

import com.alibaba.fastjson2.annotation.JSONField;
import lombok.Data;

import java.math.BigDecimal;
import java.util.List;

@Data
public class LogicFlowData {
    /**
     * Either list may be null. clear() skips a null list instead of failing.
     */
    private List<Node> nodes;
    private List<Edge> edges;
    
    /**
     * Replaces each node config with a new one that keeps only name and type, and each edge config
     * with a new one that keeps only name. Search, rerank, prompt, API and function settings and
     * edge rules are dropped. Elements whose properties or config are null are left as they are,
     * and output objects are not touched. Returns this so the call can be chained.
     */
    public LogicFlowData clear() {
        if (nodes != null) {
            nodes.forEach(node -> {
                if (node.getProperties() != null && node.getProperties().getConfig() != null) {
                    NodePropertiesConfig nodePropertiesConfig = node.getProperties().getConfig();
                    // A new object is built instead of nulling fields one by one, so every field
                    // not copied below falls back to its default.
                    NodePropertiesConfig config = new NodePropertiesConfig();
                    config.setName(nodePropertiesConfig.getName());
                    config.setType(nodePropertiesConfig.getType());
                    node.getProperties().setConfig(config);
                }
            });
        }
        if (edges != null) {
            edges.forEach(edge -> {
                if (edge.getProperties() != null && edge.getProperties().getConfig() != null) {
                    EdgePropertiesConfig edgePropertiesConfig = edge.getProperties().getConfig();
                    EdgePropertiesConfig config = new EdgePropertiesConfig();
                    config.setName(edgePropertiesConfig.getName());
                    edge.getProperties().setConfig(config);
                }
            });
        }
        return this;
    }
    
    @Data
    public static class Node {
        private String id;
        private String type;
        private Integer x;
        private Integer y;
        private NodeProperties properties;
        
        /**
         * Marked serialize = false so this conversion is left out of JSON output. Calling it
         * changes this node: it may create properties and config, and it always resets output.
         */
        @JSONField(serialize = false)
        public LogicFlowNode toLogicFlowNode() {
            LogicFlowNode logicFlowNode = new LogicFlowNode();
            logicFlowNode.setId(id);
            logicFlowNode.setNode(this);
            // properties and config are created when missing, so the config getters below cannot
            // throw. Every copied value is then null, and the created objects stay attached to
            // this node.
            if (properties == null) {
                properties = new NodeProperties();
            }
            if (properties.getConfig() == null) {
                properties.setConfig(new NodePropertiesConfig());
            }
            // Each conversion discards any earlier output and starts from a new NodeOutput whose
            // status is 0.
            properties.setOutput(new NodeOutput());
            NodePropertiesConfig config = properties.getConfig();
            // Copies each configuration value one for one. A field added to NodePropertiesConfig
            // must also be copied here, or the runtime node will not see it.
            logicFlowNode.setName(config.getName());
            logicFlowNode.setSpaceIds(config.getSpaceIds());
            logicFlowNode.setSearchQuestion(config.getSearchQuestion());
            logicFlowNode.setSearchNum(config.getSearchNum());
            logicFlowNode.setSearchMode(config.getSearchMode());
            logicFlowNode.setSearchScore(config.getSearchScore());
            logicFlowNode.setRerankQuestion(config.getRerankQuestion());
            logicFlowNode.setHistoryChatNum(config.getHistoryChatNum());
            logicFlowNode.setRerankSource(config.getRerankSource());
            logicFlowNode.setRerankNum(config.getRerankNum());
            logicFlowNode.setRerankScore(config.getRerankScore());
            logicFlowNode.setType(config.getType());
            logicFlowNode.setPromptText(config.getPromptText());
            logicFlowNode.setOutputResult(config.getOutputResult());
            logicFlowNode.setEnableDeepThink(config.getEnableDeepThink());
            logicFlowNode.setApiUrl(config.getApiUrl());
            logicFlowNode.setApiMethod(config.getApiMethod());
            logicFlowNode.setApiDataPath(config.getApiDataPath());
            logicFlowNode.setApiParams(config.getApiParams());
            logicFlowNode.setFuncSource(config.getFuncSource());
            logicFlowNode.setFuncId(config.getFuncId());
            logicFlowNode.setFuncMain(config.getFuncMain());
            logicFlowNode.setFuncCode(config.getFuncCode());
            logicFlowNode.setFuncParams(config.getFuncParams());
            return logicFlowNode;
        }
    }
    
    @Data
    public static class NodeProperties {
        private Integer width;
        private Integer height;
        private NodePropertiesConfig config;
        private NodeOutput output;
    }
    
    @Data
    public static class NodePropertiesConfig {
        private String name;
        /**
         * Per-node settings. Only name and type survive clear(); every other field here is dropped
         * by it.
         */
        private String spaceIds;            // 根据spaceIds来进行空间选择
        private String searchQuestion;      // 做搜索的问题
        private Integer searchNum;          // 搜索多少个
        private String searchMode;          // 搜索方式
        private Integer historyChatNum;     // 加入多少历史对话
        private Float searchScore;          // 搜索分值
        private String rerankQuestion;      // 用于Rerank的问题
        private List<String> rerankSource;  // Rerank入参来源
        private Integer rerankNum;          // Rerank优化后结果数量
        private Float rerankScore;          // 相似度大于多少分才保留
        private String type;                // 节点类型
        private String promptText;          // 提示词，Prompt
        // 是否默认输出文本
        private Boolean outputResult;
        // 是否默认开启深度思考
        private Boolean enableDeepThink;
        // API请求路径
        private String apiUrl;
        // API请求方法
        private String apiMethod;
        // API数据路径，想要的数据在哪里？
        private String apiDataPath;
        // API参数
        private List<ApiQueryParam> apiParams;
        // 函数来源
        private Integer funcSource;
        // 函数id
        private BigDecimal funcId;
        // 函数主体，函数方法名
        private String funcMain;
        // 函数代码
        private String funcCode;
        /**
         * Kept beside funcCode and funcMain and copied as is into the runtime node.
         */
        private List<NodeFuncParam> funcParams;
    }
    
    @Data
    public static class NodeOutput {
        /**
         * Starts at 0, so every output freshly made by a conversion carries status 0 until
         * something sets it.
         */
        private Integer status = 0;
        /**
         * Left null by construction. Nothing shown here sets it.
         */
        private Long useTime;
        private String prompt;
        private String message;
        private Integer usageTokens;
        private String data;
        private String error;
        private String search;
    }
    
    @Data
    public static class Edge {
        private String id;
        private String type;
        private EdgeProperties properties;
        private String sourceNodeId;
        private String targetNodeId;
        private EdgePoint startPoint;
        private EdgePoint endPoint;
        private EdgeText text;
        /**
         * Bend points of the edge. They are kept only on the edge and are not copied by
         * toLogicFlowEdge().
         */
        private List<EdgePoint> pointsList;
        
        /**
         * Same contract as the node conversion: properties and config are created when missing,
         * and output is replaced. Only the name, match type and rule list are copied from config.
         */
        @JSONField(serialize = false)
        public LogicFlowEdge toLogicFlowEdge() {
            LogicFlowEdge flowEdge = new LogicFlowEdge();
            flowEdge.setEdge(this);
            // Endpoint ids are copied unchanged. This method does not check that they match any
            // node id in nodes.
            flowEdge.setSourceNodeId(sourceNodeId);
            flowEdge.setTargetNodeId(targetNodeId);
            
            if (properties == null) {
                properties = new EdgeProperties();
            }
            if (properties.getConfig() == null) {
                properties.setConfig(new EdgePropertiesConfig());
            }
            // Resets this edge's output on each conversion, so an earlier rule or value is lost.
            properties.setOutput(new EdgeOutput());
            EdgePropertiesConfig config = properties.getConfig();
            flowEdge.setName(config.getName());
            flowEdge.setMatchType(config.getMatchType());
            flowEdge.setRuleList(config.getRuleList());
            return flowEdge;
        }
    }
    
    @Data
    public static class EdgeProperties {
        private EdgeOutput output;
        private EdgePropertiesConfig config;
    }
    
    @Data
    public static class EdgePropertiesConfig {
        /**
         * name is the only field of this config that clear() keeps. matchType and ruleList are
         * removed by it.
         */
        private String name;
        private String matchType;
        private List<EdgeRuleParam> ruleList;
    }
    
    @Data
    public static class EdgeOutput {
        /**
         * Starts at 0 for the same reason as the node output status.
         */
        private Integer status = 0;
        private String rule;
        private String value;
    }
    
    @Data
    public static class EdgePoint {
        /**
         * Edge geometry uses Double, while node positions use Integer. Values are therefore not
         * interchangeable without conversion.
         */
        private Double x;
        private Double y;
    }
    
    @Data
    public static class EdgeText {
        /**
         * Position of the edge label, held apart from its text value.
         */
        private Double x;
        private Double y;
        private String value;
    }
    
}
