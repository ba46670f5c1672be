/*
 * Reads, searches and indexes the stored page segments. The keyword search splits the question
 * into at most 50 tokens once, and reuses that token list in three places: the database query, the
 * in-memory match scoring, and the sum of token scores used to normalise the result. The backfill
 * method fills the searchContent column for rows where it is null. It walks the table in small
 * id-ordered batches, so it can run over a large table without loading it all at once.
 */
package com.telrevel.doc.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.telrevel.doc.data.repository.manage.entity.AiPageSegment;
import com.telrevel.doc.data.repository.manage.mapper.AiPageSegmentMapper;
import com.telrevel.doc.data.repository.manage.param.HanLpParam;
import com.telrevel.doc.data.repository.manage.vo.DocPageVo;
import com.telrevel.doc.service.AiPageSegmentService;
import com.telrevel.doc.config2.SystemConfigHolder;
import com.telrevel.doc.release.TermScorer;
import com.telrevel.doc.apiquery.SearchParagraph;
import com.telrevel.doc.util.SearchTokenizer;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class AiPageSegmentServiceImpl extends ServiceImpl<AiPageSegmentMapper, AiPageSegment> implements AiPageSegmentService {
	private static final Logger LOG = LoggerFactory.getLogger(AiPageSegmentServiceImpl.class);

	@Resource
	AiPageSegmentMapper mapper;

	@Override
	public List<AiPageSegment> listSegmentsByPage(Long spaceId, Long pageId) {
		LambdaQueryWrapper<AiPageSegment> queryWrapper = new LambdaQueryWrapper<>();
		queryWrapper.eq(AiPageSegment::getSpaceId, spaceId);
		queryWrapper.eq(AiPageSegment::getPageId, pageId);
		// Only id and segmentHash are selected, so every other field on the returned entities is
		// null. Callers can compare hashes but cannot read content from these objects.
		queryWrapper.select(AiPageSegment::getId, AiPageSegment::getSegmentHash);
		return this.list(queryWrapper);
	}

	/**
	 * The database returns candidate segments, which are rescored by term matching and divided by
	 * a base score. They are then filtered by minSimilarity, sorted highest first and cut to topK.
	 */
	@Override
	public List<DocPageVo> searchPageSegments(List<String> kbIds, String question, int topK, float minSimilarity) {
		// 最多查询50个关键字
		List<HanLpParam> hanLpParams = SearchTokenizer.segment(question, 50);
		// 分数总和
		int rateSum = hanLpParams.stream().mapToInt(HanLpParam::getScore).sum();
		// 拼接关键字
		String searchKeyword = hanLpParams.stream().map(HanLpParam::getText).collect(Collectors.joining(" "));
		// The match rule is read from the global setting on every call and passed to the mapper
		// unchanged. The mapper is asked for topK + 30 rows (40 for a topK of 10), so the
		// rescoring has spare candidates to reorder before the list is trimmed.
		Integer searchMatchRule = SystemConfigHolder.getWikiSetting().getSearchMatchRule();
		// 通过关键字查询关键字段内容
		List<DocPageVo> searchPages = mapper.searchSegment(kbIds, hanLpParams, searchKeyword, searchMatchRule, topK + 30);
		if (CollectionUtils.isEmpty(searchPages)) {
			return Collections.emptyList();
		}
		// 封装段落数据
		List<SearchParagraph> searchParagraphs = new LinkedList<>();
		for (int i = 0; i < searchPages.size(); i++) {
			// The list position is stored as the paragraph index, so each scored paragraph can be
			// mapped back to its DocPageVo after sorting reorders the list.
			searchParagraphs.add(new SearchParagraph(searchPages.get(i).getContent(), null, i));
		}
		// 分析打分，主要依据：匹配得分和连续得分
		List<String> textList = hanLpParams.stream().map(HanLpParam::getText).collect(Collectors.toList());
		// TermScorer fills the match and continuous scores on each paragraph in place; their sum
		// becomes the raw score.
		TermScorer.computeScores(searchParagraphs, textList);
		searchParagraphs.forEach(x -> x.setScore(x.getMatchScore() + x.getContinuousScore()));

		// 拿到最大的分数当成基础分数
		double baseScore = searchParagraphs.stream().mapToDouble(SearchParagraph::getScore).max().orElse(1D);
		// 通过匹配最高分数和累计匹配分数相差，拿到长尾数值最大 baseScore / 3.0 保证不会大的离谱
		baseScore = baseScore + Math.min(baseScore / 3.0, Math.max(rateSum - baseScore, 0) / 2);
		// 计算和基准分数的百分比
		double finalBaseScore = baseScore;
		// Worked case: best raw score 6 and token score sum 12 give a base of 6 + min(2, 3) = 8,
		// so the top paragraph ends at 0.75. With a sum of 7 the base is 6 + min(2, 0.5) = 6.5. A
		// minSimilarity of zero or below keeps every paragraph.
		searchParagraphs.forEach(x -> x.setScore(x.getScore() / (float) finalBaseScore));

		// 生成结果
		return searchParagraphs.stream()
				// 过滤匹配度太低的内容
				.filter(it -> minSimilarity <= 0 || it.getScore() >= minSimilarity)
				// 得分倒序，拿最高分数
				.sorted(Comparator.comparing(SearchParagraph::getScore).reversed())
				// 截取前topK条内容
				.limit(topK)
				.map(it -> {
					// 将原有数据设置上分数，返回
					DocPageVo docPageVo = searchPages.get(it.getIndex());
					// The score is written onto the mapper's own result objects. The returned
					// items are therefore those same instances, now carrying the normalised score.
					docPageVo.setScore(it.getScore());
					return docPageVo;
				})
				.collect(Collectors.toList());
	}

	@Override
	public Map<Long, String> mapSegmentContents(Set<Long> segmentIds) {
		// An empty or null id set returns an empty map without querying. Ids with no row are
		// simply absent from the result.
		if (CollectionUtils.isEmpty(segmentIds)) {
			return Collections.emptyMap();
		}
		LambdaQueryWrapper<AiPageSegment> queryWrapper = new LambdaQueryWrapper<>();
		queryWrapper.in(AiPageSegment::getId, segmentIds);
		queryWrapper.select(AiPageSegment::getId, AiPageSegment::getSegmentContent);
		// Collectors.toMap throws on a null value, so a segment whose content is null makes this
		// call fail.
		return this.list(queryWrapper).stream().collect(Collectors.toMap(AiPageSegment::getId, AiPageSegment::getSegmentContent));
	}

	/**
	 * Keyset paging on id means each batch starts after the highest id already handled, ten rows
	 * at a time.
	 */
	@Override
	public void rebuildSegmentIndex() {
		LOG.info("start compute search tokens for ai page segment");
		int defaultPageSize = 10;
		LambdaQueryWrapper<AiPageSegment> queryWrapper = new LambdaQueryWrapper<>();
		queryWrapper.isNull(AiPageSegment::getSearchContent);
		long count = this.count(queryWrapper);
		if (count <= 0) {
			return;
		}
		long lastId = 0;
		// This value is the number of batches, used only in the progress log; for example, 95 rows
		// give 10.
		long pageSize = (count + defaultPageSize - 1) / defaultPageSize;
		// The loop ends when a batch comes back empty. The large bound only caps the number of
		// iterations.
		for (int k = 0; k < 100000000; k++) {
			LambdaQueryWrapper<AiPageSegment> wrapper = new LambdaQueryWrapper<>();
			wrapper.select(AiPageSegment::getId, AiPageSegment::getPageId, AiPageSegment::getSegmentContent);
			// Updated rows drop out of the isNull filter. The id lower bound also stops a row
			// whose token result stays null from being fetched again in the same run.
			wrapper.gt(AiPageSegment::getId, lastId);
			wrapper.isNull(AiPageSegment::getSearchContent);
			wrapper.orderByAsc(AiPageSegment::getId);
			wrapper.last("limit " + defaultPageSize);

			List<AiPageSegment> records = this.list(wrapper);
			if (CollectionUtils.isEmpty(records)) {
				break;
			}
			for (AiPageSegment record : records) {
				lastId = Math.max(lastId, record.getId());
				AiPageSegment update = new AiPageSegment();
				update.setId(record.getId());
				String searchTokens = SearchTokenizer.segmentForSearchTokens(null, record.getSegmentContent());
				update.setSearchContent(searchTokens);
				// updateById writes only the fields set on this new entity, so just searchContent
				// changes.
				this.updateById(update);
			}
			// A progress line is logged every tenth batch (k = 0, 10, 20, ...).
			if (k % 10 == 0) {
				LOG.info("compute search tokens for ai page segment, page: {} / {}, id: {}", k + 1, pageSize, lastId);
			}
		}
		LOG.info("compute search tokens for ai page segment over");
	}
}
