/*
 * Keeps page segments of knowledge-base documents as vectors in one Milvus collection and searches
 * them. initClient connects using the AI settings from SystemConfigHolder, creates the collection
 * and its cosine IVF_FLAT index when missing, loads and compacts it, and reads the vector
 * dimension into the dimension field. The write, delete and search methods then reach the server
 * through getClient, which runs initClient on first use. Inserts embed page content with the
 * active EmbeddingService but store an empty content column, so search2 fills content back from
 * AiPageSegmentService and can top up results with that service's own search.
 */
package com.telrevel.doc.vector;

import com.alibaba.fastjson2.util.TypeUtils;
import com.telrevel.doc.config2.AiSettingProperties;
import com.telrevel.doc.config2.SystemConfigHolder;
import com.telrevel.doc.ai.embedding.EmbeddingService;
import com.telrevel.doc.ai.embedding.EmbeddingServiceRegistry;
import com.telrevel.doc.enums.ErrorMessage;
import com.telrevel.doc.x.assertion.AssertionException;
import com.telrevel.doc.x.assertion.Assertions;
import com.telrevel.doc.service.AiPageSegmentService;
import com.telrevel.doc.data.repository.manage.vo.DocPageVo;

import io.milvus.client.MilvusClient;
import io.milvus.client.MilvusServiceClient;
import io.milvus.common.clientenum.ConsistencyLevelEnum;
import io.milvus.grpc.DescribeCollectionResponse;
import io.milvus.grpc.FieldSchema;
import io.milvus.grpc.ManualCompactionResponse;
import io.milvus.grpc.MutationResult;
import io.milvus.grpc.SearchResults;
import io.milvus.param.ConnectParam;
import io.milvus.param.IndexType;
import io.milvus.param.MetricType;
import io.milvus.param.R;
import io.milvus.param.RetryParam;
import io.milvus.param.RpcStatus;
import io.milvus.param.collection.DescribeCollectionParam;
import io.milvus.param.collection.DropCollectionParam;
import io.milvus.param.collection.HasCollectionParam;
import io.milvus.param.collection.LoadCollectionParam;
import io.milvus.param.control.ManualCompactParam;
import io.milvus.param.dml.DeleteParam;
import io.milvus.param.dml.InsertParam;
import io.milvus.param.dml.SearchParam;
import io.milvus.param.index.CreateIndexParam;
import io.milvus.response.SearchResultsWrapper;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class DocPageVectorStore {

	private static final Logger log = LoggerFactory.getLogger(DocPageVectorStore.class);

	/**
	 * The collection name and the field names below must match the schema that createCollection
	 * builds, because inserts, delete expressions and search output fields all refer to fields by
	 * these strings.
	 */
	private static final String COLLECTION_NAME = "doc_page_v1";

	private static final String ID_FIELD = "id";

	private static final String KB_ID_FIELD = "kb_id";

	private static final String DOC_ID_FIELD = "doc_id";

	private static final String SEGMENT_ID_FIELD = "segment_id";

	private static final String EXTRA_INFO_FIELD = "extra_info";

	private static final String CONTENT_FIELD = "content";

	private static final String CONTENT_VECTOR_FIELD = "content_vector";

	@Resource
	AiPageSegmentService aiPageSegmentService;
	/**
	 * Vector size read from the collection schema by loadDimension. It stays null until initClient
	 * succeeds, and it is passed to the embedding calls in insert2 and search2 so that query
	 * vectors and stored vectors have the same length.
	 */
	Integer dimension = null;
	/**
	 * Shared connection. It is null until initClient succeeds, and initClient closes and clears it
	 * first. The write, delete and search methods reach it through getClient.
	 */
	MilvusServiceClient milvusClient;

	/**
	 * Connects lazily: the first call runs initClient. If the settings leave no client (vectors
	 * closed, or product or host missing), this throws instead of returning null.
	 */
	private MilvusClient getClient() {
		if (milvusClient == null) {
			initClient();
		}
		if (milvusClient == null) {
			log.error("Milvus not ready");
			throw new RuntimeException("Milvus not ready");
		}
		return milvusClient;
	}

	/**
	 * Tests candidate settings without touching the shared client. It checks the embedding service
	 * they select first, then a throwaway Milvus client built from the same host and port, with a
	 * 5 second connect timeout and 3 retries.
	 */
	public void checkConnection(AiSettingProperties aiSetting) {
		MilvusClient milvusServiceClient = null;
		try {
			EmbeddingServiceRegistry.checkActiveService(aiSetting);
		} catch (Exception e) {
			log.error("Vector calculation failed", e);
			throw new AssertionException(ErrorMessage.VECTOR_CALCULATION_FAILED);
		}

		try {
			ConnectParam connectParam = ConnectParam.newBuilder()
					.withHost(aiSetting.getMilvusHost())
					.withPort(aiSetting.getMilvusPort())
					.withConnectTimeout(5L, TimeUnit.SECONDS)
					.build();
			milvusServiceClient = new MilvusServiceClient(connectParam);
			milvusServiceClient = milvusServiceClient.withRetry(3);
			HasCollectionParam hasCollectionParam = HasCollectionParam.newBuilder()
					.withCollectionName(COLLECTION_NAME)
					.build();
			// Only an exception from building the client or from this call is reported as
			// MILVUS_INIT_ERROR; the returned response is not inspected.
			milvusServiceClient.hasCollection(hasCollectionParam);
		} catch (Exception e) {
			log.error("Milvus connection failed", e);
			throw new AssertionException(ErrorMessage.MILVUS_INIT_ERROR);
		} finally {
			if (milvusServiceClient != null) {
				milvusServiceClient.close();
			}
		}
	}

	/**
	 * Closes any previous client first, so calling this again after a settings change reconnects.
	 * If vectors are closed, no vector product is set, or host or port is missing, it returns with
	 * no client, and later getClient calls throw.
	 */
	public void initClient() {
		log.info("Milvus init");
		if (milvusClient != null) {
			milvusClient.close();
			milvusClient = null;
		}
		AiSettingProperties aiSetting = SystemConfigHolder.getAiSetting();
		if (aiSetting.vectorClosed()) {
			log.info("Vector product is close");
			return;
		}
		if (StringUtils.isBlank(aiSetting.getVectorProduct())) {
			log.info("Ai product is empty");
			return;
		}
		if (StringUtils.isBlank(aiSetting.getMilvusHost()) || aiSetting.getMilvusPort() == null) {
			log.info("Milvus host or port is empty");
			return;
		}

		try {
			ConnectParam connectParam = ConnectParam.newBuilder()
					.withHost(aiSetting.getMilvusHost())
					.withPort(aiSetting.getMilvusPort())
					.withConnectTimeout(10L, TimeUnit.SECONDS)
					.build();
			milvusClient = new MilvusServiceClient(connectParam);
			// Schema and index are created only for a new collection. An existing collection keeps
			// the dimension it was created with, and loadDimension reads that value back below.
			if (!hasCollection()) {
				this.createCollection();
				this.createIndex();
			}
			// Loading comes after index creation, because Milvus searches only loaded collections.
			this.loadCollection();
			this.compactCollection();
			this.loadDimension();
			log.info("Milvus init success");
		} catch (AssertionException assertionException) {
			throw assertionException;
		} catch (Exception e) {
			log.error("Milvus init error", e);
			throw new AssertionException(ErrorMessage.MILVUS_INIT_ERROR);
		}
	}

	private boolean hasCollection() {
		HasCollectionParam collectionParam = HasCollectionParam.newBuilder()
				.withCollectionName(COLLECTION_NAME)
				.build();
		R<Boolean> getResponseR = milvusClient.hasCollection(collectionParam);
		// Objects.equals also handles a null data payload, which counts as "no collection".
		return Objects.equals(getResponseR.getData(), true);
	}

	/**
	 * Finds the content_vector field in the described schema and parses its dim type parameter, so
	 * a dim of "1024" sets dimension to 1024. If the field or the parameter is absent, dimension
	 * keeps its previous value.
	 */
	private void loadDimension() {
		DescribeCollectionParam getCollectionParam = DescribeCollectionParam.newBuilder()
				.withCollectionName(COLLECTION_NAME)
				.build();
		R<DescribeCollectionResponse> getResponseR = milvusClient.describeCollection(getCollectionParam);
		this.checkResponse(getResponseR);
		List<FieldSchema> fieldsList = getResponseR.getData().getSchema().getFieldsList();
		if (CollectionUtils.isNotEmpty(fieldsList)) {
			fieldsList.stream()
					.filter(field -> Objects.equals(CONTENT_VECTOR_FIELD, field.getName()))
					.findFirst()
					.flatMap(field -> field.getTypeParamsList().stream().filter(typePair -> Objects.equals(typePair.getKey(), "dim")).findFirst())
					.ifPresent(typePair -> dimension = TypeUtils.toInteger(typePair.getValue()));
		}
	}

	private void createCollection() {
		log.info("Milvus create collection");
		// The vector field is sized from the active embedding service at creation time, so that
		// service must be configured before the first initClient that creates the collection.
		EmbeddingService embeddingService = EmbeddingServiceRegistry.getActiveService();
		int vectorDimension = embeddingService.getVectorDimension();
		CollectionSchemaBuilder builder = new CollectionSchemaBuilder(COLLECTION_NAME)
				.addField(FieldModel.primaryKeyField(ID_FIELD, "主键ID"))
				.addField(FieldModel.int64Field(KB_ID_FIELD, "知识库ID"))
				.addField(FieldModel.int64Field(DOC_ID_FIELD, "文档ID"))
				.addField(FieldModel.int64Field(SEGMENT_ID_FIELD, "文档段落ID"))
				.addField(FieldModel.varcharField(EXTRA_INFO_FIELD, 2048, "文档附加信息"))
				.addField(FieldModel.varcharField(CONTENT_FIELD, 2048, "内容"))
				.addField(FieldModel.floatVectorField(CONTENT_VECTOR_FIELD, vectorDimension, "向量后的内容"));
		// checkResponse turns a non-success status into a RuntimeException, which initClient then
		// wraps as MILVUS_INIT_ERROR.
		R<RpcStatus> createCollectionR = milvusClient.createCollection(builder.toCreateCollectionParam());
		this.checkResponse(createCollectionR);
	}

	private void loadCollection() {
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
	 * Asks the server to compact the collection. checkResponse only confirms that the request was
	 * accepted, not that compaction finished.
	 */
	private void compactCollection() {
		ManualCompactParam compactParam = ManualCompactParam.newBuilder()
				.withCollectionName(COLLECTION_NAME)
				.build();
		R<ManualCompactionResponse> compactResponseR = this.getClient().manualCompact(compactParam);
		this.checkResponse(compactResponseR);
	}

	private void createIndex() {
		// IVF_FLAT 将搜索空间划分成多个簇，索引参数 nlist 指定了空间被划分的聚类单元数
		CreateIndexParam indexParam = CreateIndexParam.newBuilder()
				.withCollectionName(COLLECTION_NAME)
				.withFieldName(CONTENT_VECTOR_FIELD)
				.withIndexType(IndexType.IVF_FLAT)
				// 使用余弦距离计算向量间的相似度
				.withMetricType(MetricType.COSINE)
				.withExtraParam("{\"nlist\":20}")
				.build();
		R<RpcStatus> indexR = this.milvusClient.createIndex(indexParam);
		this.checkResponse(indexR);
	}

	/**
	 * Drops the whole collection with all its vectors. A later initClient finds no collection and
	 * recreates it with the current embedding dimension.
	 */
	public void dropCollection2() {
		log.info("Milvus delete collection");
		DropCollectionParam dropCollectionParam = DropCollectionParam.newBuilder()
				.withCollectionName(COLLECTION_NAME)
				.build();
		R<RpcStatus> dropCollectionR = this.getClient().dropCollection(dropCollectionParam);
		this.checkResponse(dropCollectionR);
	}

	/**
	 * Embeds one page and inserts it as a single row. Every field is a one-element list because
	 * Milvus inserts column by column. The id column is left out because the primary key uses auto
	 * ID. Does nothing while vectors are closed.
	 */
	public void insert2(DocPage docPage) {
		if(SystemConfigHolder.getAiSetting().vectorClosed()) {
			return;
		}
		EmbeddingService embeddingService = EmbeddingServiceRegistry.getActiveService();
		String content = docPage.getContent();
		// Makes up to 10 attempts at the loaded dimension. sleepForRateLimit then spaces out
		// consecutive inserts to respect the embedding service's rate.
		List<Float> vectors = embeddingService.embedWithRetry(content, dimension, 10);
		embeddingService.sleepForRateLimit();

		List<InsertParam.Field> fields = new LinkedList<>();
		fields.add(new InsertParam.Field(KB_ID_FIELD, Collections.singletonList(docPage.getKbId())));
		fields.add(new InsertParam.Field(DOC_ID_FIELD, Collections.singletonList(docPage.getDocId())));
		fields.add(new InsertParam.Field(SEGMENT_ID_FIELD, Collections.singletonList(docPage.getSegmentId())));
		fields.add(new InsertParam.Field(EXTRA_INFO_FIELD, Collections.singletonList(docPage.getExtraInfo())));
		// 内容不存储，置为空字符串
		fields.add(new InsertParam.Field(CONTENT_FIELD, Collections.singletonList("")));
		fields.add(new InsertParam.Field(CONTENT_VECTOR_FIELD, Collections.singletonList(vectors)));

		InsertParam insertParam = InsertParam.newBuilder()
				.withCollectionName(COLLECTION_NAME)
				.withFields(fields)
				.build();
		R<MutationResult> respInsert = this.getClient().insert(insertParam);
		this.checkResponse(respInsert);
	}

	/**
	 * Removes a document's vectors except for the listed segments. For example, kbId "5", docId 7
	 * and segmentIds [1, 2] give "kb_id == 5 and doc_id == 7 and segment_id not in [1,2]". A null
	 * or empty list removes every segment of the document, and a blank kbId or null docId does
	 * nothing.
	 */
	public void deleteDocSegments(String kbId, Long docId, List<Long> segmentIds) {
		if(SystemConfigHolder.getAiSetting().vectorClosed()) {
			return;
		}
		if (StringUtils.isBlank(kbId) || docId == null) {
			return;
		}
		String segmentExpr = "";
		if (CollectionUtils.isNotEmpty(segmentIds)) {
			segmentExpr = segmentIds.stream()
					.map(String::valueOf)
					.collect(Collectors.joining(",", " and segment_id not in [", "]"));
		}
		// toInt64 makes kbId numeric before it goes into the expression; a non-numeric value
		// throws NumberFormatException.
		String deleteExpr = KB_ID_FIELD + " == " + toInt64(kbId) + " and " + DOC_ID_FIELD + " == " + docId + segmentExpr;
		DeleteParam deleteParam = DeleteParam.newBuilder()
				.withCollectionName(COLLECTION_NAME)
				.withExpr(deleteExpr)
				.build();
		R<MutationResult> respInsert = this.getClient().delete(deleteParam);
		this.checkResponse(respInsert);
	}

	/**
	 * Deletes all vectors of several documents in one knowledge base, trimming each id. For
	 * example, kbId "5" with docIds ["7", " 8"] gives "kb_id == 5 and doc_id in [7,8]".
	 */
	public void deleteDocs(String kbId, List<String> docIds) {
		if(SystemConfigHolder.getAiSetting().vectorClosed()) {
			return;
		}
		if (StringUtils.isBlank(kbId) || CollectionUtils.isEmpty(docIds)) {
			return;
		}
		String docIdString = docIds.stream()
				.map(id -> String.valueOf(toInt64(id)))
				.collect(Collectors.joining(",", "[", "]"));
		String deleteExpr = KB_ID_FIELD + " == " + toInt64(kbId) + " and " + DOC_ID_FIELD + " in " + docIdString;
		DeleteParam deleteParam = DeleteParam.newBuilder()
				.withCollectionName(COLLECTION_NAME)
				.withExpr(deleteExpr)
				.build();
		R<MutationResult> respInsert = this.getClient().delete(deleteParam);
		this.checkResponse(respInsert);
	}

	/**
	 * There is no blank check here, so a null or blank kbId reaches toInt64 and throws
	 * NumberFormatException.
	 */
	public void deleteByKbId(String kbId) {
		if(SystemConfigHolder.getAiSetting().vectorClosed()) {
			return;
		}
		String deleteExpr = KB_ID_FIELD + " == " + toInt64(kbId);
		DeleteParam deleteParam = DeleteParam.newBuilder()
				.withCollectionName(COLLECTION_NAME)
				.withExpr(deleteExpr)
				.build();
		R<MutationResult> respInsert = this.getClient().delete(deleteParam);
		this.checkResponse(respInsert);
	}

	/**
	 * Returns up to topK segments for a question across knowledge bases. With useOnline "vector"
	 * it returns vector hits only; "mix" adds results from
	 * aiPageSegmentService.searchPageSegments; any other value, including null, skips the vector
	 * search and uses only that second search. score is the minimum vector similarity and is also
	 * passed to the second search.
	 */
	public List<DocPageVo> search2(List<String> kbIdList, String question, String useOnline, int topK, float score) {
		Assertions.requireNonEmpty(question, ErrorMessage.REQUEST_CONTENT_EMPTY);
		Assertions.requireNotEmpty(kbIdList, ErrorMessage.REQUEST_CONTENT_EMPTY);

		List<DocPageVo> docPageVoList = new LinkedList<>();
		AiSettingProperties aiSetting = SystemConfigHolder.getAiSetting();
		// The vector search runs only when vectors are enabled. Otherwise even "vector" returns an
		// empty list, because content filling and the supplement are both skipped.
		if (StringUtils.equalsAny(useOnline, "vector", "mix") && aiSetting.vectorEnable()) {
			List<Float> vectors = EmbeddingServiceRegistry.getActiveService().embedWithRetry(question, dimension, 3);
			String collection_name = "doc_page_v1";
			String kbIdString = kbIdList.stream()
					.map(id -> String.valueOf(toInt64(id)))
					.collect(Collectors.joining(",", "[", "]"));
			String expr = KB_ID_FIELD + " in " + kbIdString;
			SearchParam searchParam = SearchParam.newBuilder()
					.withCollectionName(collection_name)
					.withMetricType(MetricType.COSINE)
					.withTopK(topK)
					.withFloatVectors(Collections.singletonList(vectors))
					.withVectorFieldName(CONTENT_VECTOR_FIELD)
					.withConsistencyLevel(ConsistencyLevelEnum.EVENTUALLY)
					.withOutFields(Arrays.asList(KB_ID_FIELD, DOC_ID_FIELD, SEGMENT_ID_FIELD, EXTRA_INFO_FIELD))
					.withExpr(expr)
					.withParams("{\"nprobe\":256}")
					.build();
			// 搜索失败时最多重试 3 次
			RetryParam retryParam = RetryParam.newBuilder()
					.withMaxRetryTimes(3)
					.build();
			// withRetry gives a client that retries this search up to 3 times, and checkResponse
			// throws if it still fails.
			R<SearchResults> searchR = this.getClient().withRetry(retryParam).search(searchParam);
			this.checkResponse(searchR);
			SearchResultsWrapper resultWrapper = new SearchResultsWrapper(searchR.getData().getResults());
			// 第一个查询向量的结果
			List<SearchResultsWrapper.IDScore> idScoreList = resultWrapper.getIDScore(0);
			for (SearchResultsWrapper.IDScore idScore : idScoreList) {
				// Cosine scores are higher for closer vectors, so hits under the threshold are
				// skipped; with score 0.5, a hit at 0.42 is dropped.
				if (idScore.getScore() < score) {
					continue;
				}
				Map<String, Object> fieldValues = idScore.getFieldValues();
				DocPageVo docPageVo = new DocPageVo();
				docPageVo.setKbId(TypeUtils.toLong(fieldValues.get("kb_id")));
				docPageVo.setDocId(TypeUtils.toLong(fieldValues.get("doc_id")));
				docPageVo.setSegmentId(TypeUtils.toLong(fieldValues.get("segment_id")));
				docPageVo.setExtraInfo(String.valueOf(fieldValues.get("extra_info")));
				docPageVo.setScore(idScore.getScore());
				docPageVoList.add(docPageVo);
			}
		}
		// 补充内容
		if (CollectionUtils.isNotEmpty(docPageVoList)) {
			// Content is looked up by segment id because insert2 stores an empty content column.
			// Hits whose segment has no content or blank content are dropped, so the list can end
			// up shorter than the number of vector hits.
			Set<Long> segmentIdSet = docPageVoList.stream()
					.map(DocPageVo::getSegmentId)
					.collect(Collectors.toSet());
			Map<Long, String> segmentIdContentMap = aiPageSegmentService.mapSegmentContents(segmentIdSet);
			for (DocPageVo docPageVo : docPageVoList) {
				docPageVo.setContent(segmentIdContentMap.get(docPageVo.getSegmentId()));
			}
			docPageVoList = docPageVoList.stream()
					.filter(docPageVo -> StringUtils.isNotBlank(docPageVo.getContent()))
					.collect(Collectors.toList());
		}

		// 向量检索只能获取到相似的最高向量，如果要获取尽可能多的内容，补充语法
		int needSize = Math.max((int) (topK * 0.4), topK - docPageVoList.size());
		if (StringUtils.equals(useOnline, "vector") || needSize <= 0) {
			return docPageVoList;
		}
		List<DocPageVo> pageVoList = aiPageSegmentService.searchPageSegments(kbIdList, question, topK, score);
		if (CollectionUtils.isEmpty(pageVoList)) {
			return docPageVoList;
		}
		List<DocPageVo> extraDocPageVoList = new LinkedList<>();
		// The set starts with the vector hits' content hashes, so duplicates of them are skipped,
		// and the stop test counts vector and extra contents together. With 3 distinct vector
		// contents and needSize 7, up to 4 extras are taken.
		Set<Integer> contentHashCodeSet = docPageVoList.stream()
				.map(DocPageVo::getContent)
				.map(String::hashCode)
				.collect(Collectors.toSet()); // 现存的内容hash
		for (DocPageVo docPageVo : pageVoList) {
			int hashCode = docPageVo.getContent().hashCode();
			if (contentHashCodeSet.contains(hashCode)) {
				continue;
			}
			extraDocPageVoList.add(docPageVo);
			contentHashCodeSet.add(hashCode);
			if (contentHashCodeSet.size() >= needSize) {
				break;
			}
		}
		// 补充语法的向量只要前面的
		int len = topK - extraDocPageVoList.size();
		List<DocPageVo> collect = docPageVoList.stream().limit(len).collect(Collectors.toList());
		collect.addAll(extraDocPageVoList);
		return collect;
	}

	/**
	 * Trims, then parses, so " 12 " becomes 12. Null, blank or non-numeric input throws
	 * NumberFormatException.
	 */
	private static long toInt64(String value) {
		return Long.parseLong(StringUtils.trim(value));
	}

	/**
	 * Turns any non-success Milvus status into a RuntimeException. It wraps the server-side
	 * exception when the response carries one and uses a generic message otherwise.
	 */
	private void checkResponse(R<?> response) {
		if (Objects.equals(response.getStatus(), R.Status.Success.getCode())) {
			return;
		}
		if (response.getException() != null) {
			throw new RuntimeException(response.getException());
		}
		throw new RuntimeException("Execute Error");
	}
}
