/*
 * Records webhook log rows and answers whether a matching log was written recently.
 * retryWebhookLog counts rows with the same webhook, event type and creating user within a given
 * number of minutes. Writes set yn and the created time only on insert, and deletions check that
 * the row exists first.
 */
package com.telrevel.doc.service.impl;

import cn.hutool.core.date.DateField;
import cn.hutool.core.date.DateTime;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.telrevel.doc.data.repository.manage.entity.WikiWebhookLog;
import com.telrevel.doc.data.repository.manage.mapper.WikiWebhookLogMapper;
import com.telrevel.doc.enums.ErrorMessage;
import com.telrevel.doc.x.assertion.AssertionException;
import com.telrevel.doc.openapi.param.PageRequest;
import com.telrevel.doc.service.WikiWebhookLogManager;

import java.util.Date;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * <p>
 * Webhook日志 服务实现类
 * </p>
 *
 */
@Service
public class WikiWebhookLogServiceImpl extends ServiceImpl<WikiWebhookLogMapper, WikiWebhookLog> implements WikiWebhookLogManager {

	@Override
	public IPage<WikiWebhookLog> pageWebhookLogs(WikiWebhookLog vo, PageRequest<WikiWebhookLog> pageRequest) {
		LambdaQueryWrapper<WikiWebhookLog> queryWrapper = new QueryWrapper<WikiWebhookLog>().lambda();
		// Only rows with yn equal to 1 are paged, newest id first.
		queryWrapper.eq(WikiWebhookLog::getYn, 1);
		queryWrapper.orderByDesc(WikiWebhookLog::getId);
		return this.page(pageRequest.toPage(), queryWrapper);
	}


	@Override
	@Transactional(rollbackFor = Exception.class)
	public WikiWebhookLog addWebhookLog(WikiWebhookLog webhookLog) {
		// A null id inserts the row with yn 1 and the current time as created; otherwise the row
		// is updated by id with no time stamp.
		if (webhookLog.getId() == null) {
			webhookLog.setYn(1);
			webhookLog.setCreated(new Date());
			this.save(webhookLog);
		} else {
			this.updateById(webhookLog);
		}
		return webhookLog;
	}

	@Override
	@Transactional(rollbackFor = Exception.class)
	public void deleteWebhookLog(Long id) {
		// An unknown id raises RECORD_NOT_FOUND before the removal.
		WikiWebhookLog webhookLog = this.getById(id);
		if (webhookLog == null) {
			throw new AssertionException(ErrorMessage.RECORD_NOT_FOUND);
		}
		this.removeById(id);
	}

	@Override
	public boolean retryWebhookLog(WikiWebhookLog webhookLog, Integer minute) {
		// Returns true when at least one log with yn 1 matches the webhook id, event type and
		// creating user and was created after now minus the given minutes. With minute 5, only
		// rows newer than five minutes ago count.
		LambdaQueryWrapper<WikiWebhookLog> queryWrapper = new LambdaQueryWrapper<WikiWebhookLog>();
		queryWrapper.eq(WikiWebhookLog::getWebhookId, webhookLog.getWebhookId());
		queryWrapper.eq(WikiWebhookLog::getEventType, webhookLog.getEventType());
		queryWrapper.eq(WikiWebhookLog::getCreateUserId, webhookLog.getCreateUserId());
		queryWrapper.gt(WikiWebhookLog::getCreated, DateTime.now().offset(DateField.MINUTE, -minute));
		queryWrapper.eq(WikiWebhookLog::getYn, 1);
		long count = this.count(queryWrapper);
		return count > 0;
	}
}
