/*
 * Maps one row of ai_app_function, a stored function with a name, a description, a visibility
 * scope, its main content, program code and parameters, plus create and modify audit columns. The
 * code and parameters are kept as plain strings and nothing here parses or checks them. Setters
 * return this for chaining, and getters hand back the stored references unchanged.
 */
package com.telrevel.doc.data.repository.manage.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;
import java.util.Date;

/**
 * The table is named by this annotation alone, and id is the only field with an explicit column
 * mapping.
 */
@TableName(value = "ai_app_function")
public class AiAppFunction implements Serializable {
    /**
     * Fixed serialization version; a mismatch with a stored stream makes deserialization fail.
     */
    private static final long serialVersionUID = 1L;
    /**
     * 自增ID
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;
    /**
     * 函数名称
     */
    private String funcName;
    /**
     * 函数描述
     */
    private String funcDesc;
    /**
     * 可见范围 1仅本人 2组内 3全部
     */
    private Integer visibleRang;
    /**
     * 函数主要内容
     */
    private String funcMain;
    /**
     * 函数程序代码
     */
    private String funcCode;
    /**
     * 函数程序参数
     */
    private String funcParams;
    /**
     * 创建日期
     */
    private Date created;
    /**
     * 创建用户
     */
    private Long createUserId;
    /**
     * 创建用户名称
     */
    private String createUser;
    /**
     * 修改日期
     */
    private Date modified;
    /**
     * 修改用户
     */
    private Long modifyUserId;
    /**
     * 修改用户名称
     */
    private String modifyUser;
    /**
     * 是否有效：1有效 0无效
     */
    private Integer yn;
    public Long getId() {
        return id;
    }
    public String getFuncName() {
        return funcName;
    }
    public String getFuncDesc() {
        return funcDesc;
    }
    /**
     * The field name is used as it stands; the value is an Integer with no range check, so the
     * documented 1, 2 and 3 are kept only by callers, and null passes through.
     */
    public Integer getVisibleRang() {
        return visibleRang;
    }
    public String getFuncMain() {
        return funcMain;
    }
    /**
     * Returns the code text exactly as stored, with no parsing, escaping or validation in this
     * class.
     */
    public String getFuncCode() {
        return funcCode;
    }
    public String getFuncParams() {
        return funcParams;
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
    public AiAppFunction setId(Long id) {
        this.id = id;
        return this;
    }
    public AiAppFunction setFuncName(String funcName) {
        this.funcName = funcName;
        return this;
    }
    public AiAppFunction setFuncDesc(String funcDesc) {
        this.funcDesc = funcDesc;
        return this;
    }
    public AiAppFunction setVisibleRang(Integer visibleRang) {
        this.visibleRang = visibleRang;
        return this;
    }
    public AiAppFunction setFuncMain(String funcMain) {
        this.funcMain = funcMain;
        return this;
    }
    public AiAppFunction setFuncCode(String funcCode) {
        this.funcCode = funcCode;
        return this;
    }
    /**
     * From this class's side the parameters are free text, so whatever format readers expect must
     * already be built before this setter is called.
     */
    public AiAppFunction setFuncParams(String funcParams) {
        this.funcParams = funcParams;
        return this;
    }
    public AiAppFunction setCreated(Date created) {
        this.created = created;
        return this;
    }
    public AiAppFunction setCreateUserId(Long createUserId) {
        this.createUserId = createUserId;
        return this;
    }
    public AiAppFunction setCreateUser(String createUser) {
        this.createUser = createUser;
        return this;
    }
    /**
     * This class does not refresh modified on its own, so a change must set it together with
     * modifyUserId and modifyUser.
     */
    public AiAppFunction setModified(Date modified) {
        this.modified = modified;
        return this;
    }
    public AiAppFunction setModifyUserId(Long modifyUserId) {
        this.modifyUserId = modifyUserId;
        return this;
    }
    public AiAppFunction setModifyUser(String modifyUser) {
        this.modifyUser = modifyUser;
        return this;
    }
    public AiAppFunction setYn(Integer yn) {
        this.yn = yn;
        return this;
    }
}
