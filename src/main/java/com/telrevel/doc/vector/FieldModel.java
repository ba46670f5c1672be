/*
 * Describes one Milvus collection field before it is turned into the client's FieldType. Each
 * static factory sets the name, description and data type, plus whatever that type needs: a
 * primary-key flag, a maximum length or a dimension. toFieldType then copies only the settings
 * that are present into a FieldType.Builder.
 */
package com.telrevel.doc.vector;

import io.milvus.grpc.DataType;
import io.milvus.param.collection.FieldType;

import java.io.Serializable;

import lombok.Data;

/**
 * 字段信息值对象
 */
@Data
public class FieldModel implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private DataType dataType;
	private Integer dimension;
	private String desc;
	private Integer maxLength;
	private boolean primaryKey;

	public static FieldModel primaryKeyField(String name, String desc) {
		FieldModel fieldModel = new FieldModel();
		fieldModel.setName(name);
		fieldModel.setDesc(desc);
		fieldModel.setPrimaryKey(true);
		fieldModel.setDataType(DataType.Int64);
		return fieldModel;
	}

	public static FieldModel int64Field(String name, String desc) {
		FieldModel fieldModel = new FieldModel();
		fieldModel.setName(name);
		fieldModel.setDesc(desc);
		fieldModel.setDataType(DataType.Int64);
		return fieldModel;
	}

	public static FieldModel floatVectorField(String name, Integer dimension, String desc) {
		FieldModel fieldModel = new FieldModel();
		fieldModel.setName(name);
		fieldModel.setDesc(desc);
		fieldModel.setDataType(DataType.FloatVector);
		fieldModel.setDimension(dimension);
		return fieldModel;
	}

	public static FieldModel varcharField(String name, Integer maxLength, String desc) {
		FieldModel fieldModel = new FieldModel();
		fieldModel.setName(name);
		fieldModel.setDesc(desc);
		fieldModel.setDataType(DataType.VarChar);
		fieldModel.setMaxLength(maxLength);
		return fieldModel;
	}

	/**
	 * maxLength and dimension are added only when non-null, so Int64 fields carry neither. A
	 * primary key also turns on auto ID, which is why DocPageVectorStore sends no id column when
	 * it inserts.
	 */
	public FieldType toFieldType() {
		FieldType.Builder builder = FieldType.newBuilder()
				.withName(name)
				.withDataType(dataType)
				.withDescription(desc);
		if (maxLength != null) {
			builder.withMaxLength(maxLength);
		}
		if (dimension != null) {
			builder.withDimension(dimension);
		}
		if (primaryKey) {
			builder.withPrimaryKey(true);
			builder.withAutoID(true);
		}
		return builder.build();
	}
}
