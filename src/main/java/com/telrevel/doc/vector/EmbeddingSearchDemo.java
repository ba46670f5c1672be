/*
 * Standalone example that searches the doc_page_v1 collection from main. It connects to a Milvus
 * server at localhost:19530, loads the collection, and turns a question into a vector by posting
 * it to an HTTP embeddings endpoint. It then logs each hit's score and fields. It expects the
 * collection to exist already with the kb_id, doc_id and content_vector fields that
 * DocPageVectorStore creates.
 */
package com.telrevel.doc.vector;

import cn.hutool.http.HttpRequest;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import io.milvus.client.MilvusServiceClient;
import io.milvus.common.clientenum.ConsistencyLevelEnum;
import io.milvus.grpc.SearchResults;
import io.milvus.param.ConnectParam;
import io.milvus.param.MetricType;
import io.milvus.param.R;
import io.milvus.param.RpcStatus;
import io.milvus.param.collection.LoadCollectionParam;
import io.milvus.param.dml.SearchParam;
import io.milvus.response.SearchResultsWrapper;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmbeddingSearchDemo {

    private static Logger logger = LoggerFactory.getLogger(EmbeddingSearchDemo.class);

    private static final String COLLECTION_NAME = "doc_page_v1";
    private static final String ID_FIELD = "id";
    private static final String KB_ID_FIELD = "kb_id";
    private static final String DOC_ID_FIELD = "doc_id";
    private static final String CONTENT_VECTOR_FIELD = "content_vector";

    private static final String vectorOpenaiUrl = "https://ark.cn-beijing.volces.com/api/v3/embeddings";
    private static final String vectorOpenaiModel = "YOUR_MODEL_ENDPOINT_ID";
    private static final String vectorOpenaiApiSecret = "YOUR_API_KEY";

    /**
     * Supplied by the caller; the instance methods use this client but never close it.
     */
    MilvusServiceClient milvusClient;

    public EmbeddingSearchDemo(MilvusServiceClient milvusClient) {
        this.milvusClient = milvusClient;
    }


    /**
     * Uses the same synchronous single-replica load as DocPageVectorStore. Searching needs a
     * loaded collection, so main calls this before searchByText.
     */
    public void loadCollection() {
        // 指定需要加载集合的副本个数
        int replicaNumber = 1;
        LoadCollectionParam loadCollectionParam = LoadCollectionParam.newBuilder()
                .withCollectionName(COLLECTION_NAME)
                .withReplicaNumber(replicaNumber)
                .withSyncLoad(Boolean.TRUE)
                .withSyncLoadWaitingInterval(500L)
                .withSyncLoadWaitingTimeout(30L)
                .build();
        R<RpcStatus> respLoadCollection = milvusClient.loadCollection(loadCollectionParam);
        this.checkResponse(respLoadCollection);
    }

    /**
     * Embeds the question, searches for the topK nearest content vectors limited to kb_id 21, and
     * only logs the results. The request sets no vector size, so the endpoint's vectors must
     * already match the collection's dimension.
     */
    public void searchByText(String question, Integer topK) {
        List<Float> vectors = fetchEmbedding(question);
        String expr = KB_ID_FIELD + " in [21]";
        SearchParam searchParam = SearchParam.newBuilder()
                .withCollectionName(COLLECTION_NAME)
                .withMetricType(MetricType.COSINE)
                .withTopK(topK)
                .withFloatVectors(Collections.singletonList(vectors))
                .withVectorFieldName(CONTENT_VECTOR_FIELD)
                .withConsistencyLevel(ConsistencyLevelEnum.EVENTUALLY)
                .withOutFields(Arrays.asList(ID_FIELD, KB_ID_FIELD, DOC_ID_FIELD))
                .withExpr(expr)
                .withParams("{\"nprobe\":256}")
                .build();
        R<SearchResults> searchR = milvusClient.search(searchParam);
        this.checkResponse(searchR);
        SearchResultsWrapper resultWrapper = new SearchResultsWrapper(searchR.getData().getResults());
        // 第一个查询向量的结果
        List<SearchResultsWrapper.IDScore> idScoreList = resultWrapper.getIDScore(0);
        for (SearchResultsWrapper.IDScore idScore : idScoreList) {
            // Under the cosine metric a larger score means closer. No threshold is applied here,
            // unlike DocPageVectorStore.search2.
            Float score = idScore.getScore();
            Map<String, Object> fieldValues = idScore.getFieldValues();
            logger.info("score: {}, value: {}", score, JSON.toJSONString(fieldValues));
        }
    }

    /**
     * Throws a RuntimeException for any non-success status, wrapping the response's exception when
     * there is one.
     */
    public void checkResponse(R<?> response) {
        if (Objects.equals(response.getStatus(), R.Status.Success.getCode())) {
            return;
        }
        if (response.getException() != null) {
            throw new RuntimeException(response.getException());
        }
        throw new RuntimeException("Execute Error");
    }

    /**
     * Posts a JSON body with model and input, using bearer authorization and a 60 second timeout,
     * then reads data[0].embedding as floats. A body that does not parse to an object, a missing
     * or empty data array, or a missing usage object throws a RuntimeException. Any parse failure
     * after that is logged with the raw body and rethrown wrapped.
     */
    private List<Float> fetchEmbedding(String content) {
        JSONObject requestBody = new JSONObject()
                .fluentPut("model", vectorOpenaiModel)
                .fluentPut("input", content);
        String body = HttpRequest.post(vectorOpenaiUrl)
                .header("Content-Type", "application/json")
                .header("Authorization", "Bearer " + vectorOpenaiApiSecret)
                .body(requestBody.toJSONString())
                .timeout(60 * 1000)
                .executeAsync()
                .body();
        JSONObject responseJson = JSON.parseObject(body);
        if (Objects.isNull(responseJson)) {
            throw new RuntimeException("Embedding data is empty");
        }
        JSONArray responseArray = responseJson.getJSONArray("data");
        JSONObject usageObject = responseJson.getJSONObject("usage");
        if (CollectionUtils.isEmpty(responseArray) || Objects.isNull(usageObject)) {
            logger.error("Embedding data is empty：{}", body);
            throw new RuntimeException("Embedding data is empty");
        }
        try {
            List<JSONObject> resultList = responseArray.toJavaList(JSONObject.class);
            // 获取向量数据
            JSONObject embeddingData = resultList.get(0);
            JSONArray embeddingArray = embeddingData.getJSONArray("embedding");
            return embeddingArray.toJavaList(Float.class);
        } catch (Exception exception){
            logger.error("Embedding data parse error：{}", body);
            throw new RuntimeException(exception);
        }
    }

    /**
     * Demo entry point with a fixed host, port, question and a topK of 5.
     */
    public static void main(String[] args) {
        ConnectParam connectParam = ConnectParam.newBuilder()
                .withHost("localhost")
                .withPort(19530)
                .build();
        MilvusServiceClient milvusClient = new MilvusServiceClient(connectParam);
        EmbeddingSearchDemo embeddingSearchDemo = new EmbeddingSearchDemo(milvusClient);
        embeddingSearchDemo.loadCollection();
        embeddingSearchDemo.searchByText("我是谁？", 5);
    }
}
