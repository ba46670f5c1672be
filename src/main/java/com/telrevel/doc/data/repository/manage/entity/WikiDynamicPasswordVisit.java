/*
 * Holds one row of wiki_dynamic_password_visit: a visit recorded against a dynamic password
 * through dynamicPasswordId, with the visiting ip and the creation time. Unlike
 * WikiDynamicPassword, it has no modify or deletion fields. Setters return this for chaining.
 */
package com.telrevel.doc.data.repository.manage.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;
import java.util.Date;

/**
 * 动态口令访问记录
 */
@TableName("wiki_dynamic_password_visit")
public class WikiDynamicPasswordVisit implements Serializable {

    private static final long serialVersionUID = 1L;

	@TableId(value = "id", type = IdType.AUTO)
	private Long id;
	
	/**
	 * 口令id
	 */
	private Long dynamicPasswordId;
	
	/**
	 * 访问ip
	 */
	private String visitIp;
	
	/**
	 * 创建时间
	 */
	private Date created;

	public Long getId() {
		return id;
	}

	public Long getDynamicPasswordId() {
		return dynamicPasswordId;
	}

	public String getVisitIp() {
		return visitIp;
	}

	public Date getCreated() {
		return created;
	}

	public WikiDynamicPasswordVisit setId(Long id) {
		this.id = id;
		return this;
	}

	/**
	 * A plain Long with no relation annotation. By default, MyBatis-Plus leaves a null field out
	 * of the insert, so the column's default applies.
	 */
	public WikiDynamicPasswordVisit setDynamicPasswordId(Long dynamicPasswordId) {
		this.dynamicPasswordId = dynamicPasswordId;
		return this;
	}

	public WikiDynamicPasswordVisit setVisitIp(String visitIp) {
		this.visitIp = visitIp;
		return this;
	}

	public WikiDynamicPasswordVisit setCreated(Date created) {
		this.created = created;
		return this;
	}
	
}
