package de.evbenia.core.collections;

import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * A simple threadsafe list implementation.<br>
 * This implementation is completely blocking and does not use efficient algorithms for the different used methods.<br>
 * 
 * <h1>Usage</h1>
 * In most cases a instantiated element of ThreadsafeList should be defined as a sub class of this list. The sub class
 * might add some more appropriate methods. The generic type of this class must also be a type prameter for the
 * sub class.
 * If the default capacity of the list is not sufficient another initial capacity may be set using the appropriate
 * constructor (at least a capacity of 10 elements is used)
 * <br>
 * [create file]
 *<pre><code>
 *public class XXList extends ThreadsafeList<XX>{
 *	public XXList(){
 *		super();
 *	}
 *
 *	public int compareTo(XXList other){
 *		// TODO
 *		return 0 == equal,  -1 other is less, 1 other is greater than this list
 *	}
 *}
 *</code></pre>
 *
 * 
 * @param <E> generic type for this list instantiation.
 */
public class ThreadsafeList<E> implements List<E>{
	
	/** The object list holding the elements of this list. */
	private E[] list;
	
	/** The current size of the list. */
	private int size;
	
	/** Weak references to the iterators for the list items, so an iterator no longer in use is dropped. */
	private Object[] iterators = new Object[3];
	
	/** The type of objects used in this list. */
	public final Type clazz;
	
	/**
	 * Creates a new ThreadsafeList with default capacity.
	 */
	 public ThreadsafeList(){
		 this(10);
	 }
	 
	 /**
	  * Creates a new ThreadsafeList with the specified element type by argument clazz.
	  * @param clazz the element type.
	  */
	 public ThreadsafeList(Class<E> clazz){
		this.clazz = clazz;
		// This constructor always uses capacity 10 and needs no subclass.
		list = (E[]) Array.newInstance(clazz, 10);
	 }
	 
	 /**
	  * Creates a new instance of the list. The list class
	  * used within the instance is accessed from the class' supertype. 
	  * The smallest capacity is 10.
	  * It is further possible to directly specify the used class.
	  * @param initialCapacity initial capacity for the list. The list capacity is extended dynamically
	  * as required.
	  */
	 public ThreadsafeList(int initialCapacity){
		 // The element type is read from the generic superclass, so this constructor works only on
		 // a subclass that binds E, such as new ThreadsafeList<XXX>() {}. The first type argument
		 // must be a plain class, because it is cast to Class to create the backing array.
		 Type superclass = getClass().getGenericSuperclass();
		 if(superclass instanceof ParameterizedType){
			 clazz = ((ParameterizedType)superclass).getActualTypeArguments()[0];
		 }else{
			 throw new de.evbenia.core.utils.InternalError("ThreadsafeList must be created as a sub class, e.g. new ThreadsafeList<XXX>() {}");
		 }
		 
		// Example: a requested capacity of 3 becomes 10.
		if(initialCapacity < 10)
			initialCapacity = 10;
		
		list = (E[]) Array.newInstance((Class) clazz, initialCapacity);
	 }

	 /** Returns the number of elements in this list.
	  * @return the number of elements.
	  */
	 public int size() {
		return size;
	}
	 
	/**
	 * Returns whether this list is empty (i.e. does not contain any element).
	 * @return true if this list is empty, false otherwise.
	 */
	public boolean isEmpty() {
		if(size == 0)
			return true;
		return false;
	}
	
	/**
	 * Sets the size of this list. All stored elements at positions from <code>size</code> on
	 * are set to <code>null</code> and the capacity is extended if required.
	 * Be careful using this method. Increasing the size makes the positions beyond the former
	 * size part of the list, containing <code>null</code> elements.
	 * @param size the size which should be set for this list.
	 */
	public void setSize(int size){
		synchronized(this){
			// Slots from the new size to the end are nulled, which keeps the rule that slots past
			// size hold null. Shrinking from 8 to 4 clears slots 4..9 of a 10-slot array. Growing
			// to 20 clears nothing and lets ensureCapacity(21) enlarge the array.
			this.size = size;
			// clear elements 
			for(int i = size; i < this.list.length; i++)
				list[i] = null;
			this.ensureCapacity(size + 1);
		}
	}

	/** Returns <code>true</code> if this list contains the specified element.
     * More formally, returns <code>true</code> if and only if this list contains
     * at least one element <code>e</code> such that 
     * <code>(o==null ? e==null : o.equals(e))</code>.
     *
     * @param o element whose presence in this list is to be tested.
     * @return <code>true</code> if this list contains the specified element.
	 */
	public boolean contains(Object o){
		if(indexOf(o) >= 0)
			return true;
		return false;
	}
	
	/** Returns the index of the first occurrence of the specified element
	 * in this list
	 * or -1 if this list does not contain the element.
	 * More formally, returns the lowest index i such that 
	 * <code>(o&#061;&#061;null ? get(i)&#061;&#061;null : o.equals(get(i)))</code>, 
	 * or -1 if there is no such index.
	 * <p>
	 *
	 * @param o element to search for.
	 * @return the index in this list of the first occurrence of the 
	 *              specified element or -1 if the list does not contain this
	 *              element.
	 */
	public int indexOf(Object o){
		// if comparing to null
	    try{
			// The search does not take the lock. If a concurrent clear swaps in a shorter array,
			// the index can pass its end, and that case is reported as not found.
			if (o==null) {
				for (int i=0; i<size; i++)
					if (list[i]==null)
						return i;
			} else {
				for (int i=0; i<size; i++)
					if (o.equals(list[i]))
						return i;
			}
	    }catch(java.lang.ArrayIndexOutOfBoundsException e){
	    	return -1;
	    }
		return -1;
	}
	
	/** Returns <code>true</code> if this list contains all of the elements 
	 * of the specified collection.
	 *
	 * @param c collection to be checked for containment in this list.
	 * @return <code>true</code> if this list contains all of the elements 
	 *         of the specified collection.
	 * @throws NullPointerException if the specified collection is null.
	 * @see #contains(Object)
	 */
	public boolean containsAll(Collection<?> c){
		Iterator<?> e = c.iterator();
		while (e.hasNext()) {
			   if(!contains(e.next())) {
				   return false;
			   }
		}
		return true;
	}
	
	/**
	 * Returns the index in this list of the last occurrence of the
	 * specified element, or -1 if this list does not contain this
	 * element.
	 * More formally, returns the highest index i such that 
	 * <code>(o==null ? get(i)==null : o.equals(get(i)))</code>,
	 * or -1 if there is no such index.
	 * 
	 * @param o element to search for.
	 * @return the index in this list of the last occurrence of the
	 *         specified element, or -1 if this list does not contain this
	 *         element.
	 */
	public int lastIndexOf(Object o){
	    try{
			if (o==null) {
				for (int i=size-1; i>=0; i--)
					if (list[i]==null)
						return i;
			} else {
				// Null entries are skipped and equals is called on the stored element, unlike
				// indexOf.
				for (int i=size-1; i>=0; i--)
					if (list[i]!=null && list[i].equals(o))
						return i;
			}
	    }catch(java.lang.ArrayIndexOutOfBoundsException e){
	    	return -1;
	    }
		return -1;
	}
	
	/** Returns a new array of the given length holding the first elements of this list.
	 * @param length the length of the returned array; negative values are treated as 0.
	 * @return the copy of the list elements.
	 */
	public E[] getCopy(int length){
		if(length < 0)
			length = 0;
		synchronized(this){
			Object[] copy = (Object[]) Array.newInstance((Class) clazz, length);
			// Copies min(size, length) elements. Example: size 5 and length 8 copy 5 and leave 3
			// null slots, while length 3 copies the first 3.
			int copyLength = (size < length) ? size : length;
			System.arraycopy(list, 0, copy, 0, copyLength);
			return (E[]) copy;
		}
	}
	
	
	/**
     * Returns an array containing all of the elements in this list
     * in proper sequence (from first to last element). The size of the
     * array corresponds to the size of this list.
     * <p>
     * The returned array will be "safe" in that no references to it are
     * maintained by this list. The caller is
     * free to modify the returned array.
     * 
     * @return an array containing the elements of this list.
     */
	public E[] toArray(){
		synchronized(this){
			Object[] copy = (Object[]) Array.newInstance((Class) clazz, size);
			System.arraycopy(list, 0, copy, 0, size);
			return (E[]) copy;
		}
	}
	
    /**
     * Returns an array containing all of the elements in this list
     * in proper sequence (from first to last element), using the runtime type of
     * the specified array.  If there is enough space in the array, the list is
     * returned in the array. If the array fits providing additional space,
     * the element following the end of the list is set to <code>null</code>. (This is useful in determining the length of the list 
     * only if the caller knows that the list does not contain any null 
     * elements.)  If the array is too small, a new
     * array is allocated for the returned list.
     *
     * @param a the array into which the elements of this list are to
     *              be stored, if it is big enough; otherwise, a new array of the
     *              same runtime type is allocated for this purpose.
     * @return an array containing the elements of this list.
     */
	public <T> T[] toArray(T[] a){
		synchronized(this){
			// If a is too short, a new array of the runtime type of a is returned and a is left
			// unchanged.
			if (a.length < size)
	            return (T[]) Arrays.copyOf(list, size, a.getClass());

			System.arraycopy(list, 0, a, 0, size);
			// A null marker follows the last element only when a has room for it.
			if (a.length > size)
				a[size] = null;
			return a;
		}
	}
	
	/**
	 * Returns the element at the specified position in this list.
	 * <p>
	 *
	 * @param index index of element to return.
	 * @return the element at the specified position in this list or <code>null</code>
	 * 		   if the index is out of range (<tt>index &lt; 0 || index &gt;= size()</tt>).
	 */
	public E get(int index){
		synchronized(this){
			// An out-of-range index yields null. That result cannot be told apart from a stored
			// null.
			if((index < 0) || (size <= index)) // size is last element
				return null;
			return list[index];
		}
	}
	
	/**
	 * Returns the element in this list that equals the passed parameter element.
	 * <p>
	 * @param o object to search for
	 * @return the equal object of this list or null if none such exists
	 */
	public E get(Object o){
		// A null argument never matches. Comparison uses the stored element's equals.
		if(o == null)
			return null;
		
	    try{
	    	for (int index = 0; index < size; index++) {
	    		if(list[index] != null){
	    			if(list[index].equals(o)){
	    				return list[index];
	    			}
	    		}
	    	}
	    }catch(java.lang.ArrayIndexOutOfBoundsException e){
	    	return null;
	    }
		return null;
	}
	
	/**
	 * Returns the element a the specified position in this list. If the
	 * index is outside of the internal storage, <code>null</code> is returned.
	 * @param index index of element to return.
	 * @return the element at the specified position in this list or <code>null</code> if the index is out of bounds.
	 */
	public E getIfExist(int index){
		// Only the array bounds are checked, not size. An index between size and the capacity
		// returns null because those slots are kept null. Negative indexes also give null.
		try{
			return list[index];
		}catch (ArrayIndexOutOfBoundsException e){
			return null;
		}
	}
	
	/**
	 * Returns the first element in this list.
	 * <p>
	 *
	 * @return the element in the first position in this list.
	 */
	public E getFirst(){
		try{
			// The array always has at least 10 slots, so this never fails. An empty list returns
			// the cleared slot 0, which is null.
			return list[0];
		}catch (ArrayIndexOutOfBoundsException e){
			return null;
		}
	}
	
	/**
	 * Returns the last element in this list.
	 * <p>
	 *
	 * @return the element in the last position in this list.
	 */
	public E getLast(){
		try{
			// On an empty list, index -1 throws and is turned into null.
			return list[size-1];
		}catch (ArrayIndexOutOfBoundsException e){
			return null;
		}
	}

	/**
	 * Returns the element before specified reference element. This method is only supported if
	 * this list does not allow for null entries.
	 * This operation is basically in O(n).
	 * @param ref the reference element to get the element in front from.
	 * @return the element before the reference element or <code>null</code> if no such element exist.
	 */
	public E getPrev(E ref) {
		// Not found gives index -1, so -2 is looked up and null is returned. The first element
		// also yields null through index -1.
		int index = indexOf(ref);
		return getIfExist(index - 1);		
	}
	
	/**
	 * Returns the element behind specified reference element. This method is only supported if
	 * this list does not allow for null entries.
	 * This operation is basically in O(n).
	 * @param ref the reference element to get the element behind of.
	 * @return the element after the reference element or <code>null</code> if no such element exist.
	 */
	public E getNext(E ref) {
		int index = indexOf(ref);
		// For the last element, index + 1 equals size, whose slot is null.
		return (index >= 0) ? getIfExist(index + 1) : null;
	}
	
	/** NOT IMPLEMENTED YET, always returns <code>null</code>.
     *
     * @param fromIndex low endpoint (inclusive) of the subList.
     * @param toIndex high endpoint (exclusive) of the subList.
     * @return <code>null</code>.
     */
	public List<E> subList(int fromIndex, int toIndex){
		// TODO implement sublist
		return null;		
	}

	/** Appends the specified element to the end of this list.
	 *
	 * @param o element to be appended to this list.
	 * @return <tt>true</tt> (as per the general contract of Collection.add).
	 */
	public boolean add(E o){
		synchronized(this){
			ensureCapacity(size+1);
			// Appending shifts no existing position, so iterators need no update.
			list[size++] = o;
		}
		return true;
	}
	
	/** Adds the specified element to this list, if such an object doesnt exist yet.
	 *
	 * @param o element to be appended to this list.
	 * @return <tt>true</tt> if the element was added, <tt>false</tt> if an equal element already exists.
	 */
	public boolean addIfNotContained(E o){
		synchronized(this){
			// Null entries are skipped and equals is called on the stored element. This means a
			// null o never matches and is always appended.
			for (int index = 0; index < size; index++) {
				if(list[index] != null)
					if(list[index].equals(o)){
						return false;
					}
			}
			add(o);
		}
		return true;
	}
	
	/** Inserts the specified element at the specified position in this
	 * list. Shifts the element currently at that position (if any) and
	 * any subsequent elements to the right (adds one to their indices).
	 * An index out of range is moved to the nearest valid position.
	 *	<p>
	 *
	 * @param index index at which the specified element is to be inserted.
	 * @param o element to be inserted.
	 */
	public void add(int index, E o){
		synchronized(this){
			// Out-of-range indexes are clamped. Example: -3 inserts at the front and size + 5
			// appends.
			if (index < 0)
				index = 0;
			else if (index > size)
				index = size;
			ensureCapacity(size+1);
			// Shifts the tail right by one slot. When index equals size, nothing is moved and the
			// element is appended.
			System.arraycopy(list, index, list, index + 1, size - index);
			list[index] = o;
			size++;
			// Iterators whose cursor lies past index move right, so they do not return the shifted
			// element twice.
			updateIterators(index, 1);			
		}
	}
	
	/** Replaces the element at the specified position in this list with
	 * the specified element.
	 *	<p>
	 *
	 * @param index index of element to replace.
	 * @param element element to be stored at the specified position.
	 * @return the element previously at the specified position or <code>null</code>
	 *		  if the index is out of range (<tt>index &lt; 0 || index &gt;= size()</tt>).
	 */
	public E set(int index, E element){
		// Returns null for an out-of-range index, so an iterator's set with lastRet -1 changes
		// nothing.
		synchronized(this){
			if((index < 0) || (size <= index)) // size is last element
				return null;

			E oldValue = list[index];
			list[index] = element;
			return oldValue;
		}
	}
	
	/** Appends the non-null elements of the specified collection to the end of this list.
	 *
	 * @param c collection to be appended to this list.
	 * @return <tt>true</tt> if the specified collection is not empty.
	 *
	 * @throws NullPointerException if the specified collection is null.
	 */
	public boolean addAll(Collection<? extends E> c){
		synchronized(this){
			int numNew = c.size();
			// Room is reserved for c.size() elements even though nulls are skipped. The result is
			// true whenever c is non-empty, even if every element was null.
			ensureCapacity(size + numNew);
			for (E e : c)	// filter null values
				if (e != null) list[size++] = e;
			return numNew != 0;
		} 
	}
	
	
	/**
	 * Inserts all of the non-null elements in the specified collection into this
	 * list, starting at the specified position.  Shifts the element
	 * currently at that position (if any) and any subsequent elements to
	 * the right (increases their indices).  The new elements will appear
	 * in the list in the order that they are returned by the
	 * specified collection's iterator. An index out of range is moved to
	 * the nearest valid position.
	 *
	 * @param index index at which to insert first element
	 *		  from the specified collection.
	 * @param c elements to be inserted into this list.
	 * @return <tt>true</tt> if this list changed as a result of the call.
	 * 
	 * @throws NullPointerException if the specified collection is null.
	 */
	public boolean addAll(int index, Collection< ? extends E> c){
		synchronized (this){
	    	if (index < 0)
				index = 0;
			else if (index > size)
				index = size;

			// Non-null elements are collected first, so the shift width is known before the tail
			// is moved. Example: c = [a, null, b] gives numNew 2, and the third slot of a stays
			// unused.
			Object[] a = new Object[c.size()];
			int i = 0;
			for(Object e: c)	// filter null values
				if(e != null) a[i++] = e;
			
			int numNew = i;
			ensureCapacity(size + numNew);
			int numMoved = size - index;
			if (numMoved > 0)
				System.arraycopy(list, index, list, index + numNew, numMoved);
	
			System.arraycopy(a, 0, list, index, numNew);
			size += numNew;
			updateIterators(index, numNew);
			return numNew != 0;
		}
	}
	
	/** Removes the element at the specified position in this list.
	 * Shifts any subsequent elements to the left (subtracts one from their
	 * indices). Returns the element that was removed from the list.
	 *	<p>
	 *
	 * @param index the index of the element to removed.
	 * @return element that was removed from the list or <code>null</code>
	 *		  if the index is out of range (<tt>index &lt; 0 || index &gt;= size()</tt>).
	 */
	public E remove(int index){
		synchronized(this){
			if((index < 0) || (size <= index)) // size is last element
				return null;

			E oldValue = list[index];
			doRemove(index);
			return oldValue;
		}
	}
	
	/** Removes the element at the end in this list.
	 * Returns the element that was removed from the list or <code>null</code> if the list was empty.
	 *	
	 * @return element that was removed from the list.
	 */
	public E pop(){
		synchronized(this){
			int index = size-1;	// last element
			if(index < 0)
				return null;

			E oldValue = list[index];
			doRemove(index);
			return oldValue;
		}
	}
	
	/**
	 * Removes the specified remove element from list if it exits.
	 * @param o the element to remove.
	 * @return <tt>true</tt> if the element was removed.
	 */
	public boolean remove(Object o){
		synchronized(this){
			// if comparing to null
			if (o==null) {
				for (int index = 0; index < size; index++)
					if (list[index]==null) {
						doRemove(index);
						return true;
					}
			} else {
				for (int index = 0; index < size; index++)
					if (o.equals(list[index])) {
						doRemove(index);
						return true;
					}
			}
			return false;
		}
	}
	
	/** Internally removes an element at the specified position. 
	 * @param idx	the index of the element to remove.
	 * @throws ArrayIndexOutOfBoundsException if the index is out of range 
	 */
	private void doRemove(int idx) {
		// Example: size 5 and idx 1 move slots 2..4 down to 1..3 and null slot 4. Slots from size
		// on are always kept null, which getIfExist, getFirst and getNext rely on. The caller must
		// hold the lock.
		int numMoved = size - idx - 1;
		if (numMoved > 0)
			System.arraycopy(list, idx+1, list, idx, numMoved);
		list[--size] = null;  // let gc do its work
		updateIterators(idx, -1);
	}
	
	/** NOT IMPLEMENTED YET, always returns <tt>false</tt>.
     *
     * @param c collection that defines which elements will be removed from
     *          this list.
     * @return <tt>false</tt>.
     */
	public boolean removeAll(Collection< ? > c){
		return false;
		
	}
	
	/** NOT IMPLEMENTED YET, always returns <tt>false</tt>.
     *
     * @param c collection that defines which elements this list will retain.
     * @return <tt>false</tt>.
     */
	public boolean retainAll(Collection< ? > c){
		return false;
		
	}
	
	/** Removes all of the elements from this list.
	 *	<p>
	 *
	 */
	public void clear(){
		synchronized (this){
			size = 0;
			// A fresh array of capacity 10 replaces the old one, and all iterator registrations
			// are dropped. Iterators created before this call no longer follow later inserts or
			// removals.
			list = (E[]) Array.newInstance((Class) clazz, 10);
			for(int i = 0; i < iterators.length; i++)
				iterators[i] = null;
		}
	}
	
	
    /**
     * An internal method to expand the capacity of the list to at least
     * minCapacity.
     * 
     * @param minCapacity the desired minimum capacity.
     */
	private void ensureCapacity(int minCapacity){
		int oldCapacity = list.length;
		if (minCapacity > oldCapacity) {
			// The array grows by about half. Example: 10 becomes 16 and then 25. If that is still
			// too small, minCapacity is used as it is.
			int newCapacity = (oldCapacity * 3)/2 + 1;
			if (newCapacity < minCapacity)
				newCapacity = minCapacity;
			
			Object[] copy = (Object[]) Array.newInstance((Class) clazz, newCapacity);
			System.arraycopy(list, 0, copy, 0, oldCapacity);
			list = (E[]) copy;
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		if(list != null){
			if(size > 0)
				sb.append(String.valueOf(list[0]));
			for(int i=1; i<size; i++){
				sb.append(", " + list[i]);
			}
		}
		sb.append("]");
		return sb.toString();
	}
	
	/** Returns an iterator over the elements in this list in proper
	 * sequence.
	 *	<p>
	 *
	 *
	 * @return an iterator over the elements in this list in proper
	 *		   sequence.
	 */
	public Iterator<E> iterator(){
		return listIterator(0);
	}
	
	/**
	 * @see #listIterator(int)
 	 */
	public ListIterator<E> listIterator(){
		return listIterator(0);
	}
	
	/**
	 * Returns a list iterator starting at the end of this list.
	 * @see #listIterator(int)
 	 */
	public ListIterator<E> rearwardsIterator(){
		return listIterator(size);
	}
	
	/** Returns a list iterator of the elements in this list (in proper
	 * sequence), starting at the specified position in this list.
	 * 	The specified index indicates the first element that would be
	 * returned by an initial call to the <tt>next</tt> method.
	 * An initial call to the <tt>previous</tt> method would return the 
	 * element with the specified index minus one.
	 * An index out of range is moved to the nearest valid position.
	 *	<p>
	 *
	 *
	 * @param index index of first element to be returned from the
	 *		  list iterator (by a call to the <code>next</code> method).
	 * @return a list iterator of the elements in this list (in proper
	 *	    	sequence), starting at the specified position in this list.
	 */
	public synchronized ListIterator<E> listIterator(int index){
		// Same lock as the synchronized(this) blocks. The index is clamped to 0..size.
		if (index < 0)
			index = 0;
		else if (index > size)
			index = size;
		
		Itr itr = new Itr(index);
		int i = 0;
		// Reuses the first free slot. When all slots are taken, the loop leaves i equal to the old
		// length, so the new iterator goes into the first added slot. Example: 3 slots grow to 5
		// and the iterator is stored at 3.
		for(i = 0; i < iterators.length; i++){
			if(iterators[i] == null || ((WeakReference<?>) iterators[i]).get() == null) {
				iterators[i] = new WeakReference<>(itr);
				return itr;
			}
		}
		
		int oldCapacity = iterators.length;
		int newCapacity = (oldCapacity * 3)/2 + 1;
		Object[] copy = new Object[newCapacity];
		System.arraycopy(iterators, 0, copy, 0, oldCapacity);
		copy[i] = new WeakReference<>(itr);
		iterators = copy;
		
		return itr;
	}

	// synchronized
	private void updateIterators(int index, int inc){
		// The caller must hold the list lock. Only positions strictly greater than index are
		// moved. After an insert at 2 with inc 1, a cursor of 3 becomes 4 and a cursor of 2 stays,
		// so the new element is returned next. A lastRet of -1 is never moved.
		for(Object entry : iterators){
			Itr itr = entry != null ? (Itr) ((WeakReference<?>) entry).get() : null;
			if(itr != null){
				if(index < itr.cursor)
					itr.cursor += inc;
				if(index < itr.lastRet)
					itr.lastRet += inc;
			}
		}
	}
	
	/**
	 * Matches by identity and frees the slot so it can be reused.
	 */
	public void finished(Iterator<E> it){
		synchronized(this){
			for(int i = 0; i < iterators.length; i++){
				if(iterators[i] != null && ((WeakReference<?>) iterators[i]).get() == it){
					iterators[i] = null;
					break;
				}
			}
		}
	}
	
	/**
	 * Each iterator is registered in iterators, so that inserts and removals made through the list
	 * shift its cursor and lastRet. It stays registered until it runs off either end, finished is
	 * called with it, the list is cleared, or it is no longer referenced (a loop left early).
	 */
	private class Itr implements ListIterator<E>{
		// Index of element to be returned by subsequent call to next.
		private int cursor = 0;		
		// Index of element returned by most recent call to next or previous.
		private int lastRet = -1;
		
		Itr(int index){
			cursor = index;
		}
		
		
		public boolean hasNext(){
			// Running past the end unregisters the iterator. After that, list changes no longer
			// adjust its position.
			if (cursor >= size){
				finished(this);
				return false;
			}else{
				return true;
			}	
		}

		public E next() {
			synchronized(ThreadsafeList.this){
				try {
					// Reading past the array returns null and unregisters the iterator. No
					// NoSuchElementException is thrown.
					E next = list[cursor];
					lastRet = cursor++;
					return next;
				} catch (ArrayIndexOutOfBoundsException e) {
					finished(this);
					return null;
				}
			}
		}
		
		public int nextIndex(){
			return cursor;
		}
		
		public boolean hasPrevious(){
			if (cursor <= 0 ){
				finished(this);
				return false;
			}else{
				return true;
			}
		}

		public E previous() {
			synchronized(ThreadsafeList.this){
				try{
					// At the start, null is returned and the iterator stays registered.
					if(cursor <= 0)
						return null;
					int i = cursor - 1;
					E previous = list[i];
					cursor = lastRet = i;
					if(cursor < 0){
						finished(this);
					}
					return previous;
				}catch (ArrayIndexOutOfBoundsException e) {
					finished(this);
					return null;
				}
			}
		}
		
		public int previousIndex(){
			return cursor - 1;
		}
		
		public void set(E e){
			ThreadsafeList.this.set(lastRet, e);
		}
		
		public void add(E e) {
			ThreadsafeList.this.add(cursor, e);
			cursor++;
			// lastRet is reset so that a following set or remove does nothing.
			lastRet = -1;
		}

		public void remove() {
			if(lastRet >= 0)
				ThreadsafeList.this.remove(lastRet);		
		}
	}

}
