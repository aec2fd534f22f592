package de.evbenia.core.bindings;

import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.utils.CollectionsUtil;
import de.evbenia.core.utils.TwoParamFunction;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.WeakListener;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.util.Callback;

/**
 * ListBinding maps elements from an {@link ObservableList list of elements} to a target using an {@link #fill}
 * static method or by creating a ListBinding with one of the bind methods and {@link #addDependency(Observable...) adding dependencies}
 * (observables that will trigger an invalidation). By default the source list is observed and the target list
 * is updated automatically (may cause recursive changes). Bidirectional binding can be specified using 
 * {@link #bindBidirectional(ObservableList, ObservableList, Function, BiFunction, Function)}
 * method.<br><br>
 * If the mapper can identify an already mapped element for a source element, the mapped object is cached and reused.
 *
 * @param <E> element type in source list;
 * @param <F> element type in target list.
 */
public class ListBinding<E, F> {
	private static final boolean DEBUG = false;
	ListObserver<E, F> listener;
			
	/*
	 * Main binding methods. -------------------------------------------------------------------------
	 */

	/**
	 * Creates a list binding with the specified list changes mapping.
	 * If first list is null a null is returned. If the second is 'ObservableList' instance the changes will
	 * be set on it.<br><br>
	 * If a {@link TransactionalList} is passed as source and it is currently in a transaction,
	 * the initial synchronization of the target list is skipped.<br><br>
	 * 
	 * @param <E> element type of changing list
	 * @param <F> element type of hold target list
	 * @param source changing list that will be observed
	 * @param mapped target list that will be kept in sync with the changing.
	 * @param factory mapping function
	 * @param mapper bi-predicate function used to guess specific transformation and reuse the relevant object or <code>null</code>.
	 * @return null if source list is null; otherwise ListBinding.
	 * 
	 * @see FXRunner
	 */
	public static<E, F> ListBinding<E, F> bind(
			final ObservableList<? extends E> source,
			final List<F> mapped, 
			final Function<? super E, ? extends F> factory,
			final BiFunction<E, F, Boolean> mapper){
		return bind(source, mapped, factory, mapper, null, FXRunner.NONE);
	}
	
	/**
	 * Creates a list binding with the specified list changes mapping in JavaFX thread. If first list is null a null is returned.
	 * If the second is 'ObservableList' instance the changes will be set on it.<br><br>
	 * If a {@link TransactionalList} is passed as source and it is currently in a transaction,
	 * the initial synchronization of the target list is skipped.<br><br>
	 * 
	 * @param <E> element type of changing list
	 * @param <F> element type of hold target list
	 * @param source changing list that will be observed
	 * @param mapped target list that will be kept in sync with the changing.
	 * @param factory mapping function
	 * @param mapper bi-predicate function used to guess specific transformation and reuse the relevant object or <code>null</code>.
	 * @return null if source list is null; otherwise ListBinding.
	 */
	public static<E, F> ListBinding<E, F> bindFx (
			final ObservableList<? extends E> source,
			final List<F> mapped, 
			final Function<E, ? extends F> factory,
			final BiFunction<E, F, Boolean> mapper){
		return bind(source, mapped, factory, mapper, null, FXRunner.FX_DIRECT);
	}
	
	/**
	 * Creates a bidirectional and cached mapping list binding. On the other hand a reverse mapping must be passed. If first list is null a null is returned.
	 * @param source list that will be observed and kept in sync.
	 * @param mapped list that will be also observed and kept in sync!
	 * @param factory mapping function
	 * @param mapper bi-predicate function used to guess specific transformation and reuse the relevant object or <code>null</code>.
	 * @param reverseMapper mapping a mapped element back to the source. 
	 * @return null if source list is null; otherwise ListBinding. 
	 */
	public static <E, F> ListBinding<E, F> bindBidirectional(
			final ObservableList<E> source, 
			final ObservableList<F> mapped, 
			final Function<? super E, ? extends F> factory, 
			final BiFunction<E, F, Boolean> mapper,
			final Function<F, E> reverseMapper) {
		
		// An invalidation of the target replaces the whole source with the reverse-mapped
		// target content when that content differs. The forward mapping is still done by the ListObserver.
		ListBinding<E, F> binding = bind(source, mapped, factory, mapper, null, FXRunner.NONE);
		mapped.addListener((InvalidationListener) o -> {
			final List<E> reversed = CollectionsUtil.map(mapped, f -> reverseMapper.apply(f));
			if (!CollectionsUtil.equals(source, reversed)) {
				source.setAll(reversed);
			}
		});
		// This forces onChanged onto the full resynchronization path. Target edits are made
		// outside the binding, so index-based patching against the target would no longer line up.
		binding.setTargetChangesAllowed();
		return binding;
	}

	/**
	 * Creates a bidirectional and cached mapping list binding. On the other hand a reverse mapping must be passed. If first list is null a null is returned.
	 * 
	 * @param source list that will be observed and kept in sync.
	 * @param mapped list that will be also observed and kept in sync!
	 * @param factory mapping function in JFX thread.
	 * @param mapper bi-predicate function used to guess specific transformation and reuse the relevant object or <code>null</code>.
	 * @param reverseMapper mapping a mapped element back to the source. 
	 * @return null if source list is null; otherwise ListBinding. 
	 */
	public static <E, F> ListBinding<E, F> bindBidirectionalFx(
			final ObservableList<E> source, 
			final ObservableList<? super F> mapped, 
			final Function<? super E, ? extends F> factory, 
			final BiFunction<E, F, Boolean> mapper,
			final Function<F, E> reverseMapper) {
		
		final ListBinding<E, F> binding = bind(source, mapped, factory, mapper, null, FXRunner.FX_DIRECT);
		mapped.addListener((InvalidationListener) o -> {
			final List<E> reversed = CollectionsUtil.map(mapped, f -> reverseMapper.apply((F) f));
			// The source is rewritten only when the reverse-mapped content differs, which saves a
			// source change and the round trip it would cause.
			if (!CollectionsUtil.equals(source, reversed)) {
				source.setAll(reversed);
			}
		});		
		binding.setTargetChangesAllowed();
		return binding;
	}
	
	/**
	 * Creates a list binding with the specified list changes mapping and predicate for filter of elements in source list used.
	 * If first list is null a null is returned. If the the first not filtered elements are returned from map list.
	 * If the second is 'ObservableList' instance the changes will be set on it.
	 * @param <E> source element type
	 * @param <F> target element type
	 * @param source list that should be observed.
	 * @param mapped list that should be kept in sync. with filtered and mapped source elements.
	 * @param factory mapping function
	 * @param mapper bi-predicate function used to guess specific transformation and reuse the relevant object or <code>null</code>.
	 * @param filter not filtered elements are mapped equals null.
	 * @return null if source list is null; otherwise ListBinding.
	 */
	public static<E, F> ListBinding<E, F> bind(
			final ObservableList<? extends E> source,
			final List<? super F> mapped, 
			final Function<? super E, ? extends F> factory,
			final BiFunction<E, F, Boolean> mapper,
			final Predicate<E> filter){
		return bind(source, mapped, factory, mapper, filter, FXRunner.NONE);
	}
	
	/**
	 * Creates a list binding with the specified list changes mapping and predicate for filter of elements in source list used in JFX thread. 
	 * If first list is null a null is returned. If the the first not filtered elements are returned from map list.
	 * If the second is 'ObservableList' instance the changes will be set on it.
	 * @param <E> source element type
	 * @param <F> target element type
	 * @param source list that should be observed.
	 * @param mapped list that should be kept in sync. with filtered and mapped source elements.
	 * @param factory mapping function
	 * @param mapper bi-predicate function used to guess specific transformation and reuse the relevant object or <code>null</code>.
	 * @param filter not filtered elements are mapped equals null.
	 * @return null if source list is null; otherwise ListBinding.
	 */
	public static<E, F> ListBinding<E, F> bindFx(
			final ObservableList<? extends E> source,
			final List<F> mapped, 
			final Function<? super E, ? extends F> factory,
			final BiFunction<? super E, ? super F, Boolean> mapper,
			final Predicate<E> filter){
		return bind(source, mapped, factory, mapper, filter, FXRunner.FX_DIRECT);
	}

	/**
	 * Helper method, that basicly copies list. Be aware changes will be emitted!
	 * @param <E> element type
	 * @param source list that should be observed.
	 * @param mapped list that should be kept in sync. with filtered and mapped source elements.
	 * @return null if source list is null; otherwise ListBinding.
	 */
	public static<E> ListBinding<E, E> bind(
			final ObservableList<E> source,
			final List<E> mapped){
		return bind(source, mapped, null, null, null, FXRunner.NONE);
	}
	
	/**
	 * Helper method, that basicly copies list in JFX thread. Be aware changes will be emitted!
	 * @param <E> element type
	 * @param source list that should be observed.
	 * @param mapped list that should be kept in sync. with filtered and mapped source elements.
	 * @return null if source list is null; otherwise ListBinding.
	 */
	public static<E> ListBinding<E, E> bindFx(
			final ObservableList<E> source,
			final List<E> mapped){
		return bind(source, mapped, null, null, null, FXRunner.FX_DIRECT);
	}
	
	/**
	 * Helper method. Just copies the original list thusly filtering elements within the second list.
	 * @param <E> element type
	 * @param source list that should be observed
	 * @param mapped list that should be kept in sync. with filtered.
	 * @param filter not filtered (true) elements are mapped equals null.
	 * @return null if source list is null; otherwise ListBinding.
	 */
	public static<E> ListBinding<E, E> bind(
			final ObservableList<E> source,
			final List<E> mapped,
			final Predicate<E> filter){
		return bind(source, mapped, null, null, filter, FXRunner.NONE);
	}

	/**
	 * Helper method. Just copies the original list thusly filtering elements within the second list. If
	 * an extractor is given it will be used to listen to some properties of the source elements.
	 * If these change - the target list is synchronized again.
	 * @param <E> element type
	 * @param source list that should be observed
	 * @param mapped list that should be kept in sync. with filtered.
	 * @param filter not filtered (true) elements are mapped equals null.
	 * @param extractor mapping (property) for additional source, that can lead to changes in source, if value changes!
	 * @return null if source list is null; otherwise ListBinding.
	 */
	public static<E> ListBinding<E, E> bind(
			final ObservableList<E> source,
			final List<E> mapped,
			final Predicate<E> filter,
			final Callback<E, Observable> extractor){
		
		final ListBinding<E, E> binding = bind(source, mapped, null, null, filter, FXRunner.NONE);
		binding.setExtractor(extractor);
		return binding;
	}
	
	/**
	 * Helper method, that basicly just copies list in JFX thread filtering elements. Be aware changes will be emitted!
	 * @param <E> element type
	 * @param source list that should be observed.
	 * @param mapped list that should be kept in sync. with filtered.
	 * @param filter not filtered (true) elements are mapped equals null.
	 * @return null if source list is null; otherwise ListBinding.
	 */
	public static<E> ListBinding<E, E> bindFx(
			final ObservableList<E> source,
			final List<E> mapped,
			final Predicate<E> filter){
		return bind(source, mapped, null, null, filter, FXRunner.FX_DIRECT);
	}
	
	/**
	 * Build source elements into the second list leaving the connection with the source untouched!
	 * @param source list to be mapped
	 * @param mapped list to be filled
	 * @param factory mapping function
	 */
	public static<E, F> void fill(
			final List<? extends E> source,
			final List<F> mapped,
			final Function<? super E, ? extends F> factory){
		fill(source, mapped, factory, null);
	}

	/**
	 * Build source elements into the second list leaving the connection with the source untouched!
	 * @param source list to be mapped
	 * @param mapped list to be filled
	 * @param factory mapping function
	 * @param filter removing elements that do not match the predicate
	 */
	public static<E, F> void fill(
			final List<? extends E> source,
			final List<F> mapped,
			final Function<? super E, ? extends F> factory,
			final Predicate<E> filter){
		fill(source, mapped, factory, null, filter);
	}
	
	/**
	 * Build source elements with the specified filtering into the second list leaving the connection with the source untouched!
	 * @param source to be mapped
	 * @param mapped list to be changed according the parameters
	 * @param factory transforming mapping function
	 * @param mapper guessing mapping function
	 * @param filter removing elements that do not match the predicate
	 */
	public static<E, F> void fill(
			final List<? extends E> source,
			final List<? super F> mapped,
			final Function<? super E, ? extends F> factory,
			final BiFunction<? super E, ? super F, Boolean> mapper,
			final Predicate<E> filter){
		
		// This is a throwaway observer with no target. Its candidates and remembered sets start empty,
		// so the mapper finds no candidates here and every element goes through the factory or is
		// used as is.
		final ListObserver<E, F> mapping = new ListBinding.ListObserver<>(null, factory, mapper, filter, FXRunner.NONE);
		final List<F> list = mapping.getMappedList(source);
		if(mapped instanceof ObservableList){
			((ObservableList<F>)mapped).setAll(list);
		}else{
			mapped.clear();
			mapped.addAll(list);
		}
	}

	/*
	 * Internal constructors. ----------------------------------------------------------------------
	 */
	private static <E, F> ListBinding<E, F> bind(
			final ObservableList<? extends E> source,
			final List<? super F> mapped, 
			final Function<? super E, ? extends F> factory,
			final BiFunction<? super E, ? super F, Boolean> mapper,
			final Predicate<E> filter,
			final int inFxThread){

		// A null source yields a null binding, and every public bind variant passes through here,
		// so callers must handle null.
		return (source != null) ? new ListBinding<>(source, mapped, factory, mapper, filter, inFxThread) : null;		
	}

	private ListBinding(
			final ObservableList<? extends E> source,
			final List<? super F> mapped,
			final Function<? super E, ? extends F> factory,
			final BiFunction<? super E, ? super F, Boolean> mapper,
			final Predicate<E> filter,
			final int inFxThread){
		
		this.source = source;
		if(mapped instanceof TransactionalList){
			((TransactionalList)mapped).setObservedList(source);
		}
		
		// bind
		listener = new ListObserver<>((List<F>)mapped, factory, mapper, filter, inFxThread);
		// This lets the observer detach itself from the source once the weakly held target has
		// been collected.
		listener.unbinder = o -> unbind();
	
		// A source that is inside a transaction is not copied now. The target stays as it is until
		// the next change or an explicit synchronize.
		if( source instanceof TransactionalList && ((TransactionalList)source).isInTransaction()){
			
			// do nothing - no initial synchronization during a transaction
			
		}else{
			// The target is filled once from the current source before the listener is registered,
			// so later change events are applied on top of a matching target.
			listener.synchronize((List<E>) source, (List<F>) mapped);
		}
		
		// add
		source.addListener(listener);
	}
	
	/**
	 * Invoke this method to destroy the binding when necessary. From now on the
	 * two lists will not be synchronized.
	 * A {@link WeakListener weak listener} will wrap this invocation automatically,
	 * but still may be useful in some situations.
	 */
	public void unbind(){
		source.removeListener(listener);
	}
	
	/**
	 * Force synchronization of two lists. Target list will be updated according to source list.
	 */
	public void synchronize(){
		// This does nothing while an update is running or after the target has been collected.
		listener.fullSync((ObservableList<E>) source);
	}

	/**
	 * Changes that directly occur on the target list will be accepted and a global update on source list
	 * will be invoked.
	 */
	public void setTargetChangesAllowed() {
		listener.targetChangesAllowed = true;
	}
	
	private Observer<E, F> observer = null;
	private ObservableList<? extends E> source;
	/**
	 * Add observable that triggers observation (update)
	 * of specified value. The observer holds the binding weakly and removes itself
	 * from an invalidated dependency once the binding is gone - thus {@link #removeDependency }
	 * method can be skipped.
	 * @param  dependencies - elements that will trigger an update
	 * it's dependencies.
	 */
	public final void addDependency(final Observable ...dependencies){
		if(dependencies != null && dependencies.length > 0){
			// A single observer is created lazily and shared by all dependencies, so
			// removeDependency can detach with the same instance. Null entries are skipped.
			if(observer == null)
				observer = new Observer<>(this);
			for(final Observable dep : dependencies){
				if(dep != null)
					dep.addListener(observer);	
			}
		}else return;
	}
	
	/**
	 * Remove dependencies.
	 * @param  dependencies that have been observed by this element
	 */
	public final void removeDependency(final Observable ...dependencies){
		// Without an observer nothing was ever registered, so there is nothing to remove.
		if(dependencies != null && dependencies.length > 0 && observer != null){
			for(final Observable dep : dependencies){
				if(dep != null)
					dep.removeListener(observer);
			}	
		}else return;	
	}
	
	/**
	 * Invalidation listener that holds the binding weakly and triggers a full synchronization;
	 * it removes itself once the binding has been collected.
	 * @see #addDependency(Observable...)
	 */
	private static class Observer<E, F> implements InvalidationListener{
		private final WeakReference<ListBinding<E, F>> ref;
		public Observer(final ListBinding<E, F> binding){
			this.ref = new WeakReference<>(binding);
		}
		@Override public void invalidated(final Observable observable) {
			final ListBinding<E, F> binding = ref.get();
			// The binding is held weakly. Once it has been collected, this listener unregisters
			// from each dependency as that dependency next invalidates.
			if(binding == null)
				observable.removeListener(this);
			else binding.listener.fullSync((ObservableList<E>) binding.source);
		}
	}
	
	private void setExtractor(final Callback<E, Observable> extractor) {
		if(extractor != null){
			this.listener.setExtractor(extractor, this);
			// Elements already in the source are registered now. Elements added later are
			// registered in onChanged.
			for(final E e : source)
				this.addDependency(extractor.call(e));
		}else return;
	}

	static class ListObserver<E, F> implements ListChangeListener<E>, WeakListener{
		private final WeakReference<List<F>> mappedRef;
		
		private final Function<? super E, ? extends F> factory;
		private BiFunction<? super E, ? super F, Boolean> mapper;
		private Predicate<E> filter = null;
		private int inFxThread;
		private boolean targetChangesAllowed;
		private Callback<E, Observable> extractor;
		private ListBinding<E, F> binding;
		private Consumer<Object> unbinder;
		
		private IdentityHashMap<E, F> cache = null;
		private Set<F> candidates = null;
		private Set<F> remembered = null;
		private boolean updating = false;
		
		private ListObserver(
				final List<F> mapped, 
				final Function<? super E, ? extends F> factory,
				final BiFunction<? super E, ? super F, Boolean> mapper,
				final Predicate<E> filter, 
				final int inFxThread) {

			this.mappedRef = new WeakReference<>(mapped);
			this.factory = factory;
			this.mapper = mapper;
			this.filter = filter;
			this.inFxThread = inFxThread;			
		}

		private void setExtractor(final Callback<E, Observable> extractor, final ListBinding<E, F> binding) {
			this.extractor = extractor;
			this.binding = binding;			
		}

		@Override
		public synchronized void onChanged(final Change<? extends E> c) {
			// This is a re-entrancy guard. Source changes raised while this observer is already
			// updating, for example by a bidirectional listener writing back, are dropped.
			if(updating) return;
			final List<F> mapped = mappedRef.get();
			// The target is held weakly. Once it is gone, the observer unregisters from the source
			// instead of mapping.
			if(mapped == null){
				if(unbinder != null)	unbinder.accept(null);
				return;
			}

			try{
				updating = true;
				final List<F> elements = (mapped instanceof TransactionalList) ? ((TransactionalList)mapped).getElementsWithoutNew() : mapped;
				// An observable target is edited on a copy, so its listeners see at most one
				// setAll at the end (line 571) instead of every intermediate step.
				final List<F> tempMapped = (elements instanceof ObservableList) ? CollectionsUtil.getArrayListCopy(elements) : elements;

				// The first sub-change must be selected before from, to or the added and removed
				// lists can be read.
				c.next();
				int size = c.getList().size();
				// Change-by-change patching only works when target and source indices correspond
				// one to one. With a filter or with foreign target edits, the whole list is
				// remapped (line 564).
				if(!targetChangesAllowed && filter == null){
					update: do{
						final int to = c.getTo();
						// A change reaching past the source or the copy cannot be patched by
						// index, so the whole list is remapped instead.
						if(to > size || to > tempMapped.size()){
							// change out of range: resynchronize the whole list
							synchronize((List<E>) c.getList(), tempMapped);
							if(extractor != null)
								for(final E e : c.getAddedSubList())
									binding.addDependency(extractor.call(e));
							break update;
						}
						
						// Permutations and updates keep the list size. The affected range is
						// remapped through a subList view, which writes straight into tempMapped.
						if(c.wasPermutated() || c.wasUpdated()){
							
							final List<? extends E> orig = c.getList().subList(c.getFrom(), to);
							final List<F> sub = tempMapped.subList(c.getFrom(), to);
							synchronize((List<E>) orig, sub);
							
						}else{

							int originalFrom = c.getFrom();
							int from = originalFrom;
							final int addedSize = c.getAddedSize();
							final int removedSize = c.getRemovedSize();
							// This is clamped so that a target shorter than the source does not
							// produce an out-of-range subList.
							final int removedEnd = Math.min(from+removedSize, tempMapped.size());
							List<? extends E> removed = c.getRemoved();
							List<E> added = (List<E>) c.getAddedSubList();
							
							if(removedSize > 0){
								
								// skip the unchanged prefix of a replacement
								for(int i = 0; i < addedSize && i < removedSize; i++){
									if(removed.get(i) == added.get(i)) from++; else break;
								}
								// remove first, then add
								if(removedEnd-from > 0){
									final List<E> dummy = Collections.emptyList();
									final List<F> removedMapped = tempMapped.subList(from, removedEnd);
									
									// Dependencies are dropped only for the elements really
									// removed. The offset from-originalFrom skips the unchanged
									// prefix.
									if(extractor != null)
										for(final E e : ((List<E>)removed).subList(from-originalFrom, removedSize))
											binding.removeDependency(extractor.call(e));
									
									// mapping an empty list clears the removed range
									synchronize(dummy, removedMapped);
								}
							}
							
							// to is the end of the added range in the new list. After the prefix
							// skip, only the elements from 'from' onward are inserted.
							if(to-from > 0){
								if(from > c.getFrom())
									added = added.subList(from - c.getFrom(), to - c.getFrom());
								
								// The insertion point is clamped to the copy's size, so the empty
								// subList below stays valid.
								from = Math.min(from, tempMapped.size());
								// empty range at the insertion point
								final List<F> addedMapped = tempMapped.subList(from, from);
								
								if(extractor != null)
									for(final E e : added)
										binding.addDependency(extractor.call(e));
								
								// Synchronizing into the empty view inserts the mapped elements at
								// 'from' in tempMapped.
								synchronize(added, addedMapped);
							}
						}
					}while(c.next());
				}else{
					synchronize((List<E>) c.getList(), tempMapped);
					if(extractor != null)
						do{
							for(final E e : c.getRemoved())
								binding.removeDependency(extractor.call(e));
							for(final E e : c.getAddedSubList())
								binding.addDependency(extractor.call(e));
						}while(c.next());
				}
				
				// The observable target is written only when the copy really differs, which avoids
				// a no-op setAll notification.
				if(mapped instanceof ObservableList && !CollectionsUtil.equals(mapped, tempMapped)){
					updateList(mapped, tempMapped);
				}
			}finally{
				// The flag is reset even when mapping throws. Otherwise every later source change
				// would be ignored.
				updating = false;
			}
		}
		
		private void fullSync(final ObservableList<E> source) {
			final List<F> mapped = mappedRef.get();
			if(mapped == null || updating) return;
			synchronize(source, mapped);
		}
		
		private void synchronize(final List<E> source, final List<F> mapped) {
			// With a mapper, the current target elements become candidates that getOrCreateMapped
			// may reuse for matching source elements.
			if(!mapped.isEmpty() && mapper != null){
				candidates = new HashSet<>(mapped);
			}
			// Objects left unmatched by earlier synchronizations are candidates again. An element
			// removed and later re-added can therefore get its old mapped object back.
			if(remembered != null){
				if(candidates == null){
					candidates = new HashSet<>(remembered);
				}else{
					candidates.addAll(remembered);
				}
			}
			
			final List<F> list = getMappedList(source);
			// When the target already equals the fresh mapping, nothing is written.
			if(CollectionsUtil.equals(mapped, list)){
				candidates = null;
				return;
			}

			// Candidates that matched nothing and are not cached are kept in remembered for later
			// synchronizations.
			if(candidates != null && !candidates.isEmpty()){
				if(cache != null)
					candidates.removeAll(cache.values());
				if(!candidates.isEmpty()){
					if(remembered == null){
						remembered = new HashSet<>(candidates);
					}else{
						remembered.addAll(candidates);
					}
				}
			}
			// candidates is valid for a single synchronization only. cache() searches candidates only
			// while it is non-null.
			candidates = null;
			
			updateList(mapped, list);
		}

		private void updateList(final List<F> mapped, final List<F> list) {
			// inFxThread is FX_DIRECT for the bindFx variants and NONE otherwise. FXRunner decides where the
			// update runs.
			FXRunner.run (() -> {
				if(mapped instanceof ObservableList){
					((ObservableList<F>)mapped).setAll(list);
				}else{
					mapped.clear();
					CollectionsUtil.addAll(mapped, list);
				}
			},inFxThread);
		}
		
		private List<F> getMappedList(final List<? extends E> source) {
			// Filtered-out elements become null placeholders, so the mapped list always has the
			// source's size and indices.
			return CollectionsUtil.map(source, e -> (filter != null && !filter.test(e)) ? null : getOrCreateMapped(e));
		}
		
		/**
		 * The lookup order is: identity cache, then a mapper match among the candidates, then a
		 * TwoParamFunction factory, then the plain factory, and finally the element itself. The
		 * last case gives the plain copy for the bind variants without a factory.
		 */
		private F getOrCreateMapped(final E e){
			if(cache != null){
				final F f = cache.get(e);
				if(f != null){
					if(candidates != null) candidates.remove(f);
					return f;
				}
			}
			if(mapper != null){
				final F f = cache(e);
				if(f != null) return f;
			}
			// A TwoParamFunction factory also receives the weakly held target, which may be null.
			// A ClassCastException from it falls through to the plain factory call.
			if(factory instanceof TwoParamFunction)
				try{
					return (F) ((TwoParamFunction)factory).apply(e, mappedRef.get());	
				}catch(ClassCastException ex){
					// continue...
				}
			if(factory != null){
				return factory.apply(e);
			}else{
				return (F) e;
			}
		}
		
		private F cache(final E e){
			if(cache != null){
				// The cache is keyed by identity, so equal but distinct source objects get
				// separate entries.
				final F f = cache.get(e);
				if(f != null){
					if(candidates != null) candidates.remove(f);
					return f;
				}
			}
			if(mapper != null && candidates != null){
				for(final Iterator<F> it = candidates.iterator(); it.hasNext();){
					final F f = it.next();
					// A matched candidate leaves both candidates and remembered and is cached. The same
					// source object then keeps mapping to that object in later synchronizations.
					if(mapper.apply(e, f)){
						if(cache == null) cache = new IdentityHashMap<>();
						it.remove();
						if(remembered != null) remembered.remove(f);
						cache.put(e,f);
						return f;
					}
				}
			}
			return null;
		}
		
		@Override
		public boolean wasGarbageCollected() {
			// This is the JavaFX WeakListener contract: a true result lets weak listener wrappers
			// drop this observer once the target is gone.
			if(mappedRef.get() == null){
				return true;
			}else return false;
		}
	}
}
