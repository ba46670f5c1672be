/*
 * Holds one row of the wiki_custom_component table for MyBatis-Plus. A row is a component with a
 * code and a name, plus its description, content and status, the template code it is tied to,
 * create and modify audit fields, and a deletion flag. The mapper builds its SQL from the
 * @TableName value and the fields. Unannotated fields map to columns by the default
 * camelCase-to-underscore rule, so renaming a field renames the column it reads. Every setter
 * returns this, so a row can be filled in one chained expression such as new
 * WikiCustomComponent().setComponentCode(c).setComponentName(n).
 */
package com.telrevel.doc.data.repository.manage.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;
import java.util.Date;

/**
 * Wiki自定义组件
 */
@TableName("wiki_custom_component")
public class WikiCustomComponent implements Serializable {
    /**
     * Kept fixed at 1L so serialized instances stay readable after fields are added. Changing it
     * makes previously serialized objects fail to deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    /**
     * id，自增主键
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    /**
     * 组件代码
     */
    private String componentCode;

    /**
     * 组件名
     */
    private String componentName;

    /**
     * 组件描述
     */
    private String componentDesc;

    /**
     * 组件内容
     */
    private String componentContent;

    /**
     * 组件状态
     */
    private Integer componentStatus;

    /**
     * 模板代码
     */
    private String templateCode;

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
     * Null until the row is inserted. With IdType.AUTO the database assigns the key and
     * MyBatis-Plus writes it back into this field after insert.
     */
    public Long getId() {
        return id;
    }

    /**
     * An AUTO key needs no value before insert. For updateById, this value selects the row to
     * change.
     */
    public WikiCustomComponent setId(Long id) {
        this.id = id;
        return this;
    }

    public String getComponentCode() {
        return componentCode;
    }

    public WikiCustomComponent setComponentCode(String componentCode) {
        this.componentCode = componentCode;
        return this;
    }

    public String getComponentName() {
        return componentName;
    }

    public WikiCustomComponent setComponentName(String componentName) {
        this.componentName = componentName;
        return this;
    }

    public String getComponentDesc() {
        return componentDesc;
    }

    public WikiCustomComponent setComponentDesc(String componentDesc) {
        this.componentDesc = componentDesc;
        return this;
    }

    public String getComponentContent() {
        return componentContent;
    }

    public WikiCustomComponent setComponentContent(String componentContent) {
        this.componentContent = componentContent;
        return this;
    }

    /**
     * Integer rather than int, so null is possible. Under MyBatis-Plus's default field strategy, a
     * null field is left out of updateById and the stored value is kept.
     */
    public Integer getComponentStatus() {
        return componentStatus;
    }

    public WikiCustomComponent setComponentStatus(Integer componentStatus) {
        this.componentStatus = componentStatus;
        return this;
    }

    public String getTemplateCode() {
        return templateCode;
    }

    /**
     * No relation annotation ties templateCode to another entity, so it is read and written as an
     * ordinary string column.
     */
    public WikiCustomComponent setTemplateCode(String templateCode) {
        this.templateCode = templateCode;
        return this;
    }

    public Date getCreated() {
        return created;
    }

    public WikiCustomComponent setCreated(Date created) {
        this.created = created;
        return this;
    }

    public Long getCreateUserId() {
        return createUserId;
    }

    public WikiCustomComponent setCreateUserId(Long createUserId) {
        this.createUserId = createUserId;
        return this;
    }

    public String getCreateUser() {
        return createUser;
    }

    public WikiCustomComponent setCreateUser(String createUser) {
        this.createUser = createUser;
        return this;
    }

    public Date getModified() {
        return modified;
    }

    /**
     * No auto-fill annotation is declared on created or modified, so nothing in this class sets
     * them; callers supply the times before insert or update.
     */
    public WikiCustomComponent setModified(Date modified) {
        this.modified = modified;
        return this;
    }

    public Long getModifyUserId() {
        return modifyUserId;
    }

    public WikiCustomComponent setModifyUserId(Long modifyUserId) {
        this.modifyUserId = modifyUserId;
        return this;
    }

    public String getModifyUser() {
        return modifyUser;
    }

    public WikiCustomComponent setModifyUser(String modifyUser) {
        this.modifyUser = modifyUser;
        return this;
    }

    public Integer getYn() {
        return yn;
    }

    public WikiCustomComponent setYn(Integer yn) {
        this.yn = yn;
        return this;
    }
}
