/*
 * Builds an export snapshot of a wiki space: its settings, a flat preview list for selected editor
 * types, and a page tree rebuilt from parent ids. covertTree joins each page with its content by
 * page id and groups tree nodes by parent id. setChildren then walks that grouping down from the
 * roots, sorting siblings by seqNo. envList and env are only carried here and are not filled by
 * covertTree.
 */
package com.telrevel.doc.api.vo;

import cn.hutool.core.util.ArrayUtil;

import com.telrevel.doc.util.SecurityUtil;
import com.telrevel.doc.data.repository.manage.entity.WikiPage;
import com.telrevel.doc.data.repository.manage.entity.WikiPageContent;
import com.telrevel.doc.data.repository.manage.entity.WikiSpace;

import java.io.Serializable;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.apache.commons.collections4.CollectionUtils;

@Data
@ToString
@EqualsAndHashCode
public class ExportSpaceDocVo implements Serializable {
	private SpaceInfo space;
	private List<PreviewInfo> preview;
	private List<TreeInfo> tree;
	private List<ApiEnvironmentVo> envList;
	private int env;

	/**
	 * An empty or null pageList returns with only space set, leaving preview and tree null.
	 * contentList may be null, but two contents with the same pageId make toMap throw
	 * IllegalStateException.
	 */
	public static ExportSpaceDocVo covertTree(WikiSpace wikiSpace, List<WikiPage> pageList, List<WikiPageContent> contentList) {
		ExportSpaceDocVo result = new ExportSpaceDocVo();
		result.setSpace(new SpaceInfo(wikiSpace));

		if (CollectionUtils.isEmpty(pageList)) {
			return result;
		}
		// id -> content
		Map<Long, WikiPageContent> contentMap = Optional.ofNullable(contentList).orElse(new LinkedList<>())
				.stream().collect(Collectors.toMap(WikiPageContent::getPageId, item -> item));
		
		// 生成预览节点
		List<PreviewInfo> previewList = new LinkedList<>();
		// Only these editor types get a preview entry, while every page, whatever its type, still
		// becomes a tree node.
		Integer[] showEditors = {1, 2, 3, 4, 6, 7};
		for (WikiPage page : pageList) {
			if (!ArrayUtil.contains(showEditors, page.getEditorType())) {
				continue;
			}
			PreviewInfo previewNode = new PreviewInfo();
			previewNode.setId(page.getId());
			previewNode.setName(page.getName());
			WikiPageContent content = contentMap.get(page.getId());
			if (content != null) {
				previewNode.setPreview(content.getPreview());
			}
			previewList.add(previewNode);
		}
		result.setPreview(previewList);
		
		// parent id -> page
		Map<Long, List<TreeInfo>> pageMap = pageList.stream().map(page -> {
			TreeInfo treeNode = new TreeInfo();
			treeNode.setId(page.getId());
			treeNode.setName(page.getName());
			treeNode.setEditorType(page.getEditorType());
			treeNode.setParentId(page.getParentId());
			treeNode.setSeqNo(page.getSeqNo());

			WikiPageContent content = contentMap.get(page.getId());
			if (content != null) {
				treeNode.setContent(content.getContent());
				// 删除API内容中的接口参数数据
				if (Objects.equals(page.getEditorType(), 6)) {
					treeNode.setContent(SecurityUtil.removeAllApiParamData(content.getContent()));
				}
			}
			return treeNode;
		}).collect(Collectors.groupingBy(TreeInfo::getParentId));

		// 生成树
		List<TreeInfo> rootNodes = pageMap.get(0L);
		if (CollectionUtils.isNotEmpty(rootNodes)) {
			rootNodes = rootNodes.stream().sorted(Comparator.comparingInt(TreeInfo::getSeqNo)).collect(Collectors.toList());
			setChildren(pageMap, rootNodes);
		}
		result.setTree(rootNodes);

		return result;
	}

	/**
	 * Depth-first: for each node, looks up its children in the parent-id map, sorts them by seqNo,
	 * attaches them and recurses; for example, children with seqNo 3 and 1 come out ordered 1, 3.
	 */
	private static void setChildren(Map<Long, List<TreeInfo>> pageMap, List<TreeInfo> nodePageList) {
		if (nodePageList == null || pageMap == null) {
			return;
		}
		for (TreeInfo treeNode : nodePageList) {
			List<TreeInfo> children = pageMap.get(treeNode.getId());
			// 如果存在子节点则设置到children
			if (CollectionUtils.isNotEmpty(children)) {
				// Sorting must happen here, before the recursive call below clears these
				// children's seqNo.
				children = children.stream().sorted(Comparator.comparingInt(TreeInfo::getSeqNo)).collect(Collectors.toList());
				treeNode.setChildren(children);
				setChildren(pageMap, children);
			}
			// 节点数据赋值完成要删除的数据
			treeNode.setParentId(null);
			treeNode.setSeqNo(null);
		}
	}

	@Data
	@ToString
	@EqualsAndHashCode
	public static class TreeInfo {
		private Long id;
		private String name;
		private Integer editorType;
		private String content;
		private Long parentId;
		private Integer seqNo;
		private List<TreeInfo> children;
	}

	@Data
	@ToString
	@EqualsAndHashCode
	public static class PreviewInfo {
		private Long id;
		private String name;
		private String preview;
	}

	@Data
	@ToString
	@EqualsAndHashCode
	public static class SpaceInfo {
		private String name;
		private String globalVariables;
		private String shareDisplay;

		public SpaceInfo() {
		}

		public SpaceInfo(WikiSpace wikiSpace) {
			this.name = wikiSpace.getName();
			this.globalVariables = wikiSpace.getGlobalVariables();
			this.shareDisplay = wikiSpace.getShareDisplay();
		}
	}
}
