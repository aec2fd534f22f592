/*
 * Moves dropped objects into a target model list, placing each one relative to a reference
 * element, and takes an object out of its source list when that list differs from the target. Each
 * moved element is recorded with its source list and its former index. ItemWrapper lets a dropped
 * item name its containing list and owner. ReorderContext carries the target list, its owner, the
 * dropped items and the element manager. Undo and redo move each element between the target and
 * its source list. Each step reinserts the element at the stored index and stores the index it
 * just left, so the two can alternate repeatedly.
 */
package de.evbenia.core.commands.jobs;

import de.evbenia.core.I18NKeys;
import de.evbenia.core.collections.ListSortedMap;
import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.commands.Transaction;
import de.evbenia.core.commands.elements.IElementManager;
import de.evbenia.core.commands.elements.IMonitoredListElement;
import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.utils.CollectionsUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Internal dropping job.
 *
 */
public class ReorderJob extends Transaction {
	
	public  ReorderJob() {
		sameThread = false;
		elements = new ListSortedMap<>();
		indexes = new ArrayList<>();
		owners = new ArrayList<>();
	}

	/**Give ReorderJob to a TreeView, where it is a view of a list in some parent.
	 * To provide the parent, wrap the originals	with {@link ItemWrapper}.
	 *
	 */
	public static class ReorderContext extends JobContext{
		public List<?> list;//model list in original model
		public Object owner;//owner of original model list
		public List<Object>dropped;//model objects in list (n or ItemWrapper)
		public IElementManager elementManager;
		public ReorderContext(Object target) {
			super(target);
		}
		public void clearPrimaryElement() {
			primaryElement = null;
		}
		@Override
		public IElementManager getElementManager() {
			return elementManager;
		}

	}
	
	public static class ItemWrapper {//to make original model reorderable
		public final Object element;
		Object owner;
		List<Object>containingList;//element is reordered in original list
		public ItemWrapper(Object element, Object owner, List<?> containingList) {
			super();
			this.element = element;
			this.owner = owner;
			this.containingList = (List<Object>) containingList;
		}
	}

	public static final CommandType COMMAND = new CommandType(ReorderJob.class);
	
	private Boolean done;
	public Object parent;
	private Object ref;
	private List<Object>list;
	private final ListSortedMap<Object,List<Object>>elements;
	private final List<Integer>indexes;
	public final List<Object>owners;


	@Override
	public void execute(JobContext ctx) {
		// Runs only once, and only with a ReorderContext; done is set to true even when nothing
		// moves.
		if (done != null || !(ctx instanceof ReorderContext)) return;
		ReorderContext reorderCtx = (ReorderContext)ctx;
		Object ref = reorderCtx.getPrimaryElement();
		this.ref = ref;
		// The primary element is kept as the first insertion reference and then cleared from the
		// context.
		reorderCtx.clearPrimaryElement();
		list = (List<Object>) reorderCtx.list;
		if (list == null) return;
		parent = reorderCtx.owner;
		for (Object dropped : reorderCtx.dropped) {
			Object element = dropped instanceof ItemWrapper ? ((ItemWrapper)dropped).element : dropped;
			// The reference element itself is never moved.
			if (element == ref) continue;
			List<Object> sourceList = dropped instanceof ItemWrapper ? ((ItemWrapper)dropped).containingList : list;
			// The index is read before any removal, so undo can put the element back at this
			// position.
			int index = sourceList.indexOf(element);
			if (list != sourceList) {
				sourceList.remove(element);// remove explicitly from the source list
			}
			// Because ref then becomes the element just placed, each dropped element is positioned
			// relative to the one before it, and the drop order is kept.
			boolean changed = CollectionsUtil.add(list, element, ref, ref != null);
			if (changed) {
				if (dropped instanceof ItemWrapper) {
					owners.add(((ItemWrapper)dropped).owner);//_ unused in undo
				}
				// Each entry in indexes is paired by position with a key of elements, one entry
				// per moved element, and undo and redo depend on that pairing.
				indexes.add(index);
				elements.put(element, sourceList);
				ctx.add(element);
			}
			ref = element;
		}
		// Only a reorder that actually moved something enters the undo history.
		if (!indexes.isEmpty()) {
			registerUndo(ctx);
		}
		done = true;
	}


	@Override
	public II18nMsg getMsg() {
		return new I18NMessage(I18NKeys.reorderJob, (ref instanceof IMonitoredListElement ? ((IMonitoredListElement)ref).getListMessage() : I18NKeys.listElements));		
	}

	@Override
	public void undo() {
		if (done != null && done) {
			List<Object> keys = elements.keyList();
			// Keys and indexes are reversed together, so entry i of one still matches entry i of
			// the other.
			Collections.reverse(keys);
			Collections.reverse(indexes);
			int i = 0;			
			for (Object element : keys) {
				List<Object> sourceList = elements.get(element);
				int originalIndex = indexes.get(i);
				// The element's current target index replaces the stored one before removal. For
				// example, an element moved from index 2 of its source list to index 5 of the
				// target goes back to index 2, and 5 is saved for redo.
				indexes.set(i++, list.indexOf(element));					
				list.remove(element);
				CollectionsUtil.addUnique(sourceList, originalIndex, element);
			}
		} else {
			return;
		}
		done = false;
	}

	@Override
	public void redo() {
		if (done != null && !done) {
			List<Object> keys = elements.keyList();
			Collections.reverse(keys);
			Collections.reverse(indexes);
			int i = 0;
			for (Object element : keys) {
				List<Object> sourceList = elements.get(element);
				int originalIndex = indexes.get(i);
				// This mirrors undo: the element's current index in its source list is saved, and
				// the element is then reinserted at its former target index.
				indexes.set(i++, sourceList.indexOf(element));
				sourceList.remove(element);
				CollectionsUtil.addUnique(list, originalIndex, element);
			}
		} else {
			return;
		}		
		done = true;
	}

	@Override
	public Object getDirtyElement() {
		return elements.keySet();
	}

	public Object getParent() {
		return parent;
	}

}
