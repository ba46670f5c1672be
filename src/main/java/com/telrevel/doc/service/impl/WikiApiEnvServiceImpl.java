/*
 * Lists, upserts and removes API service link rows that carry a yn live flag and creator/modifier
 * stamps taken from UserContext. Paging shows live rows newest first. addService inserts when the
 * id is null and updates otherwise, and deleteService checks that the row exists before removing
 * it.
 */
package com.telrevel.doc.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.telrevel.doc.data.repository.manage.entity.WikiApiEnvService;
import com.telrevel.doc.data.repository.manage.mapper.WikiApiEnvServiceMapper;
import com.telrevel.doc.enums.ErrorMessage;
import com.telrevel.doc.x.assertion.AssertionException;
import com.telrevel.doc.openapi.param.PageRequest;
import com.telrevel.doc.service.WikiApiEnvServiceManager;
import com.telrevel.doc.service.WikiApiEnvironmentManager;
import com.telrevel.doc.user.DocUserDetails;
import com.telrevel.doc.user.UserContext;

import java.util.Date;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * <p>
 * Api关联服务表 服务实现类
 * </p>
 *
 */
@Service
public class WikiApiEnvServiceImpl extends ServiceImpl<WikiApiEnvServiceMapper, WikiApiEnvService> implements WikiApiEnvServiceManager {
    @Resource
    WikiApiEnvironmentManager environmentService;


    @Override
    public IPage<WikiApiEnvService> pageServices(WikiApiEnvService filter, PageRequest<WikiApiEnvService> pageRequest) {
        LambdaQueryWrapper<WikiApiEnvService> wrapper = new QueryWrapper<WikiApiEnvService>().lambda();
        // Only rows with yn 1 appear, ordered by id descending.
        wrapper.eq(WikiApiEnvService::getYn, 1);
        wrapper.orderByDesc(WikiApiEnvService::getId);
        return page(pageRequest.toPage(), wrapper);
    }

    /**
     * 提交修改ApiServiceService
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public WikiApiEnvService addService(WikiApiEnvService docApiService) {
        // A current user is required, since its name and id are read directly for the audit
        // fields.
        DocUserDetails userInfo = UserContext.getCurrentUser();
        docApiService.setModified(new Date());
        docApiService.setModifyUser(userInfo.getUsername());
        docApiService.setModifyUserId(userInfo.getUserId());
        // New rows get yn 1 and the create stamps. For an existing id, only the modify stamps are
        // set here before updateById.
        if (docApiService.getId() == null) {
            docApiService.setYn(1);
            docApiService.setCreated(new Date());
            docApiService.setCreateUser(userInfo.getUsername());
            docApiService.setCreateUserId(userInfo.getUserId());
            save(docApiService);
        } else {
            updateById(docApiService);
        }
        return docApiService;
    }

    /**
     * 删除指定ApiServiceService
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public void deleteService(Long id) {
        WikiApiEnvService docApiService = getById(id);
        // Reading the row first turns a missing id into RECORD_NOT_FOUND. The check and the
        // removal run in one transaction that rolls back on any exception.
        if (docApiService == null) {
            throw new AssertionException(ErrorMessage.RECORD_NOT_FOUND);
        }
        removeById(id);
    }
}
