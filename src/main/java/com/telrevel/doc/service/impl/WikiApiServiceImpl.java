/*
 * Lists, upserts and removes API service rows, each stamped with the acting user from UserContext
 * and kept live by yn 1. A null id on addApiService means insert with create stamps, and any other
 * id means update. deleteApiService reads the row first so that unknown ids fail.
 */
package com.telrevel.doc.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.telrevel.doc.data.repository.manage.entity.WikiApiService;
import com.telrevel.doc.data.repository.manage.mapper.WikiApiServiceMapper;
import com.telrevel.doc.enums.ErrorMessage;
import com.telrevel.doc.x.assertion.AssertionException;
import com.telrevel.doc.openapi.param.PageRequest;
import com.telrevel.doc.service.WikiApiServiceManager;
import com.telrevel.doc.user.DocUserDetails;
import com.telrevel.doc.user.UserContext;

import java.util.Date;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * <p>
 * Api服务表 服务实现类
 * </p>
 *
 */
@Service
public class WikiApiServiceImpl extends ServiceImpl<WikiApiServiceMapper, WikiApiService> implements WikiApiServiceManager {

    @Override
    public IPage<WikiApiService> pageApiServices(WikiApiService filter, PageRequest<WikiApiService> pageRequest) {
        LambdaQueryWrapper<WikiApiService> wrapper = new QueryWrapper<WikiApiService>().lambda();
        // Only live rows appear, ordered by id descending.
        wrapper.eq(WikiApiService::getYn, 1);
        wrapper.orderByDesc(WikiApiService::getId);
        return page(pageRequest.toPage(), wrapper);
    }


    @Transactional(rollbackFor = Exception.class)
    @Override
    public WikiApiService addApiService(WikiApiService docApiServer) {
        // A current user must be present, because its name and id are read without a check.
        DocUserDetails userInfo = UserContext.getCurrentUser();
        docApiServer.setModified(new Date());
        docApiServer.setModifyUser(userInfo.getUsername());
        docApiServer.setModifyUserId(userInfo.getUserId());
        // Only inserts receive yn 1 and the create stamps. An update sets just the modify stamps
        // on top of what the caller sent.
        if (docApiServer.getId() == null) {
            docApiServer.setYn(1);
            docApiServer.setCreated(new Date());
            docApiServer.setCreateUser(userInfo.getUsername());
            docApiServer.setCreateUserId(userInfo.getUserId());
            save(docApiServer);
        } else {
            updateById(docApiServer);
        }
        return docApiServer;
    }


    @Transactional(rollbackFor = Exception.class)
    @Override
    public void deleteApiService(Long id) {
        WikiApiService docApiServer = getById(id);
        // An unknown id raises RECORD_NOT_FOUND, and the transaction rolls back on any exception.
        if (docApiServer == null) {
            throw new AssertionException(ErrorMessage.RECORD_NOT_FOUND);
        }
        removeById(id);
    }
}
