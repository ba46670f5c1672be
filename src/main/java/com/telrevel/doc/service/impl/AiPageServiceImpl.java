/*
 * Keeps page rows, segment rows and the vector store in step. Saving a page upserts it by space
 * and page id and resets its status to 0. Each delete path removes data in the same order:
 * vectors, then segments, then page rows. The asynchronous rebuild drops the vector collection and
 * reinserts every segment from the database in pages of 20, logging and skipping inserts that
 * fail.
 */
package com.telrevel.doc.service.impl;

import com.alibaba.fastjson2.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.telrevel.doc.data.repository.manage.entity.AiPage;
import com.telrevel.doc.data.repository.manage.entity.AiPageSegment;
import com.telrevel.doc.data.repository.manage.mapper.AiPageMapper;
import com.telrevel.doc.service.AiPageSegmentService;
import com.telrevel.doc.service.AiPageService;
import com.telrevel.doc.ai.enums.TaskStatus;
import com.telrevel.doc.vector.DocPage;
import com.telrevel.doc.vector.DocPageVectorStore;

import java.util.Date;
import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@Service
public class AiPageServiceImpl extends ServiceImpl<AiPageMapper, AiPage> implements AiPageService {
	private static final Logger LOG = LoggerFactory.getLogger(AiPageServiceImpl.class);

	@Resource
	DocPageVectorStore zillizService;
	@Resource
	AiPageSegmentService aiPageSegmentService;

	@Override
	public AiPage savePage(AiPage page) {
		// When both ids are given, the existing row's id is copied onto the page, so the save
		// becomes an update instead of a second insert. getOne throws if more than one row
		// matches.
		if (page.getSpaceId() != null && page.getPageId() != null) {
			LambdaQueryWrapper<AiPage> queryWrapper = new QueryWrapper<AiPage>().lambda();
			queryWrapper.eq(AiPage::getSpaceId, page.getSpaceId());
			queryWrapper.eq(AiPage::getPageId, page.getPageId());
			AiPage one = this.getOne(queryWrapper);
			if (one != null) {
				page.setId(one.getId());
			}
		}
		// Every save resets the status to 0. applyPageRule later sets it from a TaskStatus.
		page.setPageStatus(0);
		page.setUpdateTime(new Date());
		if (page.getId() != null) {
			this.updateById(page);
		} else {
			// createTime is set only on insert, so updates keep the original value.
			page.setCreateTime(new Date());
			this.save(page);
		}
		return page;
	}

	@Override
	public void deletePageByKey(String spaceId) {
		zillizService.deleteByKbId(spaceId);
		aiPageSegmentService.remove(new LambdaQueryWrapper<AiPageSegment>().eq(AiPageSegment::getSpaceId, spaceId));
		this.remove(new LambdaQueryWrapper<AiPage>().eq(AiPage::getSpaceId, spaceId));
	}

	/**
	 * Removes the listed pages within the space from all three stores: vectors, segments and page
	 * rows.
	 */
	@Override
	public void updatePageTags(String spaceId, List<String> pageIds) {
		zillizService.deleteDocs(spaceId, pageIds);
		aiPageSegmentService.remove(new LambdaQueryWrapper<AiPageSegment>()
				.eq(AiPageSegment::getSpaceId, spaceId)
				.in(AiPageSegment::getPageId, pageIds));
		this.remove(new LambdaQueryWrapper<AiPage>()
				.eq(AiPage::getSpaceId, spaceId)
				.in(AiPage::getPageId, pageIds));
	}

	@Override
	public void applyPageRule(Long pageId, TaskStatus taskStatus) {
		// Only id and status are set, and updateById skips null fields, so the other columns keep
		// their values.
		AiPage update = new AiPage();
		update.setId(pageId);
		update.setPageStatus(taskStatus.getValue());
		this.updateById(update);
	}

	/**
	 * Spring runs this on another thread, so the caller returns before the rebuild finishes.
	 */
	@Async
	@Override
	public void refreshPageCache() {
		zillizService.dropCollection2();
		zillizService.initClient();

		long count = aiPageSegmentService.count();
		if (count <= 0) {
			return;
		}
		long pageSize = 20L;
		// The page count is count / 20 + 1. For 45 rows that is 3 pages; for 40 rows it is also 3,
		// and the empty third page ends the loop through the break.
		long pageIndex = count / pageSize + 1;
		LambdaQueryWrapper<AiPageSegment> queryWrapper = new LambdaQueryWrapper<>();
		queryWrapper.orderByAsc(AiPageSegment::getId);
		for (int k = 1; k <= pageIndex; k++) {
			LOG.info("开始计算第{}/{}页数据向量", k, pageIndex);
			// Passing false skips the count query. page() fills its records into this same Page
			// object.
			IPage<AiPageSegment> page = new Page<>(k, pageSize, false);
			aiPageSegmentService.page(page, queryWrapper);
			if (CollectionUtils.isEmpty(page.getRecords())) {
				break;
			}

			for (AiPageSegment record : page.getRecords()) {
				DocPage docPage = new DocPage();
				docPage.setKbId(record.getSpaceId());
				docPage.setDocId(record.getPageId());
				docPage.setSegmentId(record.getId());
				docPage.setContent(record.getSegmentContent());
				docPage.setExtraInfo(new JSONObject().toJSONString());
				try {
					// A failed insert is logged and skipped, so one bad segment does not stop the
					// rest of the rebuild.
					zillizService.insert2(docPage);
				} catch (Exception e) {
					LOG.warn("ignored insert milvus error: {}, spaceId: {}, pageId: {}", e.getMessage(),
							record.getSpaceId(), record.getPageId());
				}
			}
		}
		zillizService.initClient();
	}
}
