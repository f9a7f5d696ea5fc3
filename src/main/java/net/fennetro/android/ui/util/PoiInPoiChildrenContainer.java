/*
 * Keeps ValueHolderContainer elements in an ArrayList for order and index access, and mirrors them
 * in a HashSet so contains and containsAll are hash lookups rather than linear scans. Each
 * mutating method of this class updates both collections, while reads, iteration and index
 * operations go to the list. Where a default List method changes the list through its iterator,
 * the set is rebuilt from the list afterwards. The constructor copies the given elements, so later
 * changes to the argument are not seen.
 */
package net.fennetro.android.ui.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.Spliterator;
import java.util.function.Consumer;
import java.util.function.IntFunction;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

import net.fennetro.android.misc.ValueHolderContainer;

public class PoiInPoiChildrenContainer implements List<ValueHolderContainer>, Set<ValueHolderContainer>
{
    /**
     * Holds order, positions and repeated elements; size and iteration follow it.
     */
    private List<ValueHolderContainer> list = new ArrayList<>();
    /**
     * Mirrors the list's distinct elements for membership tests.
     */
    private Set<ValueHolderContainer> set = new HashSet<>();

    public <T> PoiInPoiChildrenContainer(List<ValueHolderContainer> childPois )
    {
        list.addAll( childPois );
        set.addAll( childPois );
    }

    @Override
    public int size()
    {
        return list.size();
    }

    @Override
    public boolean isEmpty()
    {
        return list.isEmpty();
    }

    @Override
    public boolean contains( Object o )
    {
        return set.contains( o );
    }

    @Override
    public Iterator<ValueHolderContainer> iterator()
    {
        // Removing through this iterator changes only the list, not the set; the same holds for
        // listIterator and subList.
        return list.iterator();
    }

    @Override
    public void forEach( Consumer<? super ValueHolderContainer> consumer )
    {
        // The default forEach walks iterator(), so it visits the list in order.
        List.super.forEach( consumer );
    }

    @Override
    public Object[] toArray()
    {
        return list.toArray();
    }

    @Override
    public <T> T[] toArray( T[] ts )
    {
        return list.toArray( ts );
    }

    @Override
    public <T> T[] toArray( IntFunction<T[]> generator )
    {
        return List.super.toArray( generator );
    }

    @Override
    public boolean add( ValueHolderContainer firstLevelPoi )
    {
        set.add( firstLevelPoi );
        // The result is the list's, which for an ArrayList is always true even when the set
        // already held the element.
        return list.add( firstLevelPoi );
    }

    @Override
    public boolean remove( Object o )
    {
        set.remove( o );
        return list.remove( o );
    }

    @Override
    public boolean containsAll( Collection<?> collection )
    {
        return set.containsAll( collection );
    }

    @Override
    public boolean addAll( Collection<? extends ValueHolderContainer> collection )
    {
        set.addAll( collection );
        return list.addAll( collection );
    }

    @Override
    public boolean addAll( int i, Collection<? extends ValueHolderContainer> collection )
    {
        set.addAll( collection );
        return list.addAll( i, collection );
    }

    @Override
    public boolean removeAll( Collection<?> collection )
    {
        set.removeAll( collection );
        return list.removeAll( collection );
    }

    @Override
    public boolean removeIf( Predicate<? super ValueHolderContainer> predicate )
    {
        // The default removeIf removes through the list's iterator, which the set does not see. So
        // the set is rebuilt from the list when anything was removed, and left as it is when
        // nothing matched.
        boolean removed = List.super.removeIf( predicate );
        if ( removed )
        {
            set.clear();
            set.addAll( list );
        }
        return removed;
    }

    @Override
    public boolean retainAll( Collection<?> collection )
    {
        set.retainAll( collection );
        return list.retainAll( collection );
    }

    @Override
    public void replaceAll( UnaryOperator<ValueHolderContainer> operator )
    {
        // The default replaceAll writes each new element through the list's iterator, so the set
        // is rebuilt afterwards from the new contents.
        List.super.replaceAll( operator );
        set.clear();
        set.addAll( list );
    }

    @Override
    public void sort( Comparator<? super ValueHolderContainer> comparator )
    {
        // Sorting only reorders the list; membership is unchanged, so the set needs no update.
        List.super.sort( comparator );
    }

    @Override
    public void clear()
    {
        set.clear();
        list.clear();
    }

    @Override
    public ValueHolderContainer get( int i )
    {
        return list.get( i );
    }

    @Override
    public ValueHolderContainer set( int i, ValueHolderContainer firstLevelPoi )
    {
        // For an index at or past the end the removal is skipped and list.set throws, leaving the
        // set as it was. For a valid index, e.g. replacing A at 0 with B, A leaves the set and B
        // joins it.
        if ( i < size() ) set.remove( list.get( i ) );
        ValueHolderContainer prev = list.set( i, firstLevelPoi );
        set.add( firstLevelPoi );
        return prev;
    }

    @Override
    public void add( int i, ValueHolderContainer firstLevelPoi )
    {
        // The list is changed first, so an invalid index throws before the set is touched.
        list.add( i, firstLevelPoi );
        set.add( firstLevelPoi );
    }

    @Override
    public ValueHolderContainer remove( int i )
    {
        ValueHolderContainer prev = list.remove( i );
        // list.remove throws on a bad index, so reaching this line means an element was removed;
        // the null check covers a null stored at that position.
        if ( prev != null ) set.remove( prev );
        return prev;
    }

    @Override
    public int indexOf( Object o )
    {
        return list.indexOf( o );
    }

    @Override
    public int lastIndexOf( Object o )
    {
        return list.lastIndexOf( o );
    }

    @Override
    public ListIterator<ValueHolderContainer> listIterator()
    {
        return list.listIterator();
    }

    @Override
    public ListIterator<ValueHolderContainer> listIterator( int i )
    {
        return list.listIterator( i );
    }

    @Override
    public List<ValueHolderContainer> subList( int fromIndex, int toIndex )
    {
        return list.subList( fromIndex, toIndex );
    }

    @Override
    public Spliterator<ValueHolderContainer> spliterator()
    {
        return List.super.spliterator();
    }

    @Override
    public Stream<ValueHolderContainer> stream()
    {
        return List.super.stream();
    }

    @Override
    public Stream<ValueHolderContainer> parallelStream()
    {
        return List.super.parallelStream();
    }
}
