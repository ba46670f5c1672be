/*
 * Backs a local knowledge base and question answering on top of a vector store. Uploads are turned
 * into text by file extension and split into hashed segments. Those hashes are compared with the
 * stored ones so that only changed segments are removed or added, and each new segment is then
 * written to the vector store, with the outcome recorded on the page. Questions are answered in
 * one of two modes. The simple mode searches, optionally reranks, fills a prompt template and
 * streams a chat. The senior mode runs a node-and-edge flow in batches, where every node writes
 * `name.data` and `name.data_list` variables into one shared map. Later prompts, parameters and
 * edge rules read those variables through `${...}` placeholders. The same search path also answers
 * external retrieval requests with scored, titled records.
 */
package com.telrevel.doc.ai.chat;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.io.file.FileNameUtil;
import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpUtil;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.alibaba.fastjson2.JSONPath;
import com.telrevel.doc.data.repository.manage.entity.AiAppFunction;
import com.telrevel.doc.data.repository.manage.entity.AiPage;
import com.telrevel.doc.data.repository.manage.entity.AiPageSegment;
import com.telrevel.doc.data.repository.manage.entity.WikiPage;
import com.telrevel.doc.data.repository.manage.vo.DocPageVo;
import com.telrevel.doc.config2.AiSettingProperties;
import com.telrevel.doc.config2.SystemConfigHolder;
import com.telrevel.doc.x.constant.AppConstants;
import com.telrevel.doc.enums.ErrorMessage;
import com.telrevel.doc.x.parser.ExcelTextExtractor;
import com.telrevel.doc.x.parser.FileTextExtractor;
import com.telrevel.doc.x.parser.PdfTextExtractor;
import com.telrevel.doc.x.parser.PptTextExtractor;
import com.telrevel.doc.x.parser.WordDocParser;
import com.telrevel.doc.flow.rule.ApiQueryParam;
import com.telrevel.doc.flow.rule.EdgeRuleParam;
import com.telrevel.doc.flow.rule.LogicFlowData;
import com.telrevel.doc.flow.rule.LogicFlowEdge;
import com.telrevel.doc.flow.rule.LogicFlowNode;
import com.telrevel.doc.flow.rule.NodeFuncParam;
import com.telrevel.doc.flow.rule.RuleJudge;
import com.telrevel.doc.release.MessageUtil;
import com.telrevel.doc.ai.chat2.AiChatsStreamParam;
import com.telrevel.doc.ai.chat2.AiRerankResponse;
import com.telrevel.doc.ai.chat2.AiRerankResultScore;
import com.telrevel.doc.ai.chat2.ChatHistory;
import com.telrevel.doc.ai.chat2.LocalAiCompleteData;
import com.telrevel.doc.openapi.param.DifyRetrievalParam;
import com.telrevel.doc.ai.AiProviderRegistry;
import com.telrevel.doc.apiquery.PythonExecuteResult;
import com.telrevel.doc.chat.SplitDocumentVo;
import com.telrevel.doc.service.AiAppFunctionManager;
import com.telrevel.doc.service.AiPageSegmentService;
import com.telrevel.doc.service.AiPageService;
import com.telrevel.doc.service.WikiPageManager;
import com.telrevel.doc.service.WikiSpaceManager;
import com.telrevel.doc.ai.split.TextSplitter;
import com.telrevel.doc.ai.enums.TaskStatus;
import com.telrevel.doc.util.MarkdownConverter;
import com.telrevel.doc.util.NumberHelper;
import com.telrevel.doc.util.PythonScriptRunner;
import com.telrevel.doc.util.SearchTokenizer;
import com.telrevel.doc.vector.DocPage;
import com.telrevel.doc.vector.DocPageVectorStore;
import com.telrevel.doc.vo.DifyRetrievalVo;

import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.ibatis.parsing.GenericTokenParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

/**
 * AI 对话服务
 */
@Service
public class AiChatService2 {

    private static Logger logger = LoggerFactory.getLogger(AiChatService2.class);

    @Resource
    AiPageService aiPageService;
    @Resource
    AiPageSegmentService aiPageSegmentService;
    @Resource
    WikiSpaceManager wikiSpaceService;
    @Resource
    WikiPageManager wikiPageService;
    /**
     * Vector store that uploadFile writes segments into and that every search path in this class
     * queries.
     */
    @Resource
    DocPageVectorStore milvusClient;
    @Resource
    AiAppFunctionManager aiAppFunctionService;

    /** 允许上传的文件后缀（统一小写保存，比较时忽略大小写） */
    public static final Set<String> allowedExtNameSet = new HashSet<>(Arrays.asList(
            "md", "txt", "html", "csv", "pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx"));

    /**
     * 当前Ai配置类型是否为本地
     *
     * @return true—是、false—否
     */
    public boolean isActive() {
        // Compares the configured AI product code with the local type code; Objects.equals makes a
        // null setting count as not active rather than throw.
        return Objects.equals(SystemConfigHolder.getWikiSetting().getAiProduct(), SearchServiceType.LOCAL.getCode());
    }

    public boolean isNotActive() {
        return !isActive();
    }

    /**
     * 本地知识库的唯一标识就是空间 id 的字符串形式
     *
     * @param spaceId 空间id
     * @return 返回 aiKbId 也即知识库ID, 用于标识知识库
     */
    public String createSpace(Long spaceId) {
        // The knowledge base id is just the space id as text, and uploadFile turns it back into a
        // number with Long.valueOf. Ids made here therefore round-trip, while a non-numeric id
        // would fail with NumberFormatException at upload.
        return String.valueOf(spaceId);
    }

    /**
     * 删除知识库下的文档
     *
     * @param aiKbId 知识库ID
     */
    public void deleteSpace(String aiKbId) {
        aiPageService.deletePageByKey(aiKbId);
    }

    /**
     * 上传文档
     *
     * @param aiKbId   知识库id
     * @param fileName 文件名
     * @param pageId   文档ID
     * @param fileBytes  文件数据流
     * @return 文件ID (和pageId相同)
     */
    public String uploadFile(String aiKbId, String fileName, Long pageId, byte[] fileBytes) {
        // Lower-casing lets "Report.PDF" match "pdf", and defaultString turns a null extension
        // into an empty one. Anything outside the allowed set makes the method return null, which
        // is the caller's only sign that the file was rejected.
        String ext = StringUtils.defaultString(FileNameUtil.extName(fileName)).toLowerCase();
        if (!allowedExtNameSet.contains(ext)) {
            return null;
        }
        String text = null;
        // md, txt and csv are read as plain text; html and doc/docx go through HTML and are then
        // converted to Markdown. Every allowed extension has a branch, so text is only null if an
        // extractor itself returns null.
        if (StringUtils.equalsAnyIgnoreCase(ext, "md", "txt", "csv")) {
            text = FileTextExtractor.getText(fileBytes);
        } else if (StringUtils.equalsAnyIgnoreCase(ext, "pdf")) {
            text = PdfTextExtractor.getPdfText(fileBytes);
        } else if (StringUtils.equalsAnyIgnoreCase(ext, "html")) {
            text = FileTextExtractor.getText(fileBytes);
            text = MarkdownConverter.htmlToMarkdown(text);
        } else if (StringUtils.equalsAnyIgnoreCase(ext, "doc", "docx")) {
            text = WordDocParser.getDocHtml(fileBytes);
            text = MarkdownConverter.htmlToMarkdown(text);
        } else if (StringUtils.equalsAnyIgnoreCase(ext, "xls", "xlsx")) {
            text = ExcelTextExtractor.getExcelText(fileBytes);
        } else if (StringUtils.equalsAnyIgnoreCase(ext, "ppt", "pptx")) {
            text = PptTextExtractor.getPptText(fileBytes);
        }
        // 文档内容分段
        List<SplitDocumentVo> documentSplitList = TextSplitter.splitText(text, SystemConfigHolder.getAiSetting().getSegmentCharacter());
        // 文档保存到文档表
        AiPage page = new AiPage();
        // The page is keyed by space and page id, so uploading the same page again goes through
        // savePage with the same keys; the saved entity's own id is what the status updates at the
        // end use.
        page.setSpaceId(Long.valueOf(aiKbId));
        page.setPageId(pageId);
        page.setPageName(fileName);
        page.setPageContent(text);
        // StringUtils.length is null-safe, so a null text records 0 characters.
        page.setCharNum(StringUtils.length(text));
        page.setSegmentNum(CollectionUtils.size(documentSplitList));
        AiPage dbAiPage = aiPageService.savePage(page);

        // 获取文档已有的分段信息
        List<AiPageSegment> oldSegmentList = aiPageSegmentService.listSegmentsByPage(page.getSpaceId(), page.getPageId());
        // Segments are diffed by content hash, stored as strings, so the split hashes are
        // converted with String.valueOf before comparing. Example: stored hashes {A, B} and new
        // hashes {B, C} delete A's row, keep B (collected in alreadySegmentIdList) and add C.
        Set<String> oldSegmentHashList = oldSegmentList.stream().map(AiPageSegment::getSegmentHash).collect(Collectors.toSet());
        Set<String> newSegmentHashList = documentSplitList.stream().map(s -> String.valueOf(s.getHash())).collect(Collectors.toSet());
        // 要删除的分段
        List<Long> delSegmentIdList = oldSegmentList.stream().filter(s -> !newSegmentHashList.contains(s.getSegmentHash())).map(AiPageSegment::getId).collect(Collectors.toList());
        // Ids of segments whose hash is unchanged; these rows stay in the table and are handed to
        // the vector-store delete call below together with the page id.
        List<Long> alreadySegmentIdList = oldSegmentList.stream().filter(s -> newSegmentHashList.contains(s.getSegmentHash())).map(AiPageSegment::getId).collect(Collectors.toList());
        // 要新增的分段
        List<SplitDocumentVo> addSegmentList = documentSplitList.stream().filter(s -> !oldSegmentHashList.contains(String.valueOf(s.getHash()))).collect(Collectors.toList());

        // Skips the remove call when nothing changed, so an empty id list is never sent to
        // removeByIds.
        if (CollectionUtils.isNotEmpty(delSegmentIdList)) {
            aiPageSegmentService.removeByIds(delSegmentIdList);
        }

        // Builds new rows only; each row carries the raw content for answers and a tokenized copy
        // for keyword search.
        List<AiPageSegment> newSegmentList = addSegmentList.stream().map(s -> {
                    AiPageSegment segment = new AiPageSegment();
                    segment.setSpaceId(page.getSpaceId());
                    segment.setPageId(page.getPageId());
                    segment.setSegmentHash(String.valueOf(s.getHash()));
                    segment.setSegmentContent(s.getContent());
                    // 分词处理对需要搜索的字段进行处理 同义词处理方法
                    segment.setSearchContent(SearchTokenizer.segmentForSearchTokens(null, s.getContent()));
                    segment.setUpdateTime(new Date());
                    segment.setCreateTime(new Date());
                    return segment;
                })
                .collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(newSegmentList)) {
            // The vector records below read newSegment.getId(), which is never set here, so they
            // rely on this batch save to fill in the generated ids first.
            aiPageSegmentService.saveBatch(newSegmentList);
        }

        // 将文档分片插入向量数据库
        try {
            // 先删除
            milvusClient.deleteDocSegments(aiKbId, pageId, alreadySegmentIdList);
            // 再插入
            if (CollectionUtils.isNotEmpty(newSegmentList)) {
                // Inserts one vector record per new segment, keyed by space, page and segment id,
                // with an empty JSON object "{}" as extra info.
                for (AiPageSegment newSegment : newSegmentList) {
                    DocPage docPage = new DocPage();
                    docPage.setKbId(page.getSpaceId());
                    docPage.setDocId(pageId);
                    docPage.setSegmentId(newSegment.getId());
                    docPage.setContent(newSegment.getSegmentContent());
                    JSONObject extraInfo = new JSONObject();
                    docPage.setExtraInfo(extraInfo.toJSONString());
                    milvusClient.insert2(docPage);
                }
            }
            // SUCCESS is recorded only after every insert returned; any exception marks the page
            // ERROR instead, and the method still returns normally.
            aiPageService.applyPageRule(dbAiPage.getId(), TaskStatus.SUCCESS);
        } catch (Exception e) {
            logger.error("文档向量存储失败", e);
            aiPageService.applyPageRule(dbAiPage.getId(), TaskStatus.ERROR);
        }
        // Returns the page id whether or not vector storage succeeded; the outcome is visible only
        // through the page status.
        return String.valueOf(pageId);
    }

    /**
     * 删除文档
     *
     * @param aiKbId   知识库ID
     * @param fileIds   待删除的文件id
     */
    @Async
    public void deleteFile(String aiKbId, List<String> fileIds) {
        // Marked @Async, so when called through the Spring proxy the caller returns before
        // updatePageTags runs, and any failure is not reported back to it.
        aiPageService.updatePageTags(aiKbId, fileIds);
    }

    /**
     * 通过提示词流式问答
     *
     * @param aiKbIds  问答范围的知识库id文件夹名称
     * @param param   提示词
     * @param messageConsumer   问答结果推送（不包括AI执行思考的信息）
     * @param completeConsumer    问答完成推送（返回本次问答完整的信息，包括AI执行思考的信息）
     */
    public void chatStream(List<String> aiKbIds, AiChatsStreamParam param, Consumer<String> messageConsumer, Consumer<LocalAiCompleteData> completeConsumer) {
        // Senior mode ignores aiKbIds entirely; the flow's own search nodes pick their spaces.
        if (param.isAiSeniorMode()) {
            chatStreamSenior(param, messageConsumer, completeConsumer);
        } else {
            chatStreamSimple(aiKbIds, param, messageConsumer, completeConsumer);
        }
    }

    /**
     * Runs the flow in batches. The first batch is the nodes with no incoming edge. Streaming
     * nodes run one by one, the rest run concurrently, and then the edges leaving the batch are
     * evaluated to find the next batch. Any failed node ends the whole run with an error message.
     * Both endings report the total token count and the flow serialized after clear().
     */
    public void chatStreamSenior(AiChatsStreamParam param, Consumer<String> messageConsumer, Consumer<LocalAiCompleteData> completeConsumer) {
        if (StringUtils.isBlank(param.getFlowContent())) {
            // Without a flow definition, the configured no-reference answer (or the default
            // message) is sent and the run completes at once.
            messageConsumer.accept(StringUtils.defaultIfBlank(param.getNoRefAnswer(), MessageUtil.getMessage(ErrorMessage.NO_RELATED_INFORMATION)));
            completeConsumer.accept(LocalAiCompleteData.complete());
            return;
        }
        // Copies the URL parameters, so the variables that nodes write do not reach the caller's
        // map; "question" overrides any URL parameter of the same name.
        Map<String, String> nodeParamMap = new HashMap<>(param.getUrlParamsMap());
        nodeParamMap.put("question", param.getQuestion());
        LogicFlowData logicFlowData = JSON.parseObject(param.getFlowContent(), LogicFlowData.class);
        List<LogicFlowNode> nodes = logicFlowData.getNodes().stream().map(LogicFlowData.Node::toLogicFlowNode).collect(Collectors.toList());
        List<LogicFlowEdge> edges = logicFlowData.getEdges().stream().map(LogicFlowData.Edge::toLogicFlowEdge).collect(Collectors.toList());

        // Collectors.toMap throws IllegalStateException when two nodes share an id.
        Map<String, LogicFlowNode> nodeMap = nodes.stream().collect(Collectors.toMap(LogicFlowNode::getId, node2 -> node2));
        Set<String> targetNodeIds = edges.stream().map(LogicFlowEdge::getTargetNodeId).collect(Collectors.toSet());
        // Start nodes are those that no edge targets. If every node has an incoming edge, for
        // example a pure cycle, the list is empty, no node runs, and only the completion is sent.
        List<LogicFlowNode> executeNodes = nodes.stream().filter(node3 -> !targetNodeIds.contains(node3.getId())).collect(Collectors.toList());
        // Atomic because the concurrent nodes add their token counts to it from other threads.
        AtomicInteger usageTokens = new AtomicInteger(0);
        // 处理工作流
        while (CollectionUtils.isNotEmpty(executeNodes)) {
            try {
                // 先处理AI直接输出的节点(同时响应单聊)
                for (LogicFlowNode executeNode : executeNodes) {
                    // Streaming nodes run one at a time on the calling thread before the others,
                    // so their text reaches the consumer in node order and is never interleaved.
                    if (executeNode.isAiOutputResult()) {
                        executeNodeTask(executeNode, nodeParamMap, param.getHistoryMsg(), usageTokens, messageConsumer);
                    }
                }
                // 并发处理其余不直接输出的节点
                List<CompletableFuture<Void>> futureList = new ArrayList<>(executeNodes.size());
                for (LogicFlowNode executeNode : executeNodes) {
                    if (executeNode.isAiOutputResult()) {
                        continue;
                    }
                    // Each non-streaming node runs on the common ForkJoinPool; all of them write
                    // into the same nodeParamMap.
                    futureList.add(CompletableFuture.runAsync(() ->
                            executeNodeTask(executeNode, nodeParamMap, param.getHistoryMsg(), usageTokens, messageConsumer)));
                }
                // Waits at most 60 seconds. A TimeoutException is caught below, and a node still
                // unfinished has no success status, so the check that follows then treats the run
                // as failed.
                if (!futureList.isEmpty()) {
                    // 等待并发任务执行完成
                    CompletableFuture.allOf(futureList.toArray(new CompletableFuture[0])).get(60, TimeUnit.SECONDS);
                }
            } catch (Exception e) {
                logger.error("AI问答流程执行失败", e);
            }
            // One failed node in the batch ends the whole flow: the generic error text is sent,
            // and completion carries the tokens used so far and no documents.
            if (executeNodes.stream().anyMatch(e -> !e.isExecuteSuccess())) {
                // 问答出错
                messageConsumer.accept(MessageUtil.getMessage(ErrorMessage.AI_QA_ERROR));
                LocalAiCompleteData completeData = LocalAiCompleteData.complete(null, usageTokens.get(), Collections.emptyList());
                completeData.setLogicFlow(JSON.toJSONString(logicFlowData.clear()));
                completeConsumer.accept(completeData);
                return;
            }
            // 查找下一批满足规则的执行节点(只需要处理满足规则的节点, 不满足规则的丢弃不处理)
            List<LogicFlowNode> nextExecuteNodes = new LinkedList<>();
            for (LogicFlowNode logicFlowNode : executeNodes) {
                for (LogicFlowEdge logicFlowEdge : edges) {
                    if (!StringUtils.equals(logicFlowEdge.getSourceNodeId(), logicFlowNode.getId())) {
                        continue;
                    }
                    // 规则判定
                    boolean rulePass = checkEdgeCondition(logicFlowEdge, nodeParamMap);
                    logicFlowEdge.setRulePass(rulePass);
                    if (!rulePass) {
                        continue;
                    }
                    LogicFlowNode nextNode = nodeMap.get(logicFlowEdge.getTargetNodeId());
                    if (nextNode == null) {
                        continue;
                    }
                    if (nextNode.isExecuteSuccess()) {
                        // 已经处理过了
                        continue;
                    }
                    // A target reached from two nodes in the same batch is queued only once.
                    if (nextExecuteNodes.stream().anyMatch(e -> StringUtils.equals(e.getId(), nextNode.getId()))) {
                        // 已经在待处理列表里了
                        continue;
                    }
                    // Join rule: a node is queued only when every edge into it comes from a node
                    // that has succeeded and whose edge passed. Example: C has edges from A and B,
                    // and B runs one batch after A. In A's batch C waits because B has not run; in
                    // B's batch C is queued.
                    boolean flag = true;
                    // 判断是否满足执行条件
                    for (LogicFlowEdge logicFlowEdge2 : edges) {
                        if (StringUtils.equals(logicFlowEdge2.getTargetNodeId(), nextNode.getId())) {
                            LogicFlowNode sourceNode = nodeMap.get(logicFlowEdge2.getSourceNodeId());
                            if (sourceNode == null || !sourceNode.isExecuteSuccess() || !logicFlowEdge2.edgePass()) {
                                // 存在前置条件未处理完或者未满足，跳过当前节点
                                flag = false;
                                break;
                            }
                        }
                    }
                    if (flag) {
                        nextExecuteNodes.add(nextNode);
                    }
                }
            }
            // The loop ends when no node qualifies, either because the flow is exhausted or
            // because every remaining branch failed its rules.
            executeNodes = nextExecuteNodes;
        }
        // Normal ending; the answer text has already been streamed by the output nodes, so only
        // the token total and the flow state are sent.
        LocalAiCompleteData completeData = LocalAiCompleteData.complete(null, usageTokens.get(), Collections.emptyList());
        completeData.setLogicFlow(JSON.toJSONString(logicFlowData.clear()));
        completeConsumer.accept(completeData);
    }

    /**
     * Dispatches by node type and records the outcome: output status 1 and execute status 1 on
     * success, or output status 2 with the error message and execute status 0 on any exception. An
     * unknown type does nothing but is still marked successful. Elapsed time is recorded in both
     * cases.
     */
    private void executeNodeTask(LogicFlowNode executeNode, Map<String, String> nodeParamMap,
                                 Map<String, List<ChatHistory>> historyMsg, AtomicInteger usageTokens,
                                 Consumer<String> messageConsumer) {
        long startTime = System.currentTimeMillis();
        LogicFlowData.NodeOutput nodeOutput = executeNode.getNode().getProperties().getOutput();
        try {
            if (Objects.equals(executeNode.getType(), "search")) {
                executeNodeSearch(executeNode, nodeParamMap);
            } else if (Objects.equals(executeNode.getType(), "ai")) {
                executeNodeAi(executeNode, nodeParamMap, historyMsg, usageTokens, messageConsumer);
            } else if (Objects.equals(executeNode.getType(), "rerank")) {
                executeNodeRerank(executeNode, nodeParamMap, usageTokens);
            } else if (Objects.equals(executeNode.getType(), "api")) {
                executeNodeApi(executeNode, nodeParamMap);
            } else if (Objects.equals(executeNode.getType(), "func")) {
                executeNodeFunc(executeNode, nodeParamMap, messageConsumer);
            }
            nodeOutput.setStatus(1);
            executeNode.setExecuteStatus(1);
        } catch (Exception e) {
            logger.error("AI问答流程节点执行失败", e);
            nodeOutput.setStatus(2);
            nodeOutput.setError(e.getMessage());
            executeNode.setExecuteStatus(0);
        }
        nodeOutput.setUseTime(System.currentTimeMillis() - startTime);
    }

    private void executeNodeSearch(LogicFlowNode executeNode, Map<String, String> nodeParamMap) {
        // Variable prefix is the node name, or the id when the name is blank; two nodes with the
        // same name overwrite each other's variables.
        String nodeName = StringUtils.defaultIfBlank(executeNode.getName(), executeNode.getId());
        LogicFlowData.NodeOutput nodeOutput = executeNode.getNode().getProperties().getOutput();
        // 1. 知识库搜索
        String search = parserPromptText(nodeParamMap, executeNode.getSearchQuestion());
        nodeOutput.setSearch(search);
        // Clamps the hit count to 1–100 (default 5) and the score to 0–1 (default 0.5); for
        // example, 0 becomes 1 and 500 becomes 100.
        int searchNum = Math.min(100, Math.max(1, Optional.ofNullable(executeNode.getSearchNum()).orElse(5)));
        float searchScore = Math.max(0f, Math.min(1f, Optional.ofNullable(executeNode.getSearchScore()).orElse(0.5f)));
        List<String> spaceNames = wikiSpaceService.listSpaceNames(executeNode.getSpaceIds());
        // With no hits no variables are set, so later placeholders for this node resolve to empty
        // strings.
        List<DocPageVo> list = milvusClient.search2(spaceNames, search, executeNode.getSearchMode(), searchNum, searchScore);
        if (CollectionUtils.isNotEmpty(list)) {
            List<String> contentList = list.stream().map(DocPageVo::getContent).collect(Collectors.toList());
            String data = list.stream().map(DocPageVo::getContent).collect(Collectors.joining("\n"));
            String contentListStr = JSON.toJSONString(contentList);
            // 存储变量
            nodeParamMap.put(nodeName + ".data_list", contentListStr);
            nodeParamMap.put(nodeName + ".data", data);
            nodeOutput.setData(contentListStr);
        }
    }

    private void executeNodeAi(LogicFlowNode executeNode, Map<String, String> nodeParamMap, Map<String, List<ChatHistory>> historyMsg,
                               AtomicInteger usageTokens, Consumer<String> messageConsumer) {
        String nodeName = StringUtils.defaultIfBlank(executeNode.getName(), executeNode.getId());
        LogicFlowData.NodeOutput nodeOutput = executeNode.getNode().getProperties().getOutput();
        // 2. AI回答
        List<ChatHistory> chatHistory = Collections.emptyList();
        if (executeNode.getHistoryChatNum() != null && executeNode.getHistoryChatNum() > 0) {
            // History is looked up by node id and cut to the first historyChatNum entries; a null
            // or non-positive count sends no history.
            chatHistory = CollectionUtil.sub(historyMsg.get(executeNode.getId()), 0, executeNode.getHistoryChatNum());
        }
        boolean aiOutputResult = executeNode.isAiOutputResult();
        boolean enableDeepThink = Objects.equals(executeNode.getEnableDeepThink(), true);
        // 提示词变量解析
        String promptText = parserPromptText(nodeParamMap, executeNode.getPromptText(), 5000);
        // Bridges the callback-based stream to this thread. The latch is released on failure or
        // completion; a plain response chunk never releases it.
        CountDownLatch latch = new CountDownLatch(1);
        StringBuilder answer = new StringBuilder();
        AiProviderRegistry.getChatProvider().chatStream(promptText, enableDeepThink, chatHistory, msg -> {
            if (msg.isResponse()) {
                // 回答内容推送
                answer.append(msg.getMessage());
                // The answer is always collected for the node's variable, but it is only streamed
                // to the user when the node is an output node.
                if (aiOutputResult) {
                    messageConsumer.accept(msg.getMessage());
                }
            } else if (msg.isFailed()) {
                // 问答异常
                if (aiOutputResult) {
                    messageConsumer.accept(msg.getErrMsg());
                }
                latch.countDown();
            } else if (msg.isComplete()) {
                // 问答完成
                if (msg.getUsageTokens() != null) {
                    nodeOutput.setUsageTokens(msg.getUsageTokens());
                    usageTokens.addAndGet(msg.getUsageTokens());
                }
                latch.countDown();
            }
        });
        try {
            // The await result is ignored, so after the session timeout the method goes on with
            // whatever partial answer was collected. An interrupt is only logged, and the node is
            // still marked successful.
            latch.await(AppConstants.sessionTimeoutMillis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            logger.error("等待超时：{}", e.getMessage());
        }
        // Sends a newline to the consumer whether or not this node streams its output.
        messageConsumer.accept("\n");
        // 存储变量
        nodeParamMap.put(nodeName + ".data", answer.toString());
        nodeOutput.setData(answer.toString());
        nodeOutput.setPrompt(promptText);
    }

    private void executeNodeRerank(LogicFlowNode executeNode, Map<String, String> nodeParamMap, AtomicInteger usageTokens) {
        String nodeName = StringUtils.defaultIfBlank(executeNode.getName(), executeNode.getId());
        LogicFlowData.NodeOutput nodeOutput = executeNode.getNode().getProperties().getOutput();
        // 3. AI重排
        if (CollectionUtils.isEmpty(executeNode.getRerankSource())) {
            return;
        }
        List<String> contentList = new LinkedList<>();
        // Each source is a placeholder string that must resolve to a JSON array of strings, such
        // as "${search1.data_list}"; a value that does not parse throws and fails the node.
        for (String source : executeNode.getRerankSource()) {
            String parsedSource = parserPromptText(nodeParamMap, source);
            // 解析json数组到contentList
            contentList.addAll(JSON.parseArray(parsedSource, String.class));
        }
        // 处理问题搜索语句
        String rerankQuestion = parserPromptText(nodeParamMap, executeNode.getRerankQuestion());
        nodeOutput.setSearch(rerankQuestion);
        // Clamps the score to 0–1 (default 0.3) and the count to 1–100 (default 3).
        float rerankScore = Math.max(0f, Math.min(1f, Optional.ofNullable(executeNode.getRerankScore()).orElse(0.3f)));
        int rerankNum = Math.min(100, Math.max(1, Optional.ofNullable(executeNode.getRerankNum()).orElse(3)));
        AiRerankResponse rerank = AiProviderRegistry.getRerankProvider().rerank(rerankQuestion, contentList, rerankScore, rerankNum);
        if (CollectionUtils.isNotEmpty(rerank.getResultList())) {
            for (AiRerankResultScore item : rerank.getResultList()) {
                // The provider returns indexes into the combined contentList; these lines map each
                // index back to its text, keeping the provider's order.
                item.setContent(contentList.get(item.getIndex()));
            }
            List<String> resultContentList = rerank.getResultList().stream().map(AiRerankResultScore::getContent).collect(Collectors.toList());
            // 存储变量
            nodeParamMap.put(nodeName + ".data_list", JSON.toJSONString(resultContentList));
            nodeParamMap.put(nodeName + ".data", String.join("\n", resultContentList));
            nodeOutput.setData(JSON.toJSONString(rerank.getResultList()));
        }
        // Tokens are counted even when the rerank kept nothing.
        if (rerank.getTotalTokens() != null) {
            nodeOutput.setUsageTokens(rerank.getTotalTokens());
            usageTokens.addAndGet(rerank.getTotalTokens());
        }
    }

    /**
     * Runs a Python function and exposes its data as `name.data`. A non-negative result code is
     * success, and output nodes then also stream the data followed by a newline. Any other code,
     * including null, throws with the runner's message and fails the node.
     */
    private void executeNodeFunc(LogicFlowNode executeNode, Map<String, String> nodeParamMap, Consumer<String> messageConsumer) {
        String nodeName = StringUtils.defaultIfBlank(executeNode.getName(), executeNode.getId());
        LogicFlowData.NodeOutput nodeOutput = executeNode.getNode().getProperties().getOutput();
        // 5. 执行函数
        String funcMain = executeNode.getFuncMain();
        String funcCode = executeNode.getFuncCode();
        List<NodeFuncParam> funcParams = executeNode.getFuncParams();
        // Source 1 loads main and code from the stored function and replaces the node's inline
        // values; the parameters still come from the node.
        if (Objects.equals(executeNode.getFuncSource(), 1)) {
            // 从数据库查询出函数
            if (executeNode.getFuncId() == null) {
                throw new RuntimeException("function not found");
            }
            AiAppFunction function = aiAppFunctionService.getById(executeNode.getFuncId());
            if (function == null) {
                throw new RuntimeException("function not found");
            }
            funcMain = function.getFuncMain();
            funcCode = function.getFuncCode();
        }
        if (CollectionUtils.isNotEmpty(funcParams)) {
            // Resolves placeholders in place, so the node's own parameter objects keep the
            // resolved values afterwards.
            for (NodeFuncParam param : funcParams) {
                param.setValue(parserPromptText(nodeParamMap, param.getValue()));
            }
        }
        PythonExecuteResult result = PythonScriptRunner.executePythonCode(funcCode, funcMain, funcParams);
        nodeOutput.setMessage(result.getOutput());
        if (result.getCode() != null && result.getCode() >= 0) {
            nodeOutput.setData(result.getData());
            nodeParamMap.put(nodeName + ".data", result.getData());
            if (executeNode.isAiOutputResult()) {
                // 问答结果推送
                messageConsumer.accept(result.getData() + "\n");
            }
        } else {
            throw new RuntimeException(result.getMsg());
        }
    }

    private void executeNodeApi(LogicFlowNode executeNode, Map<String, String> nodeParamMap) {
        String nodeName = StringUtils.defaultIfBlank(executeNode.getName(), executeNode.getId());
        LogicFlowData.NodeOutput nodeOutput = executeNode.getNode().getProperties().getOutput();
        // 4. 执行接口
        if (StringUtils.isAnyBlank(executeNode.getApiMethod(), executeNode.getApiUrl())) {
            return;
        }
        HttpRequest request;
        // Only the exact lowercase "get" creates a GET; any other value, including "GET", builds a
        // POST.
        if (Objects.equals(executeNode.getApiMethod(), "get")) {
            request = HttpUtil.createGet(executeNode.getApiUrl());
        } else {
            request = HttpUtil.createPost(executeNode.getApiUrl());
        }
        List<HttpCookie> cookieList = new LinkedList<>();
        if (CollectionUtils.isNotEmpty(executeNode.getApiParams())) {
            for (ApiQueryParam param : executeNode.getApiParams()) {
                String paramValue = parserPromptText(nodeParamMap, param.getValue());
                // header, url, body, form, cookie
                if (Objects.equals(param.getPosition(), "url") || Objects.equals(param.getPosition(), "form")) {
                    request.form(param.getParamName(), paramValue);
                } else if (Objects.equals(param.getPosition(), "header")) {
                    request.header(param.getParamName(), paramValue);
                } else if (Objects.equals(param.getPosition(), "cookie")) {
                    cookieList.add(new HttpCookie(param.getParamName(), paramValue));
                } else if (Objects.equals(param.getPosition(), "body")) {
                    request.body(paramValue);
                } else {
                    request.form(param.getParamName(), paramValue);
                }
            }
        }
        // Cookies gathered from the parameters are attached in one call, then the response body is
        // read as a string.
        String data = request.cookie(cookieList)
                .executeAsync().body();
        // An optional JSONPath picks part of the response, and its result is stored with
        // toString().
        if (StringUtils.isNotBlank(executeNode.getApiDataPath())) {
            data = JSONPath.eval(data, executeNode.getApiDataPath()).toString();
        }
        // A blank response leaves no variable, so later placeholders for this node resolve to
        // empty strings.
        if (StringUtils.isNotBlank(data)) {
            nodeParamMap.put(nodeName + ".data", data);
            nodeOutput.setData(data);
        }
    }

    /**
     * Judges an edge and records the result on it: 1 means no rules, 2 means passed, 3 means
     * failed, and a failed all-match also records the failing rule and value. A single-rule list
     * is judged as all-match.
     */
    private boolean checkEdgeCondition(LogicFlowEdge logicFlowEdge, Map<String, String> nodeParamMap) {
        LogicFlowData.EdgeOutput nodeOutput = logicFlowEdge.getEdge().getProperties().getOutput();
        if (CollectionUtils.isEmpty(logicFlowEdge.getRuleList())) {
            // 1—无规则直接通过、2—规则通过、3—规则不通过
            nodeOutput.setStatus(1);
            return true;
        }
        // single、all
        boolean matchAll = Objects.equals(logicFlowEdge.getMatchType(), "all") || logicFlowEdge.getRuleList().size() <= 1;
        for (EdgeRuleParam edgeRule : logicFlowEdge.getRuleList()) {
            // Rules with a blank parameter or operator are ignored. If every rule is ignored,
            // all-match passes while any-match fails, as the final return shows.
            if (StringUtils.isAnyBlank(edgeRule.getParam(), edgeRule.getRule())) {
                continue;
            }
            // The parameter is resolved from the flow variables first, so a rule on "${ai1.data}"
            // compares that node's answer with the rule's value.
            boolean thisRule = RuleJudge.judge(parserPromptText(nodeParamMap, edgeRule.getParam()), edgeRule.getRule(), edgeRule.getValue());
            if (matchAll) {
                if (!thisRule) {
                    nodeOutput.setStatus(3);
                    nodeOutput.setRule(edgeRule.getRule());
                    nodeOutput.setValue(edgeRule.getValue());
                    return false;
                }
            } else {
                // Any-match returns on the first rule that passes. Example: rules [x>1 false, y==2
                // true] pass on the second rule with status 2.
                if (thisRule) {
                    nodeOutput.setStatus(2);
                    return true;
                }
            }
        }
        nodeOutput.setStatus(matchAll ? 2 : 3);
        return matchAll;
    }

    public DifyRetrievalVo difyRetrievalSearch(DifyRetrievalParam param, String accessToken) {
        // Missing knowledge id or query returns a successful empty result rather than an error.
        if (StringUtils.isBlank(param.getKnowledge_id()) || StringUtils.isBlank(param.getQuery())) {
            return DifyRetrievalVo.success();
        }
        // The access token is handed over when building the space path; a blank path means nothing
        // is searched and an empty success is returned.
        String wikiSpacePath = wikiSpaceService.buildSpacePath(param.getKnowledge_id(), accessToken);
        if (StringUtils.isBlank(wikiSpacePath)) {
            return DifyRetrievalVo.success();
        }
        AiChatsStreamParam searchParam = new AiChatsStreamParam();
        AiSettingProperties setting = SystemConfigHolder.getAiSetting();
        // 是否启用重排
        searchParam.setEnableRerank(setting.isEnableRerank());
        // 搜索结果范围, 最大搜索分片数量
        searchParam.setSearchNum(setting.getSearchNum());
        // 向量搜索类型
        searchParam.setSearchMode(setting.getSearchMode());
        // 向量搜索的阈值 0-1 可理解为相似度
        searchParam.setSearchScore(setting.getSearchScore());
        searchParam.setQuestion(param.getQuery());
        if (param.getRetrieval_setting() != null) {
            searchParam.setSearchNum(param.getRetrieval_setting().getTop_k());
            searchParam.setSearchScore(param.getRetrieval_setting().getScore_threshold());
        }
        List<DocPageVo> searchDocuments = this.searchDocumentList(Collections.singletonList(wikiSpacePath), searchParam);
        if (CollectionUtils.isEmpty(searchDocuments)) {
            return DifyRetrievalVo.success();
        }
        // Page ids are de-duplicated, so a page with several matching segments is fetched once for
        // its title.
        List<String> searchPageIds = searchDocuments.stream().map(d -> String.valueOf(d.getDocId())).distinct().collect(Collectors.toList());
        Map<Long, String> pageTitleMap = wikiPageService.listPagesByKeys(searchPageIds).stream()
                .collect(Collectors.toMap(WikiPage::getId, WikiPage::getName));
        List<DifyRetrievalVo.Record> results = new LinkedList<>();
        for (DocPageVo documentVo : searchDocuments) {
            DifyRetrievalVo.Record record = new DifyRetrievalVo.Record();
            // A hit whose page is not returned by listPagesByKeys gets a null title; each record
            // keeps the hit's own segment text and score.
            record.setTitle(pageTitleMap.get(documentVo.getDocId()));
            record.setContent(documentVo.getContent());
            record.setScore(documentVo.getScore());
            DifyRetrievalVo.Metadata metadata = new DifyRetrievalVo.Metadata();
            // Path and description are always sent as empty strings.
            metadata.setPath("");
            metadata.setDescription("");
            record.setMetadata(metadata);
            results.add(record);
        }
        return DifyRetrievalVo.success(results);
    }

    /**
     * 在知识库中搜索内容，启用重排时再用重排模型排序
     *
     */
    public List<DocPageVo> searchDocumentList(List<String> aiKbIds, AiChatsStreamParam param) {
        List<DocPageVo> results = new LinkedList<>();
        // Mode defaults to "mix". NumberHelper is given bounds 1–20 with default 3 for the count,
        // and 0–1 with default 0.3 for the score.
        String searchMode = StringUtils.defaultIfBlank(param.getSearchMode(), "mix");
        int startSearchNum = NumberHelper.minMaxDefault(param.getSearchNum(), 1, 20, 3);
        // 向量相似度阈值
        float totalSearchScore = NumberHelper.minMaxDefault(param.getSearchScore(), 0f, 1f, 0.3f);
        // With rerank, a wider candidate set is searched at a lower threshold, and the reranker
        // then applies the real threshold and count. With count 3 and score 0.3, 13 candidates are
        // searched at about 0.1, and at most 3 scoring 0.3 or more are kept.
        if (param.isEnableRerank()) {
            // 搜索结果只用于AI重排
            List<DocPageVo> list = milvusClient.search2(aiKbIds, param.getQuestion(), searchMode, startSearchNum + 10, totalSearchScore - 0.2f);
            if (CollectionUtils.isNotEmpty(list)) {
                List<String> contentList = list.stream().map(DocPageVo::getContent).collect(Collectors.toList());
                // 使用重排模型 对搜索到的内容进行重排
                AiRerankResponse rerank = AiProviderRegistry.getRerankProvider().rerank(param.getQuestion(), contentList, totalSearchScore, startSearchNum);
                // If the reranker keeps nothing, the result is empty; there is no fallback to the
                // raw search hits.
                if (CollectionUtils.isNotEmpty(rerank.getResultList())) {
                    // 按重排结果取出对应文档
                    results.addAll(rerank.getResultList().stream().map(item -> list.get(item.getIndex())).collect(Collectors.toList()));
                }
            }
        } else {
            // 搜索结果不经过AI重排
            results.addAll(milvusClient.search2(aiKbIds, param.getQuestion(), searchMode, startSearchNum, totalSearchScore));
        }
        // Results keep the reranker's order, or the vector store's order when rerank is off.
        return results;
    }

    /**
     * 通过提示词流式问答
     *
     */
    public void chatStreamSimple(List<String> aiKbIds, AiChatsStreamParam param, Consumer<String> messageConsumer, Consumer<LocalAiCompleteData> completeConsumer) {
        boolean enableDeepThink = param.isEnableDeepThink();
        // Only the history stored under "prompt" is used in this mode.
        List<ChatHistory> chatHistory = param.getHistoryMsg().get("prompt");

        // 相关文档
        List<DocPageVo> documentList = new LinkedList<>();
        // Without knowledge bases no search runs, and the question is sent to the model alone.
        if (CollectionUtils.isNotEmpty(aiKbIds)) {
            documentList.addAll(this.searchDocumentList(aiKbIds, param));
            // The no-reference answer is used only when there are no documents and no history;
            // with history but no hits, the question still goes to the model without documents.
            if (CollectionUtils.isEmpty(documentList) && CollectionUtils.isEmpty(chatHistory)) {
                // 没有找到相关分片
                messageConsumer.accept(StringUtils.defaultIfBlank(param.getNoRefAnswer(), MessageUtil.getMessage(ErrorMessage.NO_RELATED_INFORMATION)));
                completeConsumer.accept(LocalAiCompleteData.complete());
                return;
            }
        }
        // 文档内容
        String documentContent = documentList.stream().map(DocPageVo::getContent).collect(Collectors.joining("\n\n"));
        // 生成提示语
        String promptText = createChatMsg(documentContent, param.getQuestion(), param.getPromptText());
        AiProviderRegistry.getChatProvider().chatStream(promptText, enableDeepThink, chatHistory, msg -> {
            if (msg.isResponse()) {
                // 回答内容推送
                messageConsumer.accept(msg.getMessage());
            } else if (msg.isFailed()) {
                // 问答异常
                messageConsumer.accept(msg.getErrMsg());
                // A failed stream still completes, with the documents but no token count, so the
                // caller is not left waiting.
                completeConsumer.accept(LocalAiCompleteData.complete(documentContent, documentList));
            } else if (msg.isComplete()) {
                // 问答完成
                completeConsumer.accept(LocalAiCompleteData.complete(documentContent, msg.getUsageTokens(), documentList));
            }
        });
    }

    /**
     * 创建问答提示语
     *
     * @param document  文档内容
     * @param question  问题
     * @param promptText  提示语
     * @return 返回提示语
     */
    private String createChatMsg(String document, String question, String promptText) {
        // Without documents the bare question is returned and the custom prompt is ignored as
        // well.
        if (StringUtils.isEmpty(document)) {
            return question;
        }
        // A custom prompt must use the same ${data} and ${question} placeholders as this default,
        // or the documents and the question are left out.
        String prompt = StringUtils.defaultIfBlank(promptText,
                "请根据以下已知信息与要求回答用户的问题\n\n已知信息：\n${data}\n\n回答要求：\n"
                        + "- 请从已知信息选出与问题最相关的作为依据回答用户问题\n"
                        + "- 避免提及你是从已知信息中获得的知识\n"
                        + "- 请使用 Markdown 语法优化答案的格式\n"
                        + "- 已知信息中的图片、链接地址和脚本语言请原样返回，图片链接前如果有感叹号回复时请加上\n"
                        + "- 如果已知信息中找不到答案，请回答“抱歉，在知识库中未查找到相关信息”\n"
                        + "- 请使用与用户问题相同的语种来回复\n\n用户的问题：\n"
                + "${question}");
        Map<String, String> paramMap = new HashMap<>();
        paramMap.put("data", document);
        paramMap.put("question", question);
        // Each placeholder value is cut to 5000 characters; documents joined from many hits can
        // lose their tail here.
        return parserPromptText(paramMap, prompt, 5000);
    }

    private String parserPromptText(Map<String, String> paramMap, String promptText) {
        // A limit of 0 means values are inserted without cutting.
        return parserPromptText(paramMap, promptText, 0);
    }

    private String parserPromptText(Map<String, String> paramMap, String promptText, int maxCharacter) {
        // Each ${key} is replaced with its map value, and a missing key gives an empty string.
        // Example: "${ai1.data}" with value "hello" gives "hello", or "hel" with a limit of 3.
        GenericTokenParser parser = new GenericTokenParser("${", "}", key -> {
            String value = StringUtils.defaultString(paramMap.get(key));
            if (maxCharacter <= 0) {
                return value;
            }
            return StringUtils.left(value, maxCharacter);
        });
        return parser.parse(promptText);
    }

}
