/*
 * Wraps an IndexedCollection so that reads pass through to the decorated collection, while every
 * mutator, including the indexed insertAt and removeAt, throws UnsupportedOperationException. The
 * iterator and entries() views are wrapped in Commons Collections unmodifiable decorators, so no
 * removal can go through them either. The constructor is private, so instances come only from the
 * static factory, which returns an already Unmodifiable collection as it is.
 */
package com.telrevel.doc.collect.unmodifiable;

import com.telrevel.doc.util.collection.IndexedCollection;
import org.apache.commons.collections4.IteratorUtils;
import org.apache.commons.collections4.SetUtils;
import org.apache.commons.collections4.Unmodifiable;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.function.Predicate;

/**
 * 不可修改的集合
 */
public final class UnmodifiableCollection<E> extends AbstractCollectionDecorator<E> implements Unmodifiable {
    private static final long SERIAL_VERSION = -1873799975157099624L;

    /**
     * <p>不可修改</p>
     * 
     */
    public static <E> IndexedCollection<E> unmodifiable(IndexedCollection<? extends E> collection) {
        // A collection that already implements Unmodifiable is returned unwrapped, so repeated
        // calls do not stack decorators. The cast only widens the element type, which is read-only
        // here.
        return collection instanceof Unmodifiable ? (IndexedCollection<E>) collection
                : new UnmodifiableCollection<>(collection);
    }

    /**
     * The unchecked cast holds because no method in this class writes elements into the decorated
     * collection.
     */
    private UnmodifiableCollection(IndexedCollection<? extends E> collection) {
        super((IndexedCollection<E>) collection);
    }

    /**
     * Write the collection out using a custom routine.
     * 
     */
    private void writeCollection(final ObjectOutputStream oos) throws IOException {
        oos.defaultWriteObject();
        oos.writeObject(decorated());
    }

    /**
     * Read the collection in using a custom routine.
     * 
     */
    @SuppressWarnings("unchecked")
    private void readCollection(final ObjectInputStream ois) throws IOException, ClassNotFoundException {
        ois.defaultReadObject();
        // Reads in the same order writeCollection wrote: default fields first, then the decorated
        // collection, which replaces the current one.
        setCollection((Collection<E> ) ois.readObject());
    }

    @Override
    public Iterator<E> iterator() {
        return IteratorUtils.unmodifiableIterator(decorated().iterator());
    }

    @Override
    public boolean add(E object) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean addAll(Collection<? extends E> coll) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void clear() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean remove(Object object) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean removeIf(Predicate<? super E> filter) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean removeAll(Collection<?> coll) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean retainAll(Collection<?> coll) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean insertAt(E element, int index) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean removeAt(Object element, int index) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Set<E> entries() {
        // The entry set is wrapped as well, so it cannot be used to change the backing collection.
        return SetUtils.unmodifiableSet(decorated().entries());
    }
}
