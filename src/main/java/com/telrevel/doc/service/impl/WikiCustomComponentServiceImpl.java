/*
 * Maintains custom text components and serves the status-2 ones from a cache. addComponent and
 * deleteComponent both evict the WIKI_CUSTOM_COMPONENTS cache entry after changing the table.
 * listComponentOptions reads that entry and, on a miss, loadComponents rebuilds it from live rows
 * with componentStatus 2. addComponent also requires a unique componentCode among live rows, and
 * non-blank content and template code for status 2.
 */
package com.telrevel.doc.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.telrevel.doc.data.repository.manage.entity.WikiCustomComponent;
import com.telrevel.doc.data.repository.manage.mapper.WikiCustomComponentMapper;
import com.telrevel.doc.enums.ErrorMessage;
import com.telrevel.doc.x.assertion.AssertionException;
import com.telrevel.doc.openapi.param.PageRequest;
import com.telrevel.doc.x.result.ApiResult;
import com.telrevel.doc.x.result.Result;
import com.telrevel.doc.service.WikiCustomComponentManager;
import com.telrevel.doc.user.DocUserDetails;
import com.telrevel.doc.user.UserContext;
import com.telrevel.doc.util.CacheHelper;
import com.telrevel.doc.vo.WikiCustomComponentVo;

import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * <p>
 * 文本自定义组件表 服务实现类
 * </p>
 *
 */
@Service
public class WikiCustomComponentServiceImpl extends ServiceImpl<WikiCustomComponentMapper, WikiCustomComponent> implements WikiCustomComponentManager {

    @Override
    public Result<List<WikiCustomComponent>> listComponents(WikiCustomComponent filter, PageRequest<WikiCustomComponent> pageRequest) {
        LambdaQueryWrapper<WikiCustomComponent> wrapper = new LambdaQueryWrapper<WikiCustomComponent>();
        wrapper.eq(WikiCustomComponent::getYn, 1);
        // The status condition is added only when the filter carries a status.
        wrapper.eq(filter.getComponentStatus() != null, WikiCustomComponent::getComponentStatus, filter.getComponentStatus());
        // 支持通过名称或描述搜索
        if (StringUtils.isNotBlank(filter.getComponentName())) {
            // Wrapping the two likes in and() puts them in parentheses, giving yn = 1 AND (name
            // LIKE ? OR desc LIKE ?). Without the wrap, a description match could bypass the yn
            // and status conditions. The single componentName value is matched as a substring
            // against both columns.
            wrapper.and(w -> w.like(WikiCustomComponent::getComponentName, filter.getComponentName()).or().like(WikiCustomComponent::getComponentDesc, filter.getComponentName()));
        }
        wrapper.orderByDesc(WikiCustomComponent::getId);
        Page<WikiCustomComponent> objectPage = pageRequest.toPage();
        page(objectPage, wrapper);
        return ApiResult.ok(objectPage);
    }

    /**
     * 添加修改组件
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public WikiCustomComponent addComponent(WikiCustomComponent docCustomComponent) {
        // 判断组件编码是否重复
        DocUserDetails userInfo = UserContext.getCurrentUser();
        // A blank code skips the check, so any number of components may have no code.
        if (StringUtils.isNotBlank(docCustomComponent.getComponentCode())) {
            LambdaQueryWrapper<WikiCustomComponent> wrapper = new LambdaQueryWrapper<WikiCustomComponent>();
            wrapper.eq(WikiCustomComponent::getYn, 1);
            wrapper.eq(WikiCustomComponent::getComponentCode, docCustomComponent.getComponentCode());
            // getOne expects at most one match, and by default MyBatis-Plus throws when several
            // live rows share the code.
            WikiCustomComponent one = getOne(wrapper);
            // A match counts as a conflict only when it is a different row. Editing id 5 whose
            // code already belongs to id 5 passes. A new component (id null) or id 7 reusing that
            // code fails with COMPONENT_NAME_DUPLICATE.
            if (one != null && !Objects.equals(docCustomComponent.getId(), one.getId())) {
                // 组件编码不为空的话，必须全局唯一
                throw new AssertionException(ErrorMessage.COMPONENT_NAME_DUPLICATE, docCustomComponent.getComponentCode());
            }
        }

        docCustomComponent.setModified(new Date());
        docCustomComponent.setModifyUser(userInfo.getUsername());
        docCustomComponent.setModifyUserId(userInfo.getUserId());
        if (docCustomComponent.getId() == null) {
            // 状态为2时内容和模板代码不能为空
            if (Objects.equals(docCustomComponent.getComponentStatus(), 2)) {
                if (StringUtils.isBlank(docCustomComponent.getComponentContent())) {
                    throw new AssertionException(ErrorMessage.COMPONENT_CONTENT_EMPTY);
                }
                if (StringUtils.isBlank(docCustomComponent.getTemplateCode())) {
                    throw new AssertionException(ErrorMessage.COMPONENT_TEMPLATE_CODE_EMPTY);
                }
            }
            docCustomComponent.setYn(1);
            docCustomComponent.setCreated(new Date());
            docCustomComponent.setCreateUser(userInfo.getUsername());
            docCustomComponent.setCreateUserId(userInfo.getUserId());
            save(docCustomComponent);
        } else {
            // 状态为2时内容和模板代码不能同时为空（含已保存的值）
            if (Objects.equals(docCustomComponent.getComponentStatus(), 2)) {
                // On update, a blank field in the request is accepted if the stored row already
                // has a value. For example, changing only the status to 2 passes when content and
                // template code were saved earlier.
                WikiCustomComponent byId = getById(docCustomComponent.getId());
                if (StringUtils.isBlank(docCustomComponent.getComponentContent()) && StringUtils.isBlank(byId.getComponentContent())) {
                    throw new AssertionException(ErrorMessage.COMPONENT_CONTENT_EMPTY);
                }
                if (StringUtils.isBlank(docCustomComponent.getTemplateCode()) && StringUtils.isBlank(byId.getTemplateCode())) {
                    throw new AssertionException(ErrorMessage.COMPONENT_TEMPLATE_CODE_EMPTY);
                }
            }

            updateById(docCustomComponent);
        }
        // Evicting after every write makes the next listComponentOptions call rebuild from the
        // table, so the option list reflects the change.
        CacheHelper.remove("WIKI_CUSTOM_COMPONENTS");
        return docCustomComponent;
    }

    /**
     * 删除指定组件
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public void deleteComponent(Long id) {
        WikiCustomComponent docCustomComponent = getById(id);
        if (docCustomComponent == null) {
            throw new AssertionException(ErrorMessage.RECORD_NOT_FOUND);
        }
        removeById(id);
        CacheHelper.remove("WIKI_CUSTOM_COMPONENTS");
    }

    @Override
    public WikiCustomComponent updateComponent(WikiCustomComponent customComponent) {
        // Returns the stored row for the argument's id, or throws RECORD_NOT_FOUND when it is
        // absent. The argument's other fields are not read.
        WikiCustomComponent byId = getById(customComponent.getId());
        if (byId == null) {
            throw new AssertionException(ErrorMessage.RECORD_NOT_FOUND);
        }
        return byId;
    }



    @Override
    public List<WikiCustomComponentVo> listComponentOptions() {
        List<WikiCustomComponentVo> customComponentVoList = CacheHelper.getList("WIKI_CUSTOM_COMPONENTS", WikiCustomComponentVo.class);
        // Fast path without locking: a non-empty cached list is returned as is.
        if (CollectionUtils.isNotEmpty(customComponentVoList)) {
            return customComponentVoList;
        }
        return loadComponents();
    }

    /**
     * synchronized plus the repeated cache read forms a double check. Callers that all missed wait
     * for the lock, and those after the first find the rebuilt list instead of querying again. The
     * lock is on this bean instance, so it serializes rebuilds only within one process. An empty
     * result is cached but still counts as a miss, so with no status-2 components every call
     * queries the table.
     */
    public synchronized List<WikiCustomComponentVo> loadComponents() {
        List<WikiCustomComponentVo> customComponentVoList = CacheHelper.getList("WIKI_CUSTOM_COMPONENTS", WikiCustomComponentVo.class);
        if (CollectionUtils.isNotEmpty(customComponentVoList)) {
            return customComponentVoList;
        }
        LambdaQueryWrapper<WikiCustomComponent> wrapper = new LambdaQueryWrapper<WikiCustomComponent>();
        wrapper.eq(WikiCustomComponent::getYn, 1);
        wrapper.eq(WikiCustomComponent::getComponentStatus, 2);
        wrapper.orderByDesc(WikiCustomComponent::getId);
        // Each live status-2 entity is copied into a view object, newest id first, before the list
        // is cached.
        customComponentVoList = list(wrapper).stream().map(WikiCustomComponentVo::new).collect(Collectors.toList());
        CacheHelper.put("WIKI_CUSTOM_COMPONENTS", customComponentVoList);
        return customComponentVoList;
    }
}
