/*
 * Prunes a page tree down to the requested pages and their ancestors. filterTree first walks every
 * root with markNodesToKeep, collecting the ids of matching nodes and of every node above one. It
 * then rebuilds each root with filterTreeNodes, which copies only marked nodes into new WikiPageVo
 * objects and leaves the input tree untouched.
 */
package com.telrevel.doc.util;

import cn.hutool.core.bean.BeanUtil;

import com.telrevel.doc.vo.WikiPageVo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;

public class PageTreeFilter {
	public static List<WikiPageVo> filterTree(List<WikiPageVo> spacePageList, List<Long> pageIdList) {
		// An empty or null id list returns the input list itself, not a copy.
		if (CollectionUtils.isEmpty(pageIdList)) {
			return spacePageList;
		}
		Set<Long> pageIdSet = new HashSet<>(pageIdList);
		Set<Long> nodeKeepSet = new HashSet<>();
		for (WikiPageVo pages : spacePageList) {
			markNodesToKeep(pages, pageIdSet, nodeKeepSet);
		}
		List<WikiPageVo> retList = new ArrayList<>();
		for (WikiPageVo pages : spacePageList) {
			WikiPageVo filtered = filterTreeNodes(pages, nodeKeepSet);
			if (filtered != null) {
				retList.add(filtered);
			}
		}
		return retList;
	}

	/**
	 * Returns whether this subtree holds a requested id, and visits all children even after a hit
	 * so that every match is marked. Descendants of a match are not kept unless they match too:
	 * with 1→2→3 and ids [2], the kept set is {1, 2}.
	 */
	private static boolean markNodesToKeep(WikiPageVo node, Set<Long> pageIdSet, Set<Long> nodeKeepSet) {
		boolean containsPageId = false;
		if (pageIdSet.contains(node.getId())) {
			containsPageId = true;
			nodeKeepSet.add(node.getId());
		}
		if (node.getChildren() != null) {
			for (WikiPageVo child : node.getChildren()) {
				boolean childContainsPageId = markNodesToKeep(child, pageIdSet, nodeKeepSet);
				if (childContainsPageId) {
					containsPageId = true;
					nodeKeepSet.add(node.getId());
				}
			}
		}
		return containsPageId;
	}

	private static WikiPageVo filterTreeNodes(WikiPageVo node, Set<Long> nodeKeepSet) {
		if (!nodeKeepSet.contains(node.getId())) {
			return null;
		}
		WikiPageVo newNode = new WikiPageVo();
		BeanUtil.copyProperties(node, newNode);
		// BeanUtil copied the original children reference, so it is replaced with the filtered
		// list; a node whose children were null keeps null.
		if (node.getChildren() != null) {
			List<WikiPageVo> children = new ArrayList<>();
			for (WikiPageVo child : node.getChildren()) {
				WikiPageVo filteredChild = filterTreeNodes(child, nodeKeepSet);
				if (filteredChild != null) {
					children.add(filteredChild);
				}
			}
			newNode.setChildren(children);
		}
		return newNode;
	}
}
