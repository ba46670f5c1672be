package com.telrevel.doc.util.collection;

import java.util.Collection;
import java.util.Set;

/**
 * 支持按位置插入、删除的集合
 */
public interface IndexedCollection<E> extends Collection<E> {

	/**
	 * 在指定位置插入元素
	 */
	boolean insertAt(E element, int index);

	/**
	 * 删除指定位置上的元素
	 */
	boolean removeAt(Object element, int index);

	/**
	 * 集合中的元素（去重）
	 */
	Set<E> entries();
}
