/*
 * Manages API environment rows: paged listing of live rows, insert-or-update stamped with the
 * current user, removal after an existence check, and a per-space list of shared environments.
 * Live rows carry yn 1. listEnvironments also requires shareEnv 1 and orders by seqNo, so callers
 * get one space's shared environments in sequence order.
 */
package com.telrevel.doc.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.telrevel.doc.data.repository.manage.entity.WikiApiEnvironment;
import com.telrevel.doc.data.repository.manage.mapper.WikiApiEnvironmentMapper;
import com.telrevel.doc.enums.ErrorMessage;
import com.telrevel.doc.x.assertion.AssertionException;
import com.telrevel.doc.openapi.param.PageRequest;
import com.telrevel.doc.service.WikiApiEnvironmentManager;
import com.telrevel.doc.user.DocUserDetails;
import com.telrevel.doc.user.UserContext;

import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * <p>
 * Api环境表 服务实现类
 * </p>
 *
 */
@Service
public class WikiApiEnvironmentServiceImpl extends ServiceImpl<WikiApiEnvironmentMapper, WikiApiEnvironment> implements WikiApiEnvironmentManager {

    @Override
    public IPage<WikiApiEnvironment> pageEnvironments(WikiApiEnvironment filter, PageRequest<WikiApiEnvironment> pageRequest) {
        LambdaQueryWrapper<WikiApiEnvironment> wrapper = new QueryWrapper<WikiApiEnvironment>().lambda();
        // Only live rows are paged, newest id first.
        wrapper.eq(WikiApiEnvironment::getYn, 1);
        wrapper.orderByDesc(WikiApiEnvironment::getId);
        return page(pageRequest.toPage(), wrapper);
    }

    /**
     * 提交修改ApiEnvironmentService
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public WikiApiEnvironment addEnvironment(WikiApiEnvironment docApiEnvironment) {
        // The current user must exist because its name and id are read directly. The create stamps
        // and yn 1 are applied only when the id is null.
        DocUserDetails userInfo = UserContext.getCurrentUser();
        docApiEnvironment.setModified(new Date());
        docApiEnvironment.setModifyUser(userInfo.getUsername());
        docApiEnvironment.setModifyUserId(userInfo.getUserId());
        if (docApiEnvironment.getId() == null) {
            docApiEnvironment.setYn(1);
            docApiEnvironment.setCreated(new Date());
            docApiEnvironment.setCreateUser(userInfo.getUsername());
            docApiEnvironment.setCreateUserId(userInfo.getUserId());
            save(docApiEnvironment);
        } else {
            updateById(docApiEnvironment);
        }
        return docApiEnvironment;
    }

    /**
     * 删除指定ApiEnvironmentService
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public void deleteEnvironment(Long id) {
        WikiApiEnvironment docApiEnvironment = getById(id);
        // A missing id raises RECORD_NOT_FOUND before removeById is reached, inside a transaction
        // that rolls back on any exception.
        if (docApiEnvironment == null) {
            throw new AssertionException(ErrorMessage.RECORD_NOT_FOUND);
        }
        removeById(id);
    }

    @Override
    public List<WikiApiEnvironment> listEnvironments(Long spaceId) {
        // Returns the live, shared environments of one space in ascending seqNo order, leaving out
        // environments whose shareEnv is not 1. With a null spaceId the condition becomes an
        // equality with NULL in SQL, which matches no row, so the list is empty.
        LambdaQueryWrapper<WikiApiEnvironment> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(WikiApiEnvironment::getYn, 1);
        wrapper.eq(WikiApiEnvironment::getShareEnv, 1);
        wrapper.eq(WikiApiEnvironment::getSpaceId, spaceId);
        wrapper.orderByAsc(WikiApiEnvironment::getSeqNo);
        return list(wrapper);
    }
}
