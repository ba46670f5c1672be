/*
 * Stores and reads AI application chat message records through MyBatis-Plus. The page query
 * returns rows whose yn flag is 1, highest id first. The insert-or-update branches on whether the
 * incoming record already has an id, and the delete first checks that the record exists.
 */
package com.telrevel.doc.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.telrevel.doc.data.repository.manage.entity.AiAppChatMsg;
import com.telrevel.doc.data.repository.manage.mapper.AiAppChatMsgMapper;
import com.telrevel.doc.enums.ErrorMessage;
import com.telrevel.doc.openapi.param.PageRequest;
import com.telrevel.doc.service.AiAppChatMsgManager;
import com.telrevel.doc.x.assertion.AssertionException;

import java.util.Date;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class AiAppChatMsgServiceImpl extends ServiceImpl<AiAppChatMsgMapper, AiAppChatMsg> implements AiAppChatMsgManager {

    @Override
    public IPage<AiAppChatMsg> pageChatMsgs(AiAppChatMsg where, PageRequest<AiAppChatMsg> pageRequest) {
        LambdaQueryWrapper<AiAppChatMsg> wrapper = new QueryWrapper<AiAppChatMsg>().lambda();
        // Only rows with yn = 1 are listed, and new records get yn = 1 in addChatMsg, so they
        // appear here.
        wrapper.eq(AiAppChatMsg::getYn, 1);
        wrapper.orderByDesc(AiAppChatMsg::getId);
        return this.page(pageRequest.toPage(), wrapper);
    }

    /**
     * 创建或更新ai应用聊天信息记录
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public AiAppChatMsg addChatMsg(AiAppChatMsg param) {
        // A null id marks a new record, and yn and created are set only in this branch, so an
        // update never sets them itself.
        if (param.getId() == null) {
            param.setYn(1);
            param.setCreated(new Date());
            this.save(param);
        } else {
            this.updateById(param);
        }
        return param;
    }

    /**
     * 删除某个ai应用聊天信息记录
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void deleteChatMsg(Long id) {
        // Looking the record up first turns an unknown id into RECORD_NOT_FOUND rather than a
        // remove that affects no row.
        AiAppChatMsg wikiChatMsg = this.getById(id);
        if (wikiChatMsg == null) {
            throw new AssertionException(ErrorMessage.RECORD_NOT_FOUND);
        }
        this.removeById(id);
    }
}
