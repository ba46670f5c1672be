package com.telrevel.doc.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.telrevel.doc.ai.chat2.AiChatsStreamParam;
import com.telrevel.doc.ai.chat2.AiSourcePage;
import com.telrevel.doc.data.repository.manage.entity.AiAnswerRecord;
import com.telrevel.doc.openapi.param.PageRequest;
import com.telrevel.doc.x.result.Result;

import java.util.List;

/**
 * <p>
 * AI回答记录表 服务类
 * </p>
 *
 */
public interface AiAnswerRecordService extends IService<AiAnswerRecord> {

    /**
     * 分页查询(智能问答和页面 回答)内容表
     */
    Result<List<AiAnswerRecord>> pageRecords(AiAnswerRecord record, PageRequest<AiAnswerRecord> pageRequest);

    /**
     * 新增(智能问答和页面 回答)内容
     */
    AiAnswerRecord addRecord(AiAnswerRecord record);

    /**
     * 删除(智能问答和页面 回答)内容
     */
    void deleteRecord(Long id);

    /**
     * 创建问答并返回记录ID
     */
    Long createAnswer(AiChatsStreamParam streamParam);

    /**
     * 更新问答内容
     */
    void updateAnswerContent(Long answerId, String answer, List<AiSourcePage> sourcePageList);
}
