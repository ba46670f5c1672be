/*
 * Holds one row of wiki_dynamic_password. The row is an access code tied to a resource by sourceId
 * and sourceType, with use limits (single visit, allowed count, count used, days valid). It also
 * carries order and ware details, the visiting ip, audit fields and a deletion flag. The class
 * only stores values: counting uses, checking expiry and comparing usedNum with allowUseNum happen
 * wherever it is loaded and saved. MyBatis-Plus maps fields to columns by the default
 * camelCase-to-underscore rule, and each setter returns this for chaining.
 */
package com.telrevel.doc.data.repository.manage.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;
import java.util.Date;

/**
 * 动态口令
 */
@TableName("wiki_dynamic_password")
public class WikiDynamicPassword implements Serializable {

    private static final long serialVersionUID = 1L;

	/**
	 * The database generates this key, and MyBatis-Plus writes it back after insert.
	 * WikiDynamicPasswordVisit holds a dynamicPasswordId field of the same Long type.
	 */
	@TableId(value = "id", type = IdType.AUTO)
	private Long id;
	
	/**
	 * 资源Id
	 */
	private Long sourceId;
	
	/**
	 * 资源类型
	 */
	private Integer sourceType;
	
	/**
	 * 口令描述
	 */
	private String passwordDesc;
	
	/**
	 * 分享码
	 */
	private String sharePassword;
	
	/**
	 * 是否单次访问
	 */
	private Integer singleVisit;
	
	/**
	 * 允许使用次数
	 */
	private Integer allowUseNum;
	
	/**
	 * 已使用次数
	 */
	private Integer usedNum;
	
	/**
	 * 有效天数
	 */
	private Integer expiryDay;
	
	/**
	 * 口令来源
	 */
	private Integer sourceFrom;
	
	/**
	 * 订单号
	 */
	private String orderNo;
	
	/**
	 * 订单状态
	 */
	private Integer orderStatus;
	
	/**
	 * 付费商品名
	 */
	private String wareName;
	
	/**
	 * 付费商品价格
	 */
	private Long warePrice;
	
	/**
	 * 付费密码
	 */
	private String warePassword;
	
	/**
	 * 付费支付信息
	 */
	private String warePaymentInfo;
	
	/**
	 * 访问ip
	 */
	private String visitIp;
	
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

	public Long getSourceId() {
		return sourceId;
	}

	public Integer getSourceType() {
		return sourceType;
	}

	public String getPasswordDesc() {
		return passwordDesc;
	}

	public String getSharePassword() {
		return sharePassword;
	}

	public Integer getSingleVisit() {
		return singleVisit;
	}

	/**
	 * allowUseNum and usedNum are nullable Integers. A comparison such as usedNum < allowUseNum
	 * unboxes both and throws NullPointerException if either is null, so default them before
	 * comparing.
	 */
	public Integer getAllowUseNum() {
		return allowUseNum;
	}

	public Integer getUsedNum() {
		return usedNum;
	}

	/**
	 * Counted in days, per its field comment, with no start date of its own; created is the only
	 * date stored on the row.
	 */
	public Integer getExpiryDay() {
		return expiryDay;
	}

	public Integer getSourceFrom() {
		return sourceFrom;
	}

	public String getOrderNo() {
		return orderNo;
	}

	public Integer getOrderStatus() {
		return orderStatus;
	}

	public String getWareName() {
		return wareName;
	}

	/**
	 * A whole-number Long with no unit or scale recorded here, so the same unit must be used
	 * wherever the price is written and read.
	 */
	public Long getWarePrice() {
		return warePrice;
	}

	/**
	 * Returned exactly as stored. No transformation happens in this class, and since the object is
	 * Serializable, serialized copies carry this value as well.
	 */
	public String getWarePassword() {
		return warePassword;
	}

	public String getWarePaymentInfo() {
		return warePaymentInfo;
	}

	public String getVisitIp() {
		return visitIp;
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

	public WikiDynamicPassword setId(Long id) {
		this.id = id;
		return this;
	}

	public WikiDynamicPassword setSourceId(Long sourceId) {
		this.sourceId = sourceId;
		return this;
	}

	public WikiDynamicPassword setSourceType(Integer sourceType) {
		this.sourceType = sourceType;
		return this;
	}

	public WikiDynamicPassword setPasswordDesc(String passwordDesc) {
		this.passwordDesc = passwordDesc;
		return this;
	}

	public WikiDynamicPassword setSharePassword(String sharePassword) {
		this.sharePassword = sharePassword;
		return this;
	}

	public WikiDynamicPassword setSingleVisit(Integer singleVisit) {
		this.singleVisit = singleVisit;
		return this;
	}

	public WikiDynamicPassword setAllowUseNum(Integer allowUseNum) {
		this.allowUseNum = allowUseNum;
		return this;
	}

	/**
	 * Replaces the stored count with the given value rather than incrementing it. A caller
	 * recording one more use must pass the previous count plus one, so 2 becomes 3.
	 */
	public WikiDynamicPassword setUsedNum(Integer usedNum) {
		this.usedNum = usedNum;
		return this;
	}

	public WikiDynamicPassword setExpiryDay(Integer expiryDay) {
		this.expiryDay = expiryDay;
		return this;
	}

	public WikiDynamicPassword setSourceFrom(Integer sourceFrom) {
		this.sourceFrom = sourceFrom;
		return this;
	}

	public WikiDynamicPassword setOrderNo(String orderNo) {
		this.orderNo = orderNo;
		return this;
	}

	public WikiDynamicPassword setOrderStatus(Integer orderStatus) {
		this.orderStatus = orderStatus;
		return this;
	}

	public WikiDynamicPassword setWareName(String wareName) {
		this.wareName = wareName;
		return this;
	}

	public WikiDynamicPassword setWarePrice(Long warePrice) {
		this.warePrice = warePrice;
		return this;
	}

	public WikiDynamicPassword setWarePassword(String warePassword) {
		this.warePassword = warePassword;
		return this;
	}

	public WikiDynamicPassword setWarePaymentInfo(String warePaymentInfo) {
		this.warePaymentInfo = warePaymentInfo;
		return this;
	}

	/**
	 * Sets the single ip held on this row; the class keeps no list of ips.
	 */
	public WikiDynamicPassword setVisitIp(String visitIp) {
		this.visitIp = visitIp;
		return this;
	}

	public WikiDynamicPassword setCreated(Date created) {
		this.created = created;
		return this;
	}

	public WikiDynamicPassword setCreateUserId(Long createUserId) {
		this.createUserId = createUserId;
		return this;
	}

	public WikiDynamicPassword setCreateUser(String createUser) {
		this.createUser = createUser;
		return this;
	}

	public WikiDynamicPassword setModified(Date modified) {
		this.modified = modified;
		return this;
	}

	public WikiDynamicPassword setModifyUserId(Long modifyUserId) {
		this.modifyUserId = modifyUserId;
		return this;
	}

	public WikiDynamicPassword setModifyUser(String modifyUser) {
		this.modifyUser = modifyUser;
		return this;
	}

	public WikiDynamicPassword setYn(Integer yn) {
		this.yn = yn;
		return this;
	}
	
}
