/*
 * Pages, saves and deletes space groups. Paging shows only rows with yn = 1, newest id first.
 * Saving stamps modifier fields from the current user, then inserts a new row with creator fields
 * and yn = 1 or updates by id. Deleting raises an error when the id has no row.
 */
package com.telrevel.doc.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.telrevel.doc.data.repository.manage.entity.WikiSpaceGroup;
import com.telrevel.doc.data.repository.manage.mapper.WikiSpaceGroupMapper;
import com.telrevel.doc.enums.ErrorMessage;
import com.telrevel.doc.x.assertion.AssertionException;
import com.telrevel.doc.user.DocUserDetails;
import com.telrevel.doc.user.UserContext;

import java.util.Date;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * <p>
 * 知识库分组表 服务实现类
 * </p>
 *
 */
@Service
public class WikiSpaceGroupServiceImpl extends ServiceImpl<WikiSpaceGroupMapper, WikiSpaceGroup> implements com.telrevel.doc.service.WikiSpaceGroupManager {

	@Override
	public IPage<WikiSpaceGroup> pageSpaceGroups(WikiSpaceGroup record, com.telrevel.doc.openapi.param.PageRequest<WikiSpaceGroup> pageRequest) {
		LambdaQueryWrapper<WikiSpaceGroup> wrapper = new QueryWrapper<WikiSpaceGroup>().lambda();
		// Only yn = 1 groups are listed, matching the flag set on insert below.
		wrapper.eq(WikiSpaceGroup::getYn, 1);
		wrapper.orderByDesc(WikiSpaceGroup::getId);
		return this.page(pageRequest.toPage(), wrapper);
	}

	@Transactional(rollbackFor = Exception.class)
    @Override
	public WikiSpaceGroup addSpaceGroup(WikiSpaceGroup record) {
		DocUserDetails currentUser = UserContext.getCurrentUser();
		// The modifier fields are set before the branch so that inserts and updates both carry
		// them.
		record.setModified(new Date());
		record.setModifyUser(currentUser.getUsername());
		record.setModifyUserId(currentUser.getUserId());
		// A null id marks a new group. Otherwise updateById writes the caller's fields onto the
		// existing row.
		if (record.getId() == null) {
			record.setYn(1);
			record.setCreated(new Date());
			record.setCreateUser(currentUser.getUsername());
			record.setCreateUserId(currentUser.getUserId());
			save(record);
		} else {
			updateById(record);
		}
		return record;
	}

	@Transactional(rollbackFor = Exception.class)
	@Override
	public void deleteSpaceGroup(Long id) {
		WikiSpaceGroup spaceGroup = this.getById(id);
		// A missing id raises RECORD_NOT_FOUND rather than letting removeById return without
		// effect.
		if (spaceGroup == null) {
			throw new AssertionException(ErrorMessage.RECORD_NOT_FOUND);
		}
		this.removeById(id);
	}
}
