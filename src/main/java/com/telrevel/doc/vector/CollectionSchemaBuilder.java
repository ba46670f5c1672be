/*
 * Gathers field models in insertion order and turns them into a single Milvus
 * CreateCollectionParam. addField returns the builder so calls can be chained.
 * toCreateCollectionParam converts the fields in the order they were added and never clears the
 * list, so it can be called more than once.
 */
package com.telrevel.doc.vector;

import io.milvus.param.collection.CollectionSchemaParam;
import io.milvus.param.collection.CreateCollectionParam;
import io.milvus.param.collection.FieldType;

import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Collects field definitions and builds a Milvus create-collection request.
 */
public class CollectionSchemaBuilder {
    private List<FieldModel> fieldSchemas = new LinkedList<>();
    private String collectionName;
    private String databaseName;

    public CollectionSchemaBuilder(String collectionName) {
        this.collectionName = collectionName;
    }

    public CollectionSchemaBuilder(String databaseName, String collectionName) {
        this.databaseName = databaseName;
        this.collectionName = collectionName;
    }

    public CollectionSchemaBuilder addField(FieldModel field){
        fieldSchemas.add(field);
        return this;
    }

    public CreateCollectionParam toCreateCollectionParam(){
        // Each FieldModel converts itself here, at build time rather than when it is added.
        List<FieldType> fieldTypes = fieldSchemas.stream().map(FieldModel::toFieldType).collect(Collectors.toList());
        // With the one-argument constructor, databaseName is still null and is passed on as is.
        CreateCollectionParam.Builder builder = CreateCollectionParam.newBuilder().withDatabaseName(databaseName);
        // A null or blank collection name is not set on the builder.
        if (StringUtils.isNotBlank(collectionName)) {
            builder.withCollectionName(collectionName);
        }
        builder.withSchema(CollectionSchemaParam.newBuilder().withFieldTypes(fieldTypes).build());
        return builder.build();
    }
}
