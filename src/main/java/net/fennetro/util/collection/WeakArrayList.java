/*
 * Keeps a list whose elements are held only through weak references, so an element referenced
 * nowhere else can be garbage collected and later drop out of the list. Add and size first prune
 * cleared references, while get and remove read the stored reference as it is. The iterator walks
 * by index through get, bounded by the size measured when it was created.
 */
package net.fennetro.util.collection;

import java.lang.ref.WeakReference;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class WeakArrayList<T> extends AbstractList<T> {

    /**
     * Each element is wrapped once on add; a wrapper whose referent was collected stays here until
     * the next prune.
     */
    private CopyOnWriteArrayList<WeakReference<T>> items;

    public WeakArrayList() {
        items = new CopyOnWriteArrayList<WeakReference<T>>();
    }

    public WeakArrayList(Collection<? extends T> c) {
        this();
        this.addAll(c);
    }

    @Override
    public synchronized void add(int index, T element) {
        // Pruning first means the index counts only live entries, e.g. with [a, cleared, b],
        // add(2, c) yields [a, b, c].
        prune();
        items.add(index, new WeakReference<T>(element));
    }

    @Override
    public synchronized T get(int index) {
        // There is no prune here, so an element collected since the last prune comes back as null.
        return items.get(index).get();
    }

    @Override
    public synchronized T remove(int index) {
        return items.remove(index).get();
    }

    @Override
    public synchronized int size() {
        prune();
        return items.size();
    }

    @Override
    public Iterator<T> iterator() {
        return new WeakListIterator();
    }

    // Drops references whose referents have been garbage collected
    private synchronized void prune() {
        List<WeakReference<T>> toRemove = new ArrayList<WeakReference<T>>();
        for (WeakReference<T> ref : items)
            if (ref.get() == null)
                toRemove.add(ref);
        items.removeAll(toRemove);
    }

    private class WeakListIterator implements Iterator<T> {

        private int size = size();
        private int index = 0;

        public WeakListIterator() {
        }

        @Override
        public boolean hasNext() {
            return index < size;
        }

        @Override
        public T next() {
            return get(index++);
        }

        @Override
        public void remove() {
            // Steps back to the element just returned by next and lowers the bound, so the
            // following next reads the entry that moved into that slot.
            WeakArrayList.this.remove(--index);
            size--;
        }
    }
}
