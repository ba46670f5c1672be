package com.telrevel.doc.service;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.service.IService;
import com.telrevel.doc.openapi.param.PageRequest;
import com.telrevel.doc.data.repository.manage.entity.AiInnerStatistic;

/**
 * 用户统计信息接口
 */
public interface AiInnerStatisticService extends IService<AiInnerStatistic>  {
	
	/**
	 * 查询分页数据
	 */
	IPage<AiInnerStatistic> pageStatistics(AiInnerStatistic entity, PageRequest<AiInnerStatistic> pageRequest);

	/**
	 * 新增或修改记录
	 */
	AiInnerStatistic saveStatistic(AiInnerStatistic entity);

	/**
	 * 删除记录
	 */
	void deleteStatistic(Long id);
}
