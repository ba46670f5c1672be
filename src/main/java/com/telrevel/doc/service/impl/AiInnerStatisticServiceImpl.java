/*
 * Provides basic create, read, update and delete operations over AiInnerStatistic rows on top of
 * MyBatis-Plus's ServiceImpl: newest-first paging, insert-or-update by id, and delete with an
 * existence check.
 */
package com.telrevel.doc.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.telrevel.doc.data.repository.manage.entity.AiInnerStatistic;
import com.telrevel.doc.data.repository.manage.mapper.AiInnerStatisticMapper;
import com.telrevel.doc.service.AiInnerStatisticService;
import com.telrevel.doc.enums.ErrorMessage;
import com.telrevel.doc.x.assertion.AssertionException;
import com.telrevel.doc.openapi.param.PageRequest;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * AI问答统计表 服务实现类
 *
 */
@Service
public class AiInnerStatisticServiceImpl extends ServiceImpl<AiInnerStatisticMapper, AiInnerStatistic> implements AiInnerStatisticService {
	/**
	 * Pages every statistic row with no filter, ordered by descending id.
	 */
	@Override
	public IPage<AiInnerStatistic> pageStatistics(AiInnerStatistic aiInnerStatistic, PageRequest<AiInnerStatistic> pageRequest) {
		LambdaQueryWrapper<AiInnerStatistic> queryWrapper = new QueryWrapper<AiInnerStatistic>().lambda();
		queryWrapper.orderByDesc(AiInnerStatistic::getId);
		return this.page(pageRequest.toPage(), queryWrapper);
	}

	/**
	 * Uses insert when the id is null and update by id otherwise. Unlike saveInnerChat, it sets no
	 * timestamps or yn flag.
	 */
	@Override
	@Transactional(rollbackFor = Exception.class)
	public AiInnerStatistic saveStatistic(AiInnerStatistic aiInnerStatistic) {
		if (aiInnerStatistic.getId() == null) {
			this.save(aiInnerStatistic);
		} else {
			this.updateById(aiInnerStatistic);
		}
		return aiInnerStatistic;
	}

	/**
	 * An unknown id raises RECORD_NOT_FOUND instead of completing as a silent no-op.
	 */
	@Override
	@Transactional(rollbackFor = Exception.class)
	public void deleteStatistic(Long id) {
		AiInnerStatistic aiInnerStatistic = this.getById(id);
		if (aiInnerStatistic == null) {
			throw new AssertionException(ErrorMessage.RECORD_NOT_FOUND);
		}
		this.removeById(id);
	}
}
