/*
 * Provides create, read, update and delete for in-site AI chat messages: pages rows with yn = 1
 * newest first, saves by insert or update depending on whether an id is present, and deletes by id
 * after an existence check.
 */
package com.telrevel.doc.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.telrevel.doc.data.repository.manage.entity.AiInnerChatMsg;
import com.telrevel.doc.data.repository.manage.mapper.AiInnerChatMsgMapper;
import com.telrevel.doc.enums.ErrorMessage;
import com.telrevel.doc.openapi.param.PageRequest;
import com.telrevel.doc.service.AiInnerChatMsgService;
import com.telrevel.doc.x.assertion.AssertionException;

import java.util.Date;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * <p>
 * 站内AI聊天
 * </p>
 */
@Service
public class AiInnerChatMsgServiceImpl extends ServiceImpl<AiInnerChatMsgMapper, AiInnerChatMsg> implements AiInnerChatMsgService {

    /**
     * Pages every yn = 1 row, newest id first.
     */
    @Override
    public IPage<AiInnerChatMsg> pageInnerMsgs(AiInnerChatMsg msg, PageRequest<AiInnerChatMsg> pageRequest) {
        LambdaQueryWrapper<AiInnerChatMsg> wrapper = new QueryWrapper<AiInnerChatMsg>().lambda();
        wrapper.eq(AiInnerChatMsg::getYn, 1);
        wrapper.orderByDesc(AiInnerChatMsg::getId);
        return this.page(pageRequest.toPage(), wrapper);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public AiInnerChatMsg saveInnerMsg(AiInnerChatMsg msg) {
        // A new row gets yn 1 and a creation time; an existing id is updated with the fields as
        // given.
        if (msg.getId() == null) {
            msg.setYn(1);
            msg.setCreated(new Date());
            this.save(msg);
        } else {
            this.updateById(msg);
        }
        return msg;
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void deleteInnerMsg(Long id) {
        // An unknown id fails with RECORD_NOT_FOUND before any removal.
        AiInnerChatMsg msg = this.getById(id);
        if (msg == null) {
            throw new AssertionException(ErrorMessage.RECORD_NOT_FOUND);
        }
        this.removeById(id);
    }
}
