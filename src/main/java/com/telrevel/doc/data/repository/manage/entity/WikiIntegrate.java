/*
 * Holds one row of wiki_integrate: an integration with its own uuid, placed in a space named by
 * spaceUuid. It carries an owner, logo, title, home page and menu content, and a status. Its share
 * settings cover a code and tips, probation, payment and price, single visit, use count and days
 * valid; it also holds version control, ad and display settings, audit fields and a deletion flag.
 * MyBatis-Plus maps the fields to columns by the default camelCase-to-underscore rule, except
 * visitDomain, which @TableField(exist = false) keeps out of all generated SQL. Getters come
 * first, then setters that each return this.
 */
package com.telrevel.doc.data.repository.manage.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;
import java.util.Date;

/**
 * 集成参数
 */
@TableName("wiki_integrate")
public class WikiIntegrate implements Serializable {

    private static final long serialVersionUID = 1L;

	/**
	 * With the AUTO strategy the database generates the key and MyBatis-Plus writes it back after
	 * insert. uuid is a separate string that this class never fills itself.
	 */
	@TableId(value = "id", type = IdType.AUTO)
	private Long id;
	
	/**
	 * 集成名称
	 */
	private String integrateName;
	
	/**
	 * 集成描述
	 */
	private String integrateDesc;
	
	/**
	 * 集成uuid
	 */
	private String uuid;
	
	/**
	 * 空间uuid
	 */
	private String spaceUuid;
	
	/**
	 * 负责人Id
	 */
	private Long chargeUserId;
	
	/**
	 * 负责人名
	 */
	private String chargeUserName;
	
	/**
	 * Logo图片地址
	 */
	private String logoUrl;
	
	/**
	 * 集成标题
	 */
	private String integrateTitle;
	
	/**
	 * 主页内容
	 */
	private String homePageContent;
	
	/**
	 * 目录菜单内容
	 */
	private String menuContent;
	
	/**
	 * 是否显现主页
	 */
	private Integer showHomePage;
	
	/**
	 * 集成状态
	 */
	private Integer integrateStatus;
	
	/**
	 * 统计Key
	 */
	private String statisticsKey;
	
	/**
	 * 是否开启分享码
	 */
	private Integer shareEnablePassword;
	
	/**
	 * 分享码
	 */
	private String sharePassword;
	
	/**
	 * 分享码访问提示
	 */
	private String sharePasswordTips;
	
	/**
	 * 是否启用开放试用
	 */
	private Integer shareEnableProbation;
	
	/**
	 * 是否启用有偿分享
	 */
	private Integer shareEnablePayment;
	
	/**
	 * 有偿分享价格
	 */
	private Long sharePrice;
	
	/**
	 * 是否单次访问
	 */
	private Integer shareSingleVisit;
	
	/**
	 * 允许使用次数
	 */
	private Integer shareAllowUseNum;
	
	/**
	 * 有效天数
	 */
	private Integer shareExpiryDay;
	
	/**
	 * 是否版本控制
	 */
	private Integer versionControl;
	
	/**
	 * 是否启用广告
	 */
	private Integer adEnable;
	
	/**
	 * 广告内容
	 */
	private String adList;
	
	/**
	 * 展示相关设置
	 */
	private String displaySetting;
	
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

	/**
	 * 访问域名，非表字段
	 */
	@TableField(exist = false)
	private String visitDomain;
	
	public Long getId() {
		return id;
	}

	public String getIntegrateName() {
		return integrateName;
	}

	public String getIntegrateDesc() {
		return integrateDesc;
	}

	/**
	 * uuid and spaceUuid are plain strings with no format or uniqueness check in this class.
	 */
	public String getUuid() {
		return uuid;
	}

	public String getSpaceUuid() {
		return spaceUuid;
	}

	public Long getChargeUserId() {
		return chargeUserId;
	}

	public String getChargeUserName() {
		return chargeUserName;
	}

	public String getLogoUrl() {
		return logoUrl;
	}

	public String getIntegrateTitle() {
		return integrateTitle;
	}

	/**
	 * homePageContent and menuContent are stored as given strings; their format is neither parsed
	 * nor checked here.
	 */
	public String getHomePageContent() {
		return homePageContent;
	}

	public String getMenuContent() {
		return menuContent;
	}

	/**
	 * Integer flags such as showHomePage, shareEnablePassword and adEnable may be null. Unboxing
	 * one in a boolean test throws NullPointerException, so compare with Objects.equals(flag,
	 * expected) instead.
	 */
	public Integer getShowHomePage() {
		return showHomePage;
	}

	public Integer getIntegrateStatus() {
		return integrateStatus;
	}

	public String getStatisticsKey() {
		return statisticsKey;
	}

	public Integer getShareEnablePassword() {
		return shareEnablePassword;
	}

	/**
	 * Returned as stored. sharePassword is independent of shareEnablePassword, so a code can stay
	 * set while the flag says otherwise.
	 */
	public String getSharePassword() {
		return sharePassword;
	}

	public String getSharePasswordTips() {
		return sharePasswordTips;
	}

	public Integer getShareEnableProbation() {
		return shareEnableProbation;
	}

	public Integer getShareEnablePayment() {
		return shareEnablePayment;
	}

	/**
	 * A Long with no unit or scale recorded. Keep the same unit wherever it is written and read,
	 * as with warePrice on WikiDynamicPassword.
	 */
	public Long getSharePrice() {
		return sharePrice;
	}

	/**
	 * shareSingleVisit, shareAllowUseNum and shareExpiryDay share their types with singleVisit,
	 * allowUseNum and expiryDay on WikiDynamicPassword. No copying between the two classes happens
	 * here.
	 */
	public Integer getShareSingleVisit() {
		return shareSingleVisit;
	}

	public Integer getShareAllowUseNum() {
		return shareAllowUseNum;
	}

	public Integer getShareExpiryDay() {
		return shareExpiryDay;
	}

	public Integer getVersionControl() {
		return versionControl;
	}

	public Integer getAdEnable() {
		return adEnable;
	}

	/**
	 * adList and displaySetting are single strings. Any list or settings structure inside them is
	 * left to whoever writes and reads them, since nothing is parsed here.
	 */
	public String getAdList() {
		return adList;
	}

	public String getDisplaySetting() {
		return displaySetting;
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

	/**
	 * Because of exist = false, MyBatis-Plus never loads this field. It is null on any freshly
	 * queried row until code sets it.
	 */
	public String getVisitDomain() {
		return visitDomain;
	}

	public WikiIntegrate setId(Long id) {
		this.id = id;
		return this;
	}

	public WikiIntegrate setIntegrateName(String integrateName) {
		this.integrateName = integrateName;
		return this;
	}

	public WikiIntegrate setIntegrateDesc(String integrateDesc) {
		this.integrateDesc = integrateDesc;
		return this;
	}

	public WikiIntegrate setUuid(String uuid) {
		this.uuid = uuid;
		return this;
	}

	public WikiIntegrate setSpaceUuid(String spaceUuid) {
		this.spaceUuid = spaceUuid;
		return this;
	}

	public WikiIntegrate setChargeUserId(Long chargeUserId) {
		this.chargeUserId = chargeUserId;
		return this;
	}

	public WikiIntegrate setChargeUserName(String chargeUserName) {
		this.chargeUserName = chargeUserName;
		return this;
	}

	public WikiIntegrate setLogoUrl(String logoUrl) {
		this.logoUrl = logoUrl;
		return this;
	}

	public WikiIntegrate setIntegrateTitle(String integrateTitle) {
		this.integrateTitle = integrateTitle;
		return this;
	}

	public WikiIntegrate setHomePageContent(String homePageContent) {
		this.homePageContent = homePageContent;
		return this;
	}

	public WikiIntegrate setMenuContent(String menuContent) {
		this.menuContent = menuContent;
		return this;
	}

	public WikiIntegrate setShowHomePage(Integer showHomePage) {
		this.showHomePage = showHomePage;
		return this;
	}

	public WikiIntegrate setIntegrateStatus(Integer integrateStatus) {
		this.integrateStatus = integrateStatus;
		return this;
	}

	public WikiIntegrate setStatisticsKey(String statisticsKey) {
		this.statisticsKey = statisticsKey;
		return this;
	}

	/**
	 * Setting this flag does not touch sharePassword or sharePasswordTips; each share field
	 * changes only through its own setter.
	 */
	public WikiIntegrate setShareEnablePassword(Integer shareEnablePassword) {
		this.shareEnablePassword = shareEnablePassword;
		return this;
	}

	public WikiIntegrate setSharePassword(String sharePassword) {
		this.sharePassword = sharePassword;
		return this;
	}

	public WikiIntegrate setSharePasswordTips(String sharePasswordTips) {
		this.sharePasswordTips = sharePasswordTips;
		return this;
	}

	public WikiIntegrate setShareEnableProbation(Integer shareEnableProbation) {
		this.shareEnableProbation = shareEnableProbation;
		return this;
	}

	public WikiIntegrate setShareEnablePayment(Integer shareEnablePayment) {
		this.shareEnablePayment = shareEnablePayment;
		return this;
	}

	public WikiIntegrate setSharePrice(Long sharePrice) {
		this.sharePrice = sharePrice;
		return this;
	}

	public WikiIntegrate setShareSingleVisit(Integer shareSingleVisit) {
		this.shareSingleVisit = shareSingleVisit;
		return this;
	}

	public WikiIntegrate setShareAllowUseNum(Integer shareAllowUseNum) {
		this.shareAllowUseNum = shareAllowUseNum;
		return this;
	}

	public WikiIntegrate setShareExpiryDay(Integer shareExpiryDay) {
		this.shareExpiryDay = shareExpiryDay;
		return this;
	}

	public WikiIntegrate setVersionControl(Integer versionControl) {
		this.versionControl = versionControl;
		return this;
	}

	public WikiIntegrate setAdEnable(Integer adEnable) {
		this.adEnable = adEnable;
		return this;
	}

	public WikiIntegrate setAdList(String adList) {
		this.adList = adList;
		return this;
	}

	public WikiIntegrate setDisplaySetting(String displaySetting) {
		this.displaySetting = displaySetting;
		return this;
	}

	public WikiIntegrate setCreated(Date created) {
		this.created = created;
		return this;
	}

	public WikiIntegrate setCreateUserId(Long createUserId) {
		this.createUserId = createUserId;
		return this;
	}

	public WikiIntegrate setCreateUser(String createUser) {
		this.createUser = createUser;
		return this;
	}

	public WikiIntegrate setModified(Date modified) {
		this.modified = modified;
		return this;
	}

	public WikiIntegrate setModifyUserId(Long modifyUserId) {
		this.modifyUserId = modifyUserId;
		return this;
	}

	public WikiIntegrate setModifyUser(String modifyUser) {
		this.modifyUser = modifyUser;
		return this;
	}

	public WikiIntegrate setYn(Integer yn) {
		this.yn = yn;
		return this;
	}

	/**
	 * Changes only the in-memory object. Because the field is excluded from SQL, neither insert
	 * nor updateById stores it.
	 */
	public WikiIntegrate setVisitDomain(String visitDomain) {
		this.visitDomain = visitDomain;
		return this;
	}
	
}
