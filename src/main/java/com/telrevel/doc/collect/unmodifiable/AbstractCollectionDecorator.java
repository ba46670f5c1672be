/*
 * Forwards every call, including the IndexedCollection methods insertAt, removeAt and entries, to
 * the wrapped collection, so subclasses override only the calls they want to change.
 */
package com.telrevel.doc.collect.unmodifiable;

import com.telrevel.doc.util.collection.IndexedCollection;

import java.util.Set;

/**
 * 装饰IndexedCollection，所有方法转给被装饰的集合
 */
public abstract class AbstractCollectionDecorator<E> extends org.apache.commons.collections4.collection.AbstractCollectionDecorator<E>
		implements IndexedCollection<E> {
	private static final long serialVersionUID = 1L;

	/**
	 * Leaves the wrapped collection unset, as the parent's no-argument constructor does.
	 */
	protected AbstractCollectionDecorator() {
	}

	protected AbstractCollectionDecorator(IndexedCollection<E> collection) {
		super(collection);
	}

	@Override
	protected IndexedCollection<E> decorated() {
		// The cast holds when the collection came in through the typed constructor.
		return (IndexedCollection<E>) super.decorated();
	}

	@Override
	public boolean insertAt(E element, int index) {
		return decorated().insertAt(element, index);
	}

	@Override
	public boolean removeAt(Object element, int index) {
		return decorated().removeAt(element, index);
	}

	@Override
	public Set<E> entries() {
		return decorated().entries();
	}
}
