/*
 * Pages, saves and deletes space background records. Paging returns rows with yn = 1, newest id
 * first. Saving stamps modifier fields from the current user and either inserts or updates
 * depending on whether an id is present. Deleting checks that the row exists first.
 */
package com.telrevel.doc.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.telrevel.doc.data.repository.manage.entity.WikiSpaceBackground;
import com.telrevel.doc.data.repository.manage.mapper.WikiSpaceBackgroundMapper;
import com.telrevel.doc.enums.ErrorMessage;
import com.telrevel.doc.x.assertion.AssertionException;
import com.telrevel.doc.user.DocUserDetails;
import com.telrevel.doc.user.UserContext;

import java.util.Date;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * <p>
 * 知识库背景信息表 服务实现类
 * </p>
 *
 */
@Service
public class WikiSpaceBackgroundServiceImpl extends ServiceImpl<WikiSpaceBackgroundMapper, WikiSpaceBackground> implements com.telrevel.doc.service.WikiSpaceBackgroundManager {

	@Override
	public IPage<WikiSpaceBackground> pageBackgrounds(WikiSpaceBackground record, com.telrevel.doc.openapi.param.PageRequest<WikiSpaceBackground> pageRequest) {
		LambdaQueryWrapper<WikiSpaceBackground> wrapper = new QueryWrapper<WikiSpaceBackground>().lambda();
		// Only rows flagged yn = 1 are listed; new rows get that flag in addBackground.
		wrapper.eq(WikiSpaceBackground::getYn, 1);
		wrapper.orderByDesc(WikiSpaceBackground::getId);
		return this.page(pageRequest.toPage(), wrapper);
	}

	@Transactional(rollbackFor = Exception.class)
    @Override
	public WikiSpaceBackground addBackground(WikiSpaceBackground record) {
		DocUserDetails currentUser = UserContext.getCurrentUser();
		// The modified fields are stamped on both the insert and the update path.
		record.setModified(new Date());
		record.setModifyUser(currentUser.getUsername());
		record.setModifyUserId(currentUser.getUserId());
		// A null id means insert, which also sets yn = 1 and the creator fields. Otherwise
		// updateById writes the fields supplied on the record.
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
	public void deleteBackground(Long id) {
		WikiSpaceBackground record = this.getById(id);
		// A missing id raises RECORD_NOT_FOUND instead of letting removeById quietly affect no
		// rows.
		if (record == null) {
			throw new AssertionException(ErrorMessage.RECORD_NOT_FOUND);
		}
		this.removeById(id);
	}
}
