/*
 * Keeps the visit log for dynamic passwords, using the MyBatis-Plus generic service for the visit
 * entity. recordVisit builds a new record from a password id and an IP address and hands it to
 * addVisit. addVisit inserts a record that has no id and updates one that has an id. pageVisits
 * lists the visits for one password with the highest ids first, and deleteVisit checks that a
 * record exists before removing it.
 */
package com.telrevel.doc.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.telrevel.doc.enums.ErrorMessage;
import com.telrevel.doc.x.assertion.AssertionException;
import com.telrevel.doc.openapi.param.PageRequest;
import com.telrevel.doc.service.WikiDynamicPasswordVisitManager;
import com.telrevel.doc.data.repository.manage.entity.WikiDynamicPasswordVisit;
import com.telrevel.doc.data.repository.manage.mapper.WikiDynamicPasswordVisitMapper;

import java.util.Date;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class DynamicPasswordVisitServiceImpl extends ServiceImpl<WikiDynamicPasswordVisitMapper, WikiDynamicPasswordVisit>
		implements WikiDynamicPasswordVisitManager {

	@Override
	public IPage<WikiDynamicPasswordVisit> pageVisits(WikiDynamicPasswordVisit condition,
			PageRequest<WikiDynamicPasswordVisit> pageRequest) {
		// The query filters on the condition's dynamic password id exactly as given. Ordering by
		// id descending puts the highest ids on the first page.
		LambdaQueryWrapper<WikiDynamicPasswordVisit> queryWrapper = new QueryWrapper<WikiDynamicPasswordVisit>().lambda();
		queryWrapper.eq(WikiDynamicPasswordVisit::getDynamicPasswordId, condition.getDynamicPasswordId());
		queryWrapper.orderByDesc(WikiDynamicPasswordVisit::getId);
		return page(pageRequest.toPage(), queryWrapper);
	}

	@Override
	@Transactional(rollbackFor = Exception.class)
	public WikiDynamicPasswordVisit addVisit(WikiDynamicPasswordVisit visit) {
		// A null id is the only signal for insert versus update. Only the insert branch stamps the
		// created time here.
		if (visit.getId() == null) {
			// 新增
			visit.setCreated(new Date());
			save(visit);
		} else {// 编辑
			updateById(visit);
		}
		// The caller gets back the same object it passed in, not a fresh copy read from the
		// database.
		return visit;
	}

	@Override
	@Transactional(rollbackFor = Exception.class)
	public void deleteVisit(Long id) {
		WikiDynamicPasswordVisit documentDynamicPasswordVisit = getById(id);
		// Without this check, removing a missing id would do nothing and report no error. With it,
		// the caller gets RECORD_NOT_FOUND.
		if (documentDynamicPasswordVisit == null) {
			throw new AssertionException(ErrorMessage.RECORD_NOT_FOUND);
		}
		removeById(id);
	}

	@Override
	@Transactional(rollbackFor = Exception.class)
	public void recordVisit(Long dynamicPasswordId, String visitIp) {
		WikiDynamicPasswordVisit visit = new WikiDynamicPasswordVisit();
		visit.setDynamicPasswordId(dynamicPasswordId);
		visit.setVisitIp(visitIp);
		visit.setCreated(new Date());
		// The new record has no id, so addVisit always takes the insert branch and sets created
		// again. The call runs inside this method's own transaction.
		addVisit(visit);
	}

}
