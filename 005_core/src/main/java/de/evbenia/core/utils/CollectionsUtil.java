/*
 * Offers static helpers that copy, scan, filter and map collections, and that insert entries into
 * lists at chosen places. The reading helpers repeat a whole pass whenever a
 * ConcurrentModificationException is thrown, starting again from the first element. The copy, loop
 * and filter results skip null elements. The list-insertion helpers are static synchronized, so
 * they exclude each other across the class, and they wrap their change in a transaction when the
 * list is a TransactionalList.
 */
package de.evbenia.core.utils;

import de.evbenia.core.bindings.TransactionalList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

public class CollectionsUtil {
	
	/**
	 * Neat, nice, efficient, thread-safe :-D
	 */
	public static <E> boolean equals( final Collection<?> one, final Collection<?> two )
	{
		// Null equals only null; otherwise sizes must match and elements are compared pairwise in
		// iteration order, so the lists [a, b] and [b, a] are unequal.
		while (true)
			try
			{
				if ( one == null )
				{
					if ( two == null )
						return true;
					else
						return false;
				}
				else if ( two == null )
					return false;
				
				if ( one.size() != two.size() )
					return false;
				
				Iterator<?> it1 = one.iterator();
				Iterator<?> it2 = two.iterator();
				while ( it1.hasNext() )
				{
					Object e1 = it1.next();
					Object e2 = it2.next();
					if ( e1 == null )
					{
						if ( e2 != null )
							return false;
					}
					else if ( !e1.equals(e2) )
						return false;
				}
				return true;
			}
			catch ( ConcurrentModificationException e )
			{
				//Try again...
			}
	}

	/**
	 * Thread-safe cloning of a collection to a LinkedList.
	 */
	public static <E> LinkedList<E> getLinkedListCopy( final Collection<E> orig ) {
		while (true)
			try
			{
				// A new copy is built on each attempt, so a retry keeps nothing from the
				// interrupted pass.
				LinkedList<E> copy = new LinkedList<>();
				for ( E e : orig )
					if ( e != null )
						copy.add(e);
	
				return copy;
			}
			catch ( ConcurrentModificationException e )
			{
				//Try again...
			}		
	}

	/**
	 * Thread-safe cloning of a collection to an ArrayList.
	 */
	public static <E> ArrayList<E> getArrayListCopy( final Collection<E> orig ) {
		while (true)
			try
			{
				ArrayList<E> copy = new ArrayList<>(orig.size());
				for ( E e : orig )
					if ( e != null )
						copy.add(e);
	
				return copy;
			}
			catch ( ConcurrentModificationException e )
			{
				//Try again...
			}		
	}

	/**
	 * Thread-safe cloning of a collection to a Set.
	 */
	public static <E> Set<E> getSetCopy( final Collection<E> orig )
	{
		while (true)
			try
			{
				Set<E> copy = new HashSet<>(orig.size());
				for ( E e : orig )
					if ( e != null )
						copy.add(e);
	
				return copy;
			}
			catch ( ConcurrentModificationException e )
			{
				//Try again...
			}		
	}
	
	/**
	 * Thread-safe iterating over a collection.
	 */
	public static <E> void loop( final Collection<E> list, final Consumer<E> consumer ) {
		while (true)
			try
			{
				// The consumer may see the same elements again when the pass restarts; loopOnce
				// avoids that.
				for ( E e : list )
					if ( e != null )
						consumer.accept(e);
	
				return;
			}
			catch ( ConcurrentModificationException e )
			{
				//Try again...
			}		
	}
	
	/**
	 * Thread-safe iterating over a collection (just once per object!).
	 */
	public static <E> void loopOnce( final Collection<E> list, final Consumer<E> consumer ) {
		// done survives retries, so a restarted pass skips elements already handed to the
		// consumer, and elements equal by equals and hashCode are passed only once.
		Set<E> done = new HashSet<>();
		while (true)
			try
			{
				for ( E e : list )
					if ( e != null && done.contains(e) == false )
					{
						consumer.accept(e);
						done.add(e);
					}
				
				return;
			}
			catch ( ConcurrentModificationException e )
			{
				//Try again...
			}		
	}
	
	/**
	 * Thread-safe iterating over a collection until there comes a non-null return.
	 */
	public static <E, T> T search( final Collection<E> list, final Function<E, T> mapper ) {
		while (true)
			try
			{
				for ( E e : list )
					if ( e != null )
					{
						// The first non-null result is returned; the mapper may run again on
						// earlier elements after a retry.
						T t = mapper.apply(e);
						if ( t != null )
							return t;
					}
				return null;
			}
			catch ( ConcurrentModificationException e )
			{
				//Try again...
			}		
	}
	
	/**
	 * Thread-safe iterating over a collection until there comes a match.
	 */
	public static <E> E getFirst( final Collection<E> list, final Predicate<E> test ) {
		while (true)
			try
			{
				for ( E e : list )
					if ( e != null && test.test(e) )
						return e;
				return null;
			}
			catch ( ConcurrentModificationException e )
			{
				//Try again...
			}		
	}	

	/**
	 * Thread-safe iterating over a collection to see if it fulfills something.
	 */
	public static <E> boolean has( final Collection<E> list, final Predicate<E> test ) {
		while (true)
			try
			{
				for ( E e : list )
					if ( e != null && test.test(e) )
						return true;
				return false;
			}
			catch ( ConcurrentModificationException e )
			{
				//Try again...
			}		
	}	
	
	/**
	 * Thread-safe iterating over a collection and collecting matches in a list.
	 */
	public static <E> List<E> filter( final Collection<E> list, final Predicate<E> test ) {
		while (true)
			try
			{
				List<E> filtered = new LinkedList<>();
				for ( E e : list )
					if ( e != null && test.test(e) )
						filtered.add(e);
				return filtered;
			}
			catch ( ConcurrentModificationException e )
			{
				//Try again...
			}		
	}

	public static <E,T> List<T> map( final Collection<E> list, final Function<E,T> mapper )
	{
		while (true)
			try
			{
				List<T> filtered = new LinkedList<>();
				for ( E e : list )
				{
					// Unlike the other helpers, null elements reach the mapper here; only null
					// results are dropped.
					T t = mapper.apply(e);
					if ( t != null )
						filtered.add(t);
				}
				return filtered;
			}
			catch ( ConcurrentModificationException e )
			{
				//Try again...
			}		
	}

	public static <E,T> List<T> mapUnique( final Collection<E> list, final Function<E,T> mapper )
	{
		while (true)
			try
			{
				List<T> filtered = new LinkedList<>();
				for ( E e : list )
					if ( e != null )
					{
						T t = mapper.apply(e);
						// Duplicates among results are dropped by equals, so mapping [a, b, c] to
						// 1, 1, 2 yields [1, 2].
						if ( t != null && !filtered.contains(t) )
							filtered.add(t);
					}
				return filtered;
			}
			catch ( ConcurrentModificationException e )
			{
				//Try again...
			}		
	}
	
	/**
	 * Does not check types!
	 */
	public static synchronized <E> boolean add( final List<E> list, final E entry, final E ref, final boolean after ) {
		// Moves entry next to ref, before it or after it when after is true; if ref is absent the
		// entry goes to the end (after) or to the start.
		if ( entry == null || list == null || (entry == ref && list.contains(entry)) )
			return false;
		
		int oldIndex = list.indexOf(entry);
		if ( list instanceof TransactionalList )
			((TransactionalList)list).startTransaction();
		list.remove(entry);
		
		// ref is looked up after entry was removed. Example: [a, b, c], entry a, ref c, after true
		// gives oldIndex 0, list [b, c], ref at 1, newIndex 2, result [b, c, a], and true.
		int newIndex = list.indexOf(ref);
		if ( newIndex < 0 )
			newIndex = after ? list.size() : 0;
		else if ( after )
			newIndex++;
		
		list.add(newIndex, entry);
		if ( list instanceof TransactionalList )
			((TransactionalList)list).commitTransaction();
		
		// A new entry has oldIndex -1, so adding one always reports true.
		if ( newIndex != oldIndex )
			return true;
		else
			return false;
	}

	/**
	 * Re-adding to their new place.
	 */
	public static synchronized <E> void addUnique( final List<E> list, final int index, final E entry ) {
		if ( entry == null )
			return;
		if ( list instanceof TransactionalList )
			((TransactionalList)list).startTransaction();
		list.remove(entry);
		// The index applies to the list after removal, and any index outside it appends. Example:
		// [a, b, c], index 1, entry c becomes [a, b] and then [a, c, b].
		if ( index >= 0 && index < list.size() )
			list.add(index, entry);
		else
			list.add(entry);
		if ( list instanceof TransactionalList )
			((TransactionalList)list).commitTransaction();
	}
	
	public static synchronized <E> boolean addIfNew( final List<E> list, final E entry ) {
		boolean added = false;
		if ( entry != null )
		{
			added = !list.contains(entry);
			if ( added )
				list.add(entry);
		}
		return added;
	}

	public static <E> void addAll( final Set<E> target, final Collection<? extends E> members )
	{
		while (true)
			try
			{
				// Repeating the whole addAll on a Set is harmless, since members already added are
				// ignored.
				target.addAll(members);
				return;
			}
			catch ( ConcurrentModificationException e )
			{
				//Try again...
			}		
	}
	
	public static <E> void addAll( final List<E> target, int index, final Collection<? extends E> members )
	{
		while (true)
			try
			{
				target.addAll(index, members);
				return;
			}
			catch ( ConcurrentModificationException e )
			{
				//Try again...
			}		
	}

	public static <E> void addAll( final List<E> target, final Collection<? extends E> members) {
		// Copies members first, so a retry does not add elements twice. Null members are skipped.
		target.addAll( getArrayListCopy( members ) );
	}
}
