/*
 * Stores AI question-and-answer records, soft-deleted through the yn flag (1 live, 0 deleted) and
 * stamped with the acting user from UserContext. A chat flow first calls createAnswer, which
 * inserts the question and returns the generated id. It then calls updateAnswerContent with that
 * id once the answer text and its source pages are known. pageRecords, addRecord and deleteRecord
 * list and maintain the same rows.
 */
package com.telrevel.doc.service.impl;

import com.alibaba.fastjson2.JSON;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.telrevel.doc.data.repository.manage.entity.AiAnswerRecord;
import com.telrevel.doc.data.repository.manage.mapper.AiAnswerRecordMapper;
import com.telrevel.doc.ai.chat2.AiChatsStreamParam;
import com.telrevel.doc.ai.chat2.AiSourcePage;
import com.telrevel.doc.enums.ErrorMessage;
import com.telrevel.doc.x.assertion.AssertionException;
import com.telrevel.doc.openapi.param.PageRequest;
import com.telrevel.doc.x.result.ApiResult;
import com.telrevel.doc.x.result.Result;
import com.telrevel.doc.service.AiAnswerRecordService;
import com.telrevel.doc.user.DocUserDetails;
import com.telrevel.doc.user.UserContext;

import java.util.Date;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * <p>
 * AI回答记录表 服务实现类
 * </p>
 *
 */
@Service
public class AiAnswerRecordServiceImpl extends ServiceImpl<AiAnswerRecordMapper, AiAnswerRecord> implements AiAnswerRecordService {

    @Override
    public Result<List<AiAnswerRecord>> pageRecords(AiAnswerRecord filter,PageRequest<AiAnswerRecord> pageRequest) {
        // Only live rows are listed. questionFrom narrows the result when it is given, and the
        // newest ids come first.
        LambdaQueryWrapper<AiAnswerRecord> wrapper = new QueryWrapper<AiAnswerRecord>().lambda();
        wrapper.eq(AiAnswerRecord::getYn, 1);
        wrapper.eq(filter.getQuestionFrom() != null, AiAnswerRecord::getQuestionFrom, filter.getQuestionFrom());
        // 按创建时间和修改时间范围筛选
        if (filter.getCreated() != null && filter.getModified() != null) {
            // The range applies only when both bounds are set. It compares the lower bound with
            // created but the upper bound with modified, so a row qualifies when it was created at
            // or after the first value and last modified at or before the second.
            wrapper.ge(AiAnswerRecord::getCreated, filter.getCreated()).le(AiAnswerRecord::getModified, filter.getModified());
        }
        wrapper.orderByDesc(AiAnswerRecord::getId);
        Page<AiAnswerRecord> objectPage = pageRequest.toPage();
        // page fills objectPage in place with the rows and the total, so the local page object is
        // what gets handed to ApiResult.ok.
        page(objectPage, wrapper);
        return ApiResult.ok(objectPage);
    }

    /**
     * 新增或修改AI回答记录
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public AiAnswerRecord addRecord(AiAnswerRecord aiAnswerRecord) {
        // A current user must be present because its name and id are read directly. The modify
        // fields are set on every call, while yn and the create fields are set only on insert.
        DocUserDetails userInfo = UserContext.getCurrentUser();
        aiAnswerRecord.setModified(new Date());
        aiAnswerRecord.setModifyUser(userInfo.getUsername());
        aiAnswerRecord.setModifyUserId(userInfo.getUserId());
        // A null id means insert. Any other id updates that row, so callers edit a record by
        // passing its stored id back.
        if (aiAnswerRecord.getId() == null) {
            aiAnswerRecord.setYn(1);
            aiAnswerRecord.setCreated(new Date());
            aiAnswerRecord.setCreateUser(userInfo.getUsername());
            aiAnswerRecord.setCreateUserId(userInfo.getUserId());
            save(aiAnswerRecord);
        } else {
            updateById(aiAnswerRecord);
        }
        return aiAnswerRecord;
    }

    /**
     * 删除指定AI回答记录表
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public void deleteRecord(Long id) {
        AiAnswerRecord aiAnswerRecord = getById(id);
        if (aiAnswerRecord == null) {
            throw new AssertionException(ErrorMessage.RECORD_NOT_FOUND);
        }
        DocUserDetails userInfo = UserContext.getCurrentUser();
        // A fresh entity carrying only id, yn 0 and the modify fields is written. Under
        // MyBatis-Plus's default not-null update strategy the other columns keep their values, and
        // the row stays in the table as a soft delete.
        aiAnswerRecord = new AiAnswerRecord();
        aiAnswerRecord.setId(id);
        aiAnswerRecord.setYn(0);
        aiAnswerRecord.setModified(new Date());
        aiAnswerRecord.setModifyUser(userInfo.getUsername());
        aiAnswerRecord.setModifyUserId(userInfo.getUserId());
        updateById(aiAnswerRecord);
    }

    @Override
    public Long createAnswer(AiChatsStreamParam aiChatsStreamParam) {
        // 创建记录
        AiAnswerRecord aiAnswerRecord = new AiAnswerRecord();
        aiAnswerRecord.setQuestion(aiChatsStreamParam.getQuestion());
        // 空间ID
        aiAnswerRecord.setSpaceId(aiChatsStreamParam.getSpaceId());
        // 空间的UUID
        aiAnswerRecord.setSpaceUuid(aiChatsStreamParam.getSpace());
        aiAnswerRecord.setIntegrateUuid(aiChatsStreamParam.getIntegrate());
        aiAnswerRecord.setYn(1);
        aiAnswerRecord.setModified(new Date());
        aiAnswerRecord.setCreated(new Date());
        // Unlike addRecord, this method allows a missing user.
        DocUserDetails userInfo = UserContext.getCurrentUser();
        // questionFrom records the caller: 1 for a logged-in user, 3 for an OpenAPI call without a
        // user, and 2 for any other anonymous call. A logged-in user wins even when isFromOpenApi
        // is true.
        if (userInfo != null) {
            aiAnswerRecord.setQuestionFrom(1);
            aiAnswerRecord.setModifyUser(userInfo.getUsername());
            aiAnswerRecord.setModifyUserId(userInfo.getUserId());
            aiAnswerRecord.setCreateUser(userInfo.getUsername());
            aiAnswerRecord.setCreateUserId(userInfo.getUserId());
        } else if (aiChatsStreamParam.isFromOpenApi()) {
            aiAnswerRecord.setQuestionFrom(3);
        } else {
            aiAnswerRecord.setQuestionFrom(2);
        }
        save(aiAnswerRecord);
        // save writes the generated key back onto the entity, so the returned id is the one to
        // pass to updateAnswerContent later.
        return aiAnswerRecord.getId();
    }

    @Override
    public void updateAnswerContent(Long id, String answerContent, List<AiSourcePage> sourcePageList) {
        // Only answer, sourcePages and modified are set. With the default not-null strategy, the
        // question, user and space columns stay as createAnswer wrote them.
        AiAnswerRecord aiAnswerRecord = new AiAnswerRecord();
        aiAnswerRecord.setId(id);
        aiAnswerRecord.setAnswer(answerContent);
        // A null or empty list leaves sourcePages unset, so the stored value is unchanged.
        // Otherwise the whole list is stored as one JSON array string.
        if (CollectionUtils.isNotEmpty(sourcePageList)) {
            aiAnswerRecord.setSourcePages(JSON.toJSONString(sourcePageList));
        }
        aiAnswerRecord.setModified(new Date());
        updateById(aiAnswerRecord);
    }
}
