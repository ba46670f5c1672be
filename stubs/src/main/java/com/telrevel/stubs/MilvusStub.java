/*
 * Serves milvus-sdk-java's gRPC calls from a single MilvusStub instance. Its collection map and
 * shared id counter live only in memory, so all data is lost when the JVM exits, unlike Milvus,
 * which persists it. insert, delete and search lock the collection while they read or change its
 * rows. search requires loadCollection first, and loadCollection in turn requires createIndex.
 */
package com.telrevel.stubs;

import com.google.protobuf.ByteString;

import io.grpc.Server;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.StreamObserver;
import io.milvus.grpc.BoolResponse;
import io.milvus.grpc.CollectionSchema;
import io.milvus.grpc.ConnectRequest;
import io.milvus.grpc.ConnectResponse;
import io.milvus.grpc.CreateCollectionRequest;
import io.milvus.grpc.CreateIndexRequest;
import io.milvus.grpc.DataType;
import io.milvus.grpc.DeleteRequest;
import io.milvus.grpc.DescribeCollectionRequest;
import io.milvus.grpc.DescribeCollectionResponse;
import io.milvus.grpc.DescribeIndexRequest;
import io.milvus.grpc.DescribeIndexResponse;
import io.milvus.grpc.DropCollectionRequest;
import io.milvus.grpc.ErrorCode;
import io.milvus.grpc.FieldData;
import io.milvus.grpc.FieldSchema;
import io.milvus.grpc.FlushRequest;
import io.milvus.grpc.FlushResponse;
import io.milvus.grpc.GetLoadStateRequest;
import io.milvus.grpc.GetLoadStateResponse;
import io.milvus.grpc.GetLoadingProgressRequest;
import io.milvus.grpc.GetLoadingProgressResponse;
import io.milvus.grpc.HasCollectionRequest;
import io.milvus.grpc.IDs;
import io.milvus.grpc.IndexDescription;
import io.milvus.grpc.IndexState;
import io.milvus.grpc.InsertRequest;
import io.milvus.grpc.KeyValuePair;
import io.milvus.grpc.LoadCollectionRequest;
import io.milvus.grpc.LoadState;
import io.milvus.grpc.LongArray;
import io.milvus.grpc.ManualCompactionRequest;
import io.milvus.grpc.ManualCompactionResponse;
import io.milvus.grpc.MilvusServiceGrpc;
import io.milvus.grpc.MutationResult;
import io.milvus.grpc.PlaceholderGroup;
import io.milvus.grpc.PlaceholderValue;
import io.milvus.grpc.ReleaseCollectionRequest;
import io.milvus.grpc.ScalarField;
import io.milvus.grpc.SearchRequest;
import io.milvus.grpc.SearchResultData;
import io.milvus.grpc.SearchResults;
import io.milvus.grpc.ShowCollectionsRequest;
import io.milvus.grpc.ShowCollectionsResponse;
import io.milvus.grpc.Status;
import io.milvus.grpc.StringArray;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Stand-in for a Milvus vector database (not Milvus itself): the gRPC MilvusService of milvus-sdk-java
 * on port 19530 of the stand-ins' loopback address, holding its collections in memory. It serves the
 * calls the wiki's vector store makes: create, describe, drop and load a collection, create an index,
 * insert rows (auto ids), delete rows by a boolean expression of "field == n", "field in [..]" and
 * "field not in [..]" joined by "and", and search the float vectors by cosine similarity over the rows
 * such an expression keeps, returning the requested output fields.
 */
public class MilvusStub extends MilvusServiceGrpc.MilvusServiceImplBase {
	public static final int PORT = 19530;
	private static Server server;

	private final Map<String, Collection> collections = new ConcurrentHashMap<>();
	private final AtomicLong ids = new AtomicLong(1000);

	private static class Collection {
		long id;
		CollectionSchema schema;
		final Map<Long, Map<String, Object>> rows = new LinkedHashMap<>();
		final List<IndexDescription> indexes = new ArrayList<>();
		boolean loaded;
	}

	/**
	 * Starts the gRPC server on the stand-ins' address (system property stubs.address) once per JVM.
	 */
	public static synchronized void register(StubServer stubServer) {
		if (server != null) {
			return;
		}
		String address = System.getProperty("stubs.address", "127.0.0.1");
		try {
			server = NettyServerBuilder.forAddress(new InetSocketAddress(address, PORT)).addService(new MilvusStub()).build().start();
		} catch (Exception e) {
			throw new IllegalStateException("Milvus stand-in could not start on " + address + ":" + PORT, e);
		}
	}

	private static Status ok() {
		return Status.newBuilder().setErrorCode(ErrorCode.Success).setCode(0).build();
	}

	private static Status missing(String name) {
		return Status.newBuilder().setErrorCode(ErrorCode.CollectionNotExists).setCode(100)
				.setReason("collection not found[collection=" + name + "]").build();
	}

	private static <T> void reply(StreamObserver<T> observer, T value) {
		observer.onNext(value);
		observer.onCompleted();
	}

	@Override
	public void connect(ConnectRequest request, StreamObserver<ConnectResponse> observer) {
		reply(observer, ConnectResponse.newBuilder().setStatus(ok()).setIdentifier(ids.incrementAndGet()).build());
	}

	@Override
	public void hasCollection(HasCollectionRequest request, StreamObserver<BoolResponse> observer) {
		reply(observer, BoolResponse.newBuilder().setStatus(ok()).setValue(collections.containsKey(request.getCollectionName())).build());
	}

	@Override
	public void createCollection(CreateCollectionRequest request, StreamObserver<Status> observer) {
		try {
			CollectionSchema schema = CollectionSchema.parseFrom(request.getSchema());
			CollectionSchema.Builder builder = schema.toBuilder().clearFields();
			for (int i = 0; i < schema.getFieldsCount(); i++) {
				builder.addFields(schema.getFields(i).toBuilder().setFieldID(100 + i));
			}
			Collection collection = new Collection();
			collection.id = ids.incrementAndGet();
			collection.schema = builder.build();
			if (collections.putIfAbsent(request.getCollectionName(), collection) != null) {
				reply(observer, Status.newBuilder().setErrorCode(ErrorCode.UnexpectedError).setCode(65535)
						.setReason("collection already exists: " + request.getCollectionName()).build());
				return;
			}
			reply(observer, ok());
		} catch (Exception e) {
			reply(observer, Status.newBuilder().setErrorCode(ErrorCode.UnexpectedError).setCode(65535).setReason(String.valueOf(e)).build());
		}
	}

	@Override
	public void describeCollection(DescribeCollectionRequest request, StreamObserver<DescribeCollectionResponse> observer) {
		Collection collection = collections.get(request.getCollectionName());
		if (collection == null) {
			reply(observer, DescribeCollectionResponse.newBuilder().setStatus(missing(request.getCollectionName())).build());
			return;
		}
		reply(observer, DescribeCollectionResponse.newBuilder().setStatus(ok()).setSchema(collection.schema)
				.setCollectionID(collection.id).setCollectionName(request.getCollectionName()).setShardsNum(1).build());
	}

	@Override
	public void dropCollection(DropCollectionRequest request, StreamObserver<Status> observer) {
		reply(observer, collections.remove(request.getCollectionName()) == null ? missing(request.getCollectionName()) : ok());
	}

	@Override
	public void createIndex(CreateIndexRequest request, StreamObserver<Status> observer) {
		Collection collection = collections.get(request.getCollectionName());
		if (collection == null) {
			reply(observer, missing(request.getCollectionName()));
			return;
		}
		synchronized (collection) {
			collection.indexes.add(IndexDescription.newBuilder().setFieldName(request.getFieldName())
					.setIndexName(request.getIndexName().isEmpty() ? request.getFieldName() : request.getIndexName())
					.setIndexID(ids.incrementAndGet()).addAllParams(request.getExtraParamsList()).setState(IndexState.Finished).build());
		}
		reply(observer, ok());
	}

	@Override
	public void describeIndex(DescribeIndexRequest request, StreamObserver<DescribeIndexResponse> observer) {
		Collection collection = collections.get(request.getCollectionName());
		if (collection == null) {
			reply(observer, DescribeIndexResponse.newBuilder().setStatus(missing(request.getCollectionName())).build());
			return;
		}
		synchronized (collection) {
			reply(observer, DescribeIndexResponse.newBuilder().setStatus(ok()).addAllIndexDescriptions(collection.indexes).build());
		}
	}

	@Override
	public void loadCollection(LoadCollectionRequest request, StreamObserver<Status> observer) {
		Collection collection = collections.get(request.getCollectionName());
		if (collection == null) {
			reply(observer, missing(request.getCollectionName()));
			return;
		}
		// Milvus does not load a vector field that has no index.
		if (collection.indexes.isEmpty()) {
			reply(observer, Status.newBuilder().setErrorCode(ErrorCode.UnexpectedError).setCode(700)
					.setReason("index not found[collection=" + request.getCollectionName() + "]").build());
			return;
		}
		collection.loaded = true;
		reply(observer, ok());
	}

	@Override
	public void releaseCollection(ReleaseCollectionRequest request, StreamObserver<Status> observer) {
		Collection collection = collections.get(request.getCollectionName());
		if (collection != null) {
			collection.loaded = false;
		}
		reply(observer, collection == null ? missing(request.getCollectionName()) : ok());
	}

	@Override
	public void getLoadingProgress(GetLoadingProgressRequest request, StreamObserver<GetLoadingProgressResponse> observer) {
		Collection collection = collections.get(request.getCollectionName());
		reply(observer, GetLoadingProgressResponse.newBuilder().setStatus(collection == null ? missing(request.getCollectionName()) : ok())
				.setProgress(collection != null && collection.loaded ? 100 : 0).build());
	}

	@Override
	public void getLoadState(GetLoadStateRequest request, StreamObserver<GetLoadStateResponse> observer) {
		Collection collection = collections.get(request.getCollectionName());
		LoadState state = collection == null ? LoadState.LoadStateNotExist : collection.loaded ? LoadState.LoadStateLoaded : LoadState.LoadStateNotLoad;
		reply(observer, GetLoadStateResponse.newBuilder().setStatus(ok()).setState(state).build());
	}

	@Override
	public void showCollections(ShowCollectionsRequest request, StreamObserver<ShowCollectionsResponse> observer) {
		ShowCollectionsResponse.Builder builder = ShowCollectionsResponse.newBuilder().setStatus(ok());
		collections.forEach((name, collection) -> {
			if (request.getCollectionNamesCount() == 0 || request.getCollectionNamesList().contains(name)) {
				builder.addCollectionNames(name).addCollectionIds(collection.id).addInMemoryPercentages(collection.loaded ? 100 : 0)
						.addQueryServiceAvailable(collection.loaded).addCreatedTimestamps(0).addCreatedUtcTimestamps(0);
			}
		});
		reply(observer, builder.build());
	}

	@Override
	public void manualCompaction(ManualCompactionRequest request, StreamObserver<ManualCompactionResponse> observer) {
		reply(observer, ManualCompactionResponse.newBuilder().setStatus(ok()).setCompactionID(ids.incrementAndGet()).build());
	}

	@Override
	public void flush(FlushRequest request, StreamObserver<FlushResponse> observer) {
		reply(observer, FlushResponse.newBuilder().setStatus(ok()).build());
	}

	@Override
	public void insert(InsertRequest request, StreamObserver<MutationResult> observer) {
		Collection collection = collections.get(request.getCollectionName());
		if (collection == null) {
			reply(observer, MutationResult.newBuilder().setStatus(missing(request.getCollectionName())).build());
			return;
		}
		String primaryKey = collection.schema.getFieldsList().stream().filter(FieldSchema::getIsPrimaryKey)
				.map(FieldSchema::getName).findFirst().orElse("id");
		LongArray.Builder newIds = LongArray.newBuilder();
		synchronized (collection) {
			for (int row = 0; row < request.getNumRows(); row++) {
				Map<String, Object> values = new LinkedHashMap<>();
				for (FieldData field : request.getFieldsDataList()) {
					values.put(field.getFieldName(), value(field, row));
				}
				// A row whose id is already stored replaces the earlier one, whereas a Milvus
				// insert does not deduplicate primary keys.
				long id = values.get(primaryKey) instanceof Long ? (Long) values.get(primaryKey) : ids.incrementAndGet();
				values.put(primaryKey, id);
				collection.rows.put(id, values);
				newIds.addData(id);
			}
		}
		reply(observer, MutationResult.newBuilder().setStatus(ok()).setIDs(IDs.newBuilder().setIntId(newIds))
				.setInsertCnt(request.getNumRows()).setTimestamp(System.currentTimeMillis() << 18).build());
	}

	private static Object value(FieldData field, int row) {
		if (field.hasVectors()) {
			int dim = (int) field.getVectors().getDim();
			return new ArrayList<>(field.getVectors().getFloatVector().getDataList().subList(row * dim, (row + 1) * dim));
		}
		ScalarField scalars = field.getScalars();
		if (scalars.hasLongData()) {
			return scalars.getLongData().getData(row);
		}
		if (scalars.hasIntData()) {
			return (long) scalars.getIntData().getData(row);
		}
		if (scalars.hasStringData()) {
			return scalars.getStringData().getData(row);
		}
		// Float, double, bool, JSON and array scalar fields are stored as null here, although
		// Milvus keeps their values.
		return null;
	}

	@Override
	public void delete(DeleteRequest request, StreamObserver<MutationResult> observer) {
		Collection collection = collections.get(request.getCollectionName());
		if (collection == null) {
			reply(observer, MutationResult.newBuilder().setStatus(missing(request.getCollectionName())).build());
			return;
		}
		Predicate<Map<String, Object>> filter;
		try {
			filter = parse(request.getExpr());
		} catch (IllegalArgumentException e) {
			reply(observer, MutationResult.newBuilder().setStatus(Status.newBuilder().setErrorCode(ErrorCode.UnexpectedError)
					.setCode(1100).setReason(e.getMessage())).build());
			return;
		}
		LongArray.Builder deleted = LongArray.newBuilder();
		synchronized (collection) {
			collection.rows.entrySet().removeIf(entry -> {
				boolean match = filter.test(entry.getValue());
				if (match) {
					deleted.addData(entry.getKey());
				}
				return match;
			});
		}
		reply(observer, MutationResult.newBuilder().setStatus(ok()).setIDs(IDs.newBuilder().setIntId(deleted))
				.setDeleteCnt(deleted.getDataCount()).setTimestamp(System.currentTimeMillis() << 18).build());
	}

	private static final Pattern CLAUSE = Pattern.compile("\\s*(\\w+)\\s*(==|not in|in)\\s*(\\[[^\\]]*\\]|-?\\d+)\\s*");

	/**
	 * Parses clauses joined by "and"; an empty expression keeps every row.
	 */
	static Predicate<Map<String, Object>> parse(String expr) {
		Predicate<Map<String, Object>> filter = row -> true;
		if (expr == null || expr.isBlank()) {
			return filter;
		}
		for (String clause : expr.split("\\s+and\\s+")) {
			Matcher matcher = CLAUSE.matcher(clause);
			if (!matcher.matches()) {
				throw new IllegalArgumentException("cannot parse expression: " + expr);
			}
			String field = matcher.group(1);
			String operator = matcher.group(2);
			// Only integer literals are accepted as operands. String literals, or, comparison
			// operators such as < and parentheses are all valid in Milvus, but here they fail with
			// an IllegalArgumentException.
			String operand = matcher.group(3).replaceAll("[\\[\\]\\s]", "");
			List<Long> values = operand.isEmpty() ? List.of()
					: java.util.Arrays.stream(operand.split(",")).map(Long::valueOf).collect(Collectors.toList());
			Predicate<Map<String, Object>> test = row -> values.contains(row.get(field));
			filter = filter.and("not in".equals(operator) ? test.negate() : test);
		}
		return filter;
	}

	@Override
	public void search(SearchRequest request, StreamObserver<SearchResults> observer) {
		Collection collection = collections.get(request.getCollectionName());
		if (collection == null) {
			reply(observer, SearchResults.newBuilder().setStatus(missing(request.getCollectionName())).build());
			return;
		}
		if (!collection.loaded) {
			reply(observer, SearchResults.newBuilder().setStatus(Status.newBuilder().setErrorCode(ErrorCode.UnexpectedError)
					.setCode(101).setReason("collection not loaded")).build());
			return;
		}
		Map<String, String> params = request.getSearchParamsList().stream()
				.collect(Collectors.toMap(KeyValuePair::getKey, KeyValuePair::getValue, (a, b) -> b));
		// metric_type and index parameters are ignored, so every search is an exact full scan
		// scored by cosine. Milvus instead uses the index's metric, such as L2 or IP, and an
		// approximate index.
		int topK = Integer.parseInt(params.getOrDefault("topk", "10"));
		String annsField = params.get("anns_field");
		Predicate<Map<String, Object>> filter = parse(request.getDsl());
		List<List<Float>> queries = new ArrayList<>();
		try {
			for (PlaceholderValue value : PlaceholderGroup.parseFrom(request.getPlaceholderGroup()).getPlaceholdersList()) {
				for (ByteString bytes : value.getValuesList()) {
					ByteBuffer buffer = bytes.asReadOnlyByteBuffer().order(ByteOrder.LITTLE_ENDIAN);
					List<Float> vector = new ArrayList<>();
					while (buffer.remaining() >= 4) {
						vector.add(buffer.getFloat());
					}
					queries.add(vector);
				}
			}
		} catch (Exception e) {
			reply(observer, SearchResults.newBuilder().setStatus(Status.newBuilder().setErrorCode(ErrorCode.UnexpectedError)
					.setCode(1100).setReason(String.valueOf(e))).build());
			return;
		}
		List<Map<String, Object>> rows;
		synchronized (collection) {
			rows = collection.rows.values().stream().filter(filter).collect(Collectors.toList());
		}
		String vectorField = annsField != null ? annsField : collection.schema.getFieldsList().stream()
				.filter(f -> f.getDataType() == DataType.FloatVector).map(FieldSchema::getName).findFirst().orElse("");
		String primaryKey = collection.schema.getFieldsList().stream().filter(FieldSchema::getIsPrimaryKey)
				.map(FieldSchema::getName).findFirst().orElse("id");
		SearchResultData.Builder data = SearchResultData.newBuilder().setNumQueries(queries.size()).setTopK(topK)
				.setPrimaryFieldName(primaryKey).addAllOutputFields(request.getOutputFieldsList());
		LongArray.Builder hitIds = LongArray.newBuilder();
		List<Map<String, Object>> hits = new ArrayList<>();
		for (List<Float> query : queries) {
			List<Map.Entry<Map<String, Object>, Float>> scored = rows.stream()
					.map(row -> Map.entry(row, cosine(query, (List<?>) row.get(vectorField))))
					.sorted(Comparator.comparing((Map.Entry<Map<String, Object>, Float> e) -> e.getValue()).reversed())
					.limit(topK).collect(Collectors.toList());
			for (Map.Entry<Map<String, Object>, Float> entry : scored) {
				hitIds.addData((Long) entry.getKey().get(primaryKey));
				data.addScores(entry.getValue());
				hits.add(entry.getKey());
			}
			data.addTopks(scored.size());
		}
		data.setIds(IDs.newBuilder().setIntId(hitIds));
		for (String name : request.getOutputFieldsList()) {
			FieldSchema schema = collection.schema.getFieldsList().stream().filter(f -> f.getName().equals(name)).findFirst().orElse(null);
			if (schema == null) {
				continue;
			}
			FieldData.Builder field = FieldData.newBuilder().setFieldName(name).setType(schema.getDataType()).setFieldId(schema.getFieldID());
			if (schema.getDataType() == DataType.VarChar) {
				field.setScalars(ScalarField.newBuilder().setStringData(StringArray.newBuilder()
						.addAllData(hits.stream().map(h -> String.valueOf(h.get(name))).collect(Collectors.toList()))));
			} else if (schema.getDataType() == DataType.Int64) {
				field.setScalars(ScalarField.newBuilder().setLongData(LongArray.newBuilder()
						.addAllData(hits.stream().map(h -> (Long) h.get(name)).collect(Collectors.toList()))));
			} else {
				// Output fields other than VarChar and Int64, such as vectors or floats, are
				// dropped from the result, although Milvus returns them.
				continue;
			}
			data.addFieldsData(field);
		}
		reply(observer, SearchResults.newBuilder().setStatus(ok()).setResults(data).setCollectionName(request.getCollectionName()).build());
	}

	private static float cosine(List<Float> a, List<?> b) {
		if (b == null) {
			return 0f;
		}
		double dot = 0;
		double normA = 0;
		double normB = 0;
		for (int i = 0; i < Math.min(a.size(), b.size()); i++) {
			double x = a.get(i);
			double y = ((Number) b.get(i)).doubleValue();
			dot += x * y;
			normA += x * x;
			normB += y * y;
		}
		return normA == 0 || normB == 0 ? 0f : (float) (dot / Math.sqrt(normA * normB));
	}
}
