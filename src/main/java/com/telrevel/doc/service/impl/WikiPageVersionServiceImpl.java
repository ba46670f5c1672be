/*
 * Stores snapshots of pages under a version ID, with yn 1 marking live rows. Versions are listed
 * newest first and added with the current user as creator and modifier. Rows are soft-deleted one
 * at a time or archived as a whole version. A version can be rebuilt for chosen spaces by deleting
 * their rows and copying the current pages through the mapper. refreshVersionCache fills in
 * missing search tokens in batches of ten.
 */
package com.telrevel.doc.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.telrevel.doc.data.repository.manage.entity.WikiPageVersion;
import com.telrevel.doc.data.repository.manage.entity.WikiSpace;
import com.telrevel.doc.data.repository.manage.mapper.WikiPageVersionMapper;
import com.telrevel.doc.openapi.param.PageRequest;
import com.telrevel.doc.release.HtmlPreviewUtil;
import com.telrevel.doc.service.WikiPageVersionManager;
import com.telrevel.doc.user.DocUserDetails;
import com.telrevel.doc.user.UserContext;
import com.telrevel.doc.util.SearchTokenizer;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * <p>
 * 页面版本表 服务实现类
 * </p>
 */
@Service
public class WikiPageVersionServiceImpl extends ServiceImpl<WikiPageVersionMapper, WikiPageVersion> implements WikiPageVersionManager {
	private static final Logger logger = LoggerFactory.getLogger(WikiPageVersionServiceImpl.class);

	@Override
	public IPage<WikiPageVersion> pageVersions(WikiPageVersion record, PageRequest<WikiPageVersion> pageRequest) {
		// Applies only the non-null filters from record; ordering by id descending puts the newest
		// snapshot first.
		LambdaQueryWrapper<WikiPageVersion> queryWrapper = new LambdaQueryWrapper<>();
		queryWrapper.eq(WikiPageVersion::getYn, 1);
		queryWrapper.eq(record.getVersionId() != null, WikiPageVersion::getVersionId, record.getVersionId());
		queryWrapper.eq(record.getSpaceId() != null, WikiPageVersion::getSpaceId, record.getSpaceId());
		queryWrapper.eq(record.getPageId() != null, WikiPageVersion::getPageId, record.getPageId());
		queryWrapper.orderByDesc(WikiPageVersion::getId);
		return this.page(pageRequest.toPage(), queryWrapper);
	}

	@Override
	public WikiPageVersion addVersion(WikiPageVersion record) {
		DocUserDetails currentUser = UserContext.getCurrentUser();
		// Overwrites any audit fields already in record, saves it and returns the same instance.
		record.setYn(1);
		record.setCreated(new Date());
		record.setCreateUserId(currentUser.getUserId());
		record.setCreateUser(currentUser.getUsername());
		record.setModified(new Date());
		record.setModifyUserId(currentUser.getUserId());
		record.setModifyUser(currentUser.getUsername());
		this.save(record);
		return record;
	}

	@Override
	public void deleteVersion(Long id) {
		// Soft-deletes one row by setting yn 0 and the modified time.
		WikiPageVersion updateVersion = new WikiPageVersion();
		updateVersion.setId(id);
		updateVersion.setYn(0);
		updateVersion.setModified(new Date());
		this.updateById(updateVersion);
	}

	/**
	 * 清理该版本已有的页面记录，再将空间当前的页面复制到该版本
	 */
	@Override
	@Transactional(rollbackFor = Exception.class)
	public void cleanVersionsForSpaces(List<WikiSpace> existsSpaces, Long versionId) {
		if (CollectionUtils.isEmpty(existsSpaces)) {
			return;
		}
		List<Long> spaceIds = existsSpaces.stream().map(WikiSpace::getId).collect(Collectors.toList());
		// A real delete, not yn 0, of this version's rows in these spaces. It runs before the copy
		// so the version does not hold both old and new rows, and the transaction restores the
		// deleted rows if the copy fails.
		this.remove(new LambdaQueryWrapper<WikiPageVersion>()
				.eq(WikiPageVersion::getVersionId, versionId)
				.in(WikiPageVersion::getSpaceId, spaceIds));
		DocUserDetails currentUser = UserContext.getCurrentUser();
		// Carries the version id and audit values that copyVersionPage uses together with the
		// space ids.
		WikiPageVersion version = new WikiPageVersion()
				.setVersionId(versionId)
				.setYn(1)
				.setCreated(new Date())
				.setCreateUserId(currentUser.getUserId())
				.setCreateUser(currentUser.getUsername())
				.setModified(new Date())
				.setModifyUserId(currentUser.getUserId())
				.setModifyUser(currentUser.getUsername());
		baseMapper.copyVersionPage(version, spaceIds);
	}

	@Override
	public WikiPageVersion findLatestVersion(Long pageId, Long versionId) {
		// Takes the highest id among live rows, which is the latest snapshot of the page in this
		// version, or null when there is none.
		return this.getOne(new LambdaQueryWrapper<WikiPageVersion>()
				.eq(WikiPageVersion::getPageId, pageId)
				.eq(WikiPageVersion::getVersionId, versionId)
				.eq(WikiPageVersion::getYn, 1)
				.orderByDesc(WikiPageVersion::getId)
				.last("limit 1"));
	}

	@Override
	public void archiveVersion(Long versionId) {
		// Marks every row of the version inactive, so pageVersions and findLatestVersion stop
		// returning those rows.
		LambdaUpdateWrapper<WikiPageVersion> updateWrapper = new LambdaUpdateWrapper<>();
		updateWrapper.set(WikiPageVersion::getYn, 0);
		updateWrapper.set(WikiPageVersion::getModified, new Date());
		updateWrapper.eq(WikiPageVersion::getVersionId, versionId);
		this.update(updateWrapper);
	}

	/**
	 * 为缺少搜索分词的版本页面补充分词，按id分批处理
	 */
	@Override
	public void refreshVersionCache() {
		logger.info("start compute search tokens for page version");
		// Keyset paging: each batch takes rows with ids above the last seen id. For example, a
		// batch of ids 3, 8 and 12 leaves currentId at 12, and the next query starts above 12.
		// Processed rows are not fetched again even if their update left searchContent null.
		long currentId = 0L;
		while (true) {
			LambdaQueryWrapper<WikiPageVersion> queryWrapper = new LambdaQueryWrapper<>();
			queryWrapper.select(WikiPageVersion::getId, WikiPageVersion::getName, WikiPageVersion::getPreview);
			queryWrapper.gt(WikiPageVersion::getId, currentId);
			queryWrapper.isNull(WikiPageVersion::getSearchContent);
			queryWrapper.orderByAsc(WikiPageVersion::getId);
			queryWrapper.last("limit 10");
			List<WikiPageVersion> versionList = this.list(queryWrapper);
			// The loop ends when a batch comes back empty.
			if (CollectionUtils.isEmpty(versionList)) {
				break;
			}
			for (WikiPageVersion pageVersion : versionList) {
				currentId = Math.max(currentId, pageVersion.getId());
				String preview = HtmlPreviewUtil.buildPreview(pageVersion.getPreview());
				WikiPageVersion updateVersion = new WikiPageVersion();
				updateVersion.setId(pageVersion.getId());
				// The rebuilt preview is written back as well as used for the tokens.
				updateVersion.setPreview(preview);
				updateVersion.setSearchContent(SearchTokenizer.segmentForSearchTokens(pageVersion.getName(), preview));
				this.updateById(updateVersion);
			}
		}
		logger.info("compute search tokens for page version over");
	}
}
