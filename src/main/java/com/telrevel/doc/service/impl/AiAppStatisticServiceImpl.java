/*
 * Pages and deletes AI statistic rows; the rows themselves are accumulated by AiAppChatServiceImpl
 * through the mapper's addChatCount.
 */
package com.telrevel.doc.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.telrevel.doc.data.repository.manage.entity.AiAppStatistic;
import com.telrevel.doc.data.repository.manage.mapper.AiAppStatisticMapper;
import com.telrevel.doc.enums.ErrorMessage;
import com.telrevel.doc.x.assertion.AssertionException;
import com.telrevel.doc.openapi.param.PageRequest;
import com.telrevel.doc.service.AiAppStatisticManager;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * <p>
 * AI统计表 服务实现类
 * </p>
 *
 */
@Service
public class AiAppStatisticServiceImpl extends ServiceImpl<AiAppStatisticMapper, AiAppStatistic> implements AiAppStatisticManager {

	@Override
	public IPage<AiAppStatistic> pageAppStatistics(AiAppStatistic vo, PageRequest<AiAppStatistic> pageRequest) {
		// No filter is applied, not even on yn, so every row is paged, newest id first.
		LambdaQueryWrapper<AiAppStatistic> queryWrapper = new QueryWrapper<AiAppStatistic>().lambda();
		queryWrapper.orderByDesc(AiAppStatistic::getId);
		return this.page(pageRequest.toPage(), queryWrapper);
	}

	@Override
	@Transactional(rollbackFor = Exception.class)
	public AiAppStatistic addAppStatistic(AiAppStatistic appStatistic) {
		return appStatistic;
	}

	@Override
	@Transactional(rollbackFor = Exception.class)
	public void deleteAppStatistic(Long id) {
		// An unknown id raises RECORD_NOT_FOUND before the removal.
		AiAppStatistic appStatistic = this.getById(id);
		if (appStatistic == null) {
			throw new AssertionException(ErrorMessage.RECORD_NOT_FOUND);
		}
		this.removeById(id);
	}
}
