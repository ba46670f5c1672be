/*
 * Holds one row of wiki_domain_mapping. The row links a visiting domain to a target described by a
 * mapping type, a numeric mapping id and a mapping uuid, along with audit fields and a deletion
 * flag. MyBatis-Plus reads and writes it through the annotations and the default
 * camelCase-to-underscore column names. The getters come first; the setters follow, each returning
 * this so calls can be chained.
 */
package com.telrevel.doc.data.repository.manage.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;
import java.util.Date;

/**
 * 域名映射
 */
@TableName("wiki_domain_mapping")
public class WikiDomainMapping implements Serializable {

    private static final long serialVersionUID = 1L;

	/**
	 * The AUTO strategy leaves the key to the database. After insert, MyBatis-Plus copies the
	 * generated value back into id.
	 */
	@TableId(value = "id", type = IdType.AUTO)
	private Long id;
	
	/**
	 * 映射域名
	 */
	private String visitDomain;
	
	/**
	 * 映射类型
	 */
	private Integer mappingType;
	
	/**
	 * 映射Id
	 */
	private Long mappingId;
	
	/**
	 * 映射Uuid
	 */
	private String mappingUuid;
	
	/**
	 * 创建时间
	 */
	private Date created;
	
	/**
	 * 创建用户Id
	 */
	private Long createUserId;
	
	/**
	 * 创建用户名
	 */
	private String createUser;
	
	/**
	 * 更新时间
	 */
	private Date modified;
	
	/**
	 * 更新用户Id
	 */
	private Long modifyUserId;
	
	/**
	 * 更新用户名
	 */
	private String modifyUser;
	
	/**
	 * 是否删除
	 */
	private Integer yn;

	public Long getId() {
		return id;
	}

	public String getVisitDomain() {
		return visitDomain;
	}

	/**
	 * mappingType is a raw Integer with no enum or range check here, so any value, including null,
	 * is accepted and stored.
	 */
	public Integer getMappingType() {
		return mappingType;
	}

	public Long getMappingId() {
		return mappingId;
	}

	public String getMappingUuid() {
		return mappingUuid;
	}

	public Date getCreated() {
		return created;
	}

	public Long getCreateUserId() {
		return createUserId;
	}

	public String getCreateUser() {
		return createUser;
	}

	public Date getModified() {
		return modified;
	}

	public Long getModifyUserId() {
		return modifyUserId;
	}

	public String getModifyUser() {
		return modifyUser;
	}

	public Integer getYn() {
		return yn;
	}

	public WikiDomainMapping setId(Long id) {
		this.id = id;
		return this;
	}

	public WikiDomainMapping setVisitDomain(String visitDomain) {
		this.visitDomain = visitDomain;
		return this;
	}

	public WikiDomainMapping setMappingType(Integer mappingType) {
		this.mappingType = mappingType;
		return this;
	}

	public WikiDomainMapping setMappingId(Long mappingId) {
		this.mappingId = mappingId;
		return this;
	}

	/**
	 * mappingId and mappingUuid are set independently; nothing here checks whether one, both or
	 * neither is present.
	 */
	public WikiDomainMapping setMappingUuid(String mappingUuid) {
		this.mappingUuid = mappingUuid;
		return this;
	}

	public WikiDomainMapping setCreated(Date created) {
		this.created = created;
		return this;
	}

	public WikiDomainMapping setCreateUserId(Long createUserId) {
		this.createUserId = createUserId;
		return this;
	}

	public WikiDomainMapping setCreateUser(String createUser) {
		this.createUser = createUser;
		return this;
	}

	public WikiDomainMapping setModified(Date modified) {
		this.modified = modified;
		return this;
	}

	public WikiDomainMapping setModifyUserId(Long modifyUserId) {
		this.modifyUserId = modifyUserId;
		return this;
	}

	public WikiDomainMapping setModifyUser(String modifyUser) {
		this.modifyUser = modifyUser;
		return this;
	}

	/**
	 * Like every setter here it returns this, so an update can be built as new
	 * WikiDomainMapping().setId(id).setYn(v).
	 */
	public WikiDomainMapping setYn(Integer yn) {
		this.yn = yn;
		return this;
	}
	
}
