package de.evbenia.model.elements.process;

import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.I18NWrapper;
import de.evbenia.core.logging.Message;
import de.evbenia.core.utils.InvalidArgumentException;
import de.evbenia.model.elements.entities.ControlledPath;
import de.evbenia.model.elements.entities.IEntryWrapper;
import de.evbenia.model.elements.entities.IFieldEntry;
import de.evbenia.model.elements.entities.IListEntry;
import de.evbenia.model.elements.entities.PropertyList;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.evaluation.entities.EvaluationMessage;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.history.process.ModelHistoryManager;
import de.evbenia.model.metamodel.entities.PropertyDefinition;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Reads and changes property values of {@link TypedElement}s. Stored values may be wrapped in
 * history entries; readers get the current values, and every change keeps the reverse side of a
 * relation consistent and is recorded in the history manager.
 */
public class PropertyHandler {

	/**
	 * The history manager recording changes; null records nothing.
	 */
	public static ModelHistoryManager hMgr;

	/**
	 * Unwraps a stored entry to its current value.
	 * @param entry the stored entry, e.g. a history entry
	 * @return the current value, null for a removed value or a deleted element
	 */
	public static IFieldEntry getCurrentEntry(IFieldEntry entry) {
		while (entry instanceof IEntryWrapper && !(entry instanceof TypedElement)) {
			IFieldEntry inner = ((IEntryWrapper) entry).getEntry();
			if (inner == entry) break;
			entry = inner;
		}
		if (entry instanceof TypedElement) {
			// a deleted element reads as no entry
			return ((TypedElement) entry).getEntry();
		}
		return entry;
	}

	/**
	 * Position of the entry whose current value is ref.
	 * @param list the stored entries of a to-many property
	 * @param ref the value looked for
	 * @return the position in list, -1 if ref is not visible in the list
	 */
	public static int indexOf(List<IListEntry> list, IFieldEntry ref) {
		for (int i = 0; i < list.size(); i++) {
			IListEntry entry = list.get(i);
			if (entry == ref || (entry != null && getCurrentEntry(entry) == ref)) return i;
		}
		return -1;
	}

	/**
	 * Current value of a to-one property; the type default if nothing is set.
	 * @param te the element
	 * @param pd the to-one property
	 * @return the value, null for an unset relation or a missing element (e.g. a not yet created one)
	 * @throws InvalidArgumentException for a missing property or a to-many property
	 */
	public static IFieldEntry getFieldEntry(TypedElement te, PropertyDefinition pd) throws InvalidArgumentException {
		if (te == null && pd != null) return null;
		checkArguments(te, pd);
		if (pd.isToMany())
			throw new InvalidArgumentException(new I18NWrapper("getFieldEntry() can only be used for toOne properties: " + pd.getName()));
		IFieldEntry entry = getCurrentEntry(te.getProperty(pd));
		return entry != null ? entry : pd.getType().getDefaultValue();
	}

	/**
	 * Current related elements of a relation.
	 * @param te the element
	 * @param pd the relation
	 * @return a new list of the related elements, in list order; empty for a missing element
	 * @throws InvalidArgumentException for a missing property or a property that is no relation
	 */
	public static List<TypedElement> getRelatedAsList(TypedElement te, PropertyDefinition pd) throws InvalidArgumentException {
		if (te == null && pd != null) return new ArrayList<>();
		checkArguments(te, pd);
		if (pd.getType() == null || pd.getType().isBaseType())
			throw new InvalidArgumentException(new I18NWrapper("Property is no relation: " + pd.getName()));
		List<TypedElement> result = new ArrayList<>();
		for (IFieldEntry entry : getCurrentEntries(te, pd)) {
			if (entry instanceof TypedElement) result.add((TypedElement) entry);
		}
		return result;
	}

	/**
	 * Stores a value read from a file without any checks or history.
	 * @param te the element
	 * @param pd the property
	 * @param value the value; for to-many properties it is appended
	 */
	public static void setLoadedFieldEntry(TypedElement te, PropertyDefinition pd, IFieldEntry value) {
		if (pd.isToMany())
			((PropertyList) te.getProperty(pd)).list.add((IListEntry) value);
		else
			te.loadProperty(pd, value);
		if (value instanceof ControlledPath)
			ControlledPathManager.getDefault().addCPath(te, (ControlledPath) value);
	}

	/**
	 * Sets the value of a to-one property, recording the change. The reverse side of a relation
	 * is not changed.
	 * @param te the element
	 * @param pd the to-one property
	 * @param value the new value
	 * @throws InvalidArgumentException for a missing element or a to-many property
	 * @throws EvaluationException never for now, declared for the callers' handling
	 */
	public static void setFieldEntry(TypedElement te, PropertyDefinition pd, IFieldEntry value) throws InvalidArgumentException, EvaluationException {
		checkArguments(te, pd);
		if (pd.isToMany())
			throw new InvalidArgumentException(new I18NWrapper("setFieldEntry() can only be used for toOne properties: " + pd.getName()));
		setOneSide(te, pd, value);
	}

	/**
	 * Tests whether {@link #setOrRelate} would change anything.
	 * @param first the element
	 * @param pd its property
	 * @param second the value to set or to relate
	 * @param ref for lists: the entry second is placed next to
	 * @param after place second after ref?
	 * @return true if the value differs or is placed differently
	 * @throws InvalidArgumentException for a missing element or property
	 */
	public static boolean anythingDifferent(TypedElement first, PropertyDefinition pd, IFieldEntry second, TypedElement ref, boolean after)
			throws InvalidArgumentException {
		checkArguments(first, pd);
		if (!pd.isToMany()) {
			IFieldEntry current = getCurrentEntry(first.getValueIfExist(pd));
			if (pd.getType().isBaseType()) {
				if (current == null) current = pd.getType().getDefaultValue();
				IFieldEntry adapted = pd.getType().adaptValue(second);
				return !Objects.equals(current, adapted);
			}
			return current != getCurrentEntry(second);
		}
		List<IFieldEntry> current = getCurrentEntries(first, pd);
		int idx = current.indexOf(second);
		if (idx < 0) return true;
		if (ref == null || ref == second) return idx != current.size() - 1;
		int refIdx = current.indexOf(ref);
		if (refIdx < 0) return idx != current.size() - 1;
		return after ? idx != refIdx + 1 : idx != refIdx - 1;
	}

	/**
	 * Sets a to-one property or adds to a to-many property, keeping the reverse side of a relation
	 * consistent. An element already in a list is moved to the new place.
	 * @param first the element
	 * @param pd its property
	 * @param second the value to set or to relate
	 * @param ref for lists: the entry second is placed next to; null appends
	 * @param after place second after ref?
	 * @param replace replace ref by second?
	 * @throws InvalidArgumentException for a missing element or property
	 */
	public static void setOrRelate(TypedElement first, PropertyDefinition pd, IFieldEntry second, TypedElement ref, boolean after,
			boolean replace) throws InvalidArgumentException {
		checkArguments(first, pd);
		PropertyDefinition rpd = pd.reverse;
		if (!pd.isToMany()) {
			IFieldEntry old = getCurrentEntry(first.getValueIfExist(pd));
			if (pd.getType().isBaseType() || !(old instanceof TypedElement || second instanceof TypedElement)) {
				setOneSide(first, pd, second);
				return;
			}
			if (old == second) return;
			if (rpd != null && old instanceof TypedElement)
				detach((TypedElement) old, rpd, first);
			setOneSide(first, pd, second);
			if (rpd != null && second instanceof TypedElement)
				attachReverse((TypedElement) second, rpd, first, pd);
			return;
		}

		if (second == null) return;
		List<IListEntry> list = ((PropertyList) first.getProperty(pd)).list;
		if (replace && ref != null && ref != second) {
			// second takes the place of ref: it goes before the entry that followed ref
			List<IFieldEntry> current = getCurrentEntries(first, pd);
			int refIdx = current.indexOf(ref);
			TypedElement next = null;
			for (int i = refIdx + 1; refIdx >= 0 && i < current.size(); i++) {
				if (current.get(i) != second && current.get(i) instanceof TypedElement) {
					next = (TypedElement) current.get(i);
					break;
				}
			}
			if (refIdx >= 0) {
				removeOneSide(first, pd, ref);
				if (rpd != null) detach(ref, rpd, first);
			}
			ref = next;
			after = false;
		}
		if (indexOf(list, second) >= 0) {
			// already related: only the position changes
			removeOneSide(first, pd, second);
			addOneSide(first, pd, second, ref, after);
			return;
		}
		addOneSide(first, pd, second, ref, after);
		if (rpd != null && second instanceof TypedElement)
			attachReverse((TypedElement) second, rpd, first, pd);
	}

	/**
	 * Removes second from the property of first and first from the reverse property of second.
	 * @param first the element
	 * @param pd its property
	 * @param second the related element
	 * @throws EvaluationException if second is not related to first
	 */
	public static void unrelate(TypedElement first, PropertyDefinition pd, TypedElement second) throws EvaluationException {
		if (first == null || pd == null || second == null)
			throw new EvaluationException(new I18NMessage(EvaluationMessage.notAMember, second, pd != null ? pd.getName() : null));
		boolean removed;
		if (pd.isToMany()) {
			removed = removeOneSide(first, pd, second);
		} else {
			removed = getCurrentEntry(first.getValueIfExist(pd)) == second;
			if (removed) clearOneSide(first, pd);
		}
		if (!removed)
			throw new EvaluationException(new I18NMessage(EvaluationMessage.notAMember, second, pd.getName()));
		if (pd.reverse != null)
			detach(second, pd.reverse, first);
	}

	/**
	 * Removes all values of a property; related elements lose their reverse relation too.
	 * @param te the element
	 * @param pd the property
	 * @throws InvalidArgumentException for a missing element or property
	 * @throws EvaluationException if an entry cannot be unrelated
	 */
	public static void clearPropertyList(TypedElement te, PropertyDefinition pd) throws InvalidArgumentException, EvaluationException {
		checkArguments(te, pd);
		if (pd.getType() != null && !pd.getType().isBaseType()) {
			for (TypedElement related : getRelatedAsList(te, pd)) {
				unrelate(te, pd, related);
			}
		} else {
			clearOneSideRelation(te, pd);
		}
	}

	/**
	 * Removes all values of a property of the element only; the reverse side is left as it is.
	 * @param te the element
	 * @param pd the property
	 * @throws InvalidArgumentException for a missing element or property
	 * @throws EvaluationException never for now, declared for the callers' handling
	 */
	public static void clearOneSideRelation(TypedElement te, PropertyDefinition pd) throws InvalidArgumentException, EvaluationException {
		checkArguments(te, pd);
		if (pd.isToMany()) {
			for (IFieldEntry entry : getCurrentEntries(te, pd)) {
				removeOneSide(te, pd, entry);
			}
		} else if (pd.getType() != null && pd.getType().isBaseType()) {
			setOneSide(te, pd, null);
		} else {
			clearOneSide(te, pd);
		}
	}

	/**
	 * Checks that the element is no member of a controlled path held by another element.
	 * @param te the element to be deleted or moved
	 * @param except element whose own paths are not regarded; may be null
	 * @throws EvaluationException listing the paths that contain te
	 */
	public static void checkForControlledPaths(TypedElement te, TypedElement except) throws EvaluationException {
		if (te == null) return;
		Map<ControlledPath, TypedElement> paths = ControlledPathManager.getDefault().findCPaths(te);
		Message problems = Message.createCoverMessage(te, new I18NMessage(EvaluationMessage.controlledPathsExistMsg, te));
		for (Map.Entry<ControlledPath, TypedElement> entry : paths.entrySet()) {
			TypedElement owner = entry.getValue();
			if (owner == except || owner == te) continue;
			problems.add(Message.createErrorMessage(owner, new I18NMessage(EvaluationMessage.controlledPathsMember, owner,
					entry.getKey().type.ownerPropDef.getName()), false, null));
		}
		if (!problems.isEmpty())
			throw new EvaluationException(problems);
	}

	// ----------------------------------------------------------------- private

	private static void checkArguments(TypedElement te, PropertyDefinition pd) throws InvalidArgumentException {
		if (te == null || pd == null)
			throw new InvalidArgumentException(new I18NWrapper("Missing element or property: " + te + "." + (pd != null ? pd.getName() : null)));
	}

	/**
	 * Current values of a property: the list entries for to-many properties, else the value.
	 */
	private static List<IFieldEntry> getCurrentEntries(TypedElement te, PropertyDefinition pd) {
		List<IFieldEntry> result = new ArrayList<>();
		if (pd.isToMany()) {
			IFieldEntry stored = te.getValueIfExist(pd);
			if (stored instanceof PropertyList) {
				for (IListEntry entry : ((PropertyList) stored).list) {
					IFieldEntry current = getCurrentEntry(entry);
					if (current != null) result.add(current);
				}
			}
		} else {
			IFieldEntry current = getCurrentEntry(te.getValueIfExist(pd));
			if (current != null) result.add(current);
		}
		return result;
	}

	/**
	 * Sets a to-one value of the element alone and records it.
	 */
	private static void setOneSide(TypedElement te, PropertyDefinition pd, IFieldEntry value) {
		IFieldEntry orig = te.getValueIfExist(pd);
		IFieldEntry current = getCurrentEntry(orig);
		IFieldEntry adapted = pd.getType().adaptValue(value);
		if (current == null) current = pd.getType().getDefaultValue();
		if (Objects.equals(current, adapted)) return;
		te.setProperty(pd, adapted);
		if (adapted instanceof ControlledPath)
			ControlledPathManager.getDefault().addCPath(te, (ControlledPath) adapted);
		if (hMgr != null)
			hMgr.addPropertyChangedEvent(te, pd, adapted, orig, null, false);
		te.markDirty();
	}

	/**
	 * Removes the to-one value of the element alone and records it.
	 */
	private static void clearOneSide(TypedElement te, PropertyDefinition pd) {
		IFieldEntry orig = te.getValueIfExist(pd);
		if (getCurrentEntry(orig) == null) return;
		te.setPropertyInternal(pd, null);
		if (hMgr != null)
			hMgr.addUnrelateEvent(te, pd, orig, 0);
		te.markDirty();
	}

	/**
	 * Adds an entry to the list of the element alone, next to ref, and records it.
	 */
	private static void addOneSide(TypedElement te, PropertyDefinition pd, IFieldEntry entry, TypedElement ref, boolean after) {
		List<IListEntry> list = ((PropertyList) te.getProperty(pd)).list;
		int pos = list.size();
		if (ref != null) {
			int refPos = indexOf(list, ref);
			if (refPos >= 0) pos = after ? refPos + 1 : refPos;
		}
		list.add(pos, (IListEntry) entry);
		if (hMgr != null)
			hMgr.addPropertyChangedEvent(te, pd, entry, null, ref, after);
		te.markDirty();
	}

	/**
	 * Removes an entry from the list of the element alone and records it.
	 * @return false if the entry is not in the list
	 */
	private static boolean removeOneSide(TypedElement te, PropertyDefinition pd, IFieldEntry entry) {
		IFieldEntry stored = te.getValueIfExist(pd);
		if (!(stored instanceof PropertyList)) return false;
		List<IListEntry> list = ((PropertyList) stored).list;
		int pos = indexOf(list, entry);
		if (pos < 0) return false;
		if (list.get(pos) != entry) {
			// a history entry holds the value: it is kept hidden as record of the removal
			if (hMgr != null)
				hMgr.addUnrelateEvent(te, pd, entry, pos);
			if (indexOf(list, entry) == pos)
				list.remove(pos);
		} else {
			list.remove(pos);
			if (hMgr != null)
				hMgr.addUnrelateEvent(te, pd, entry, pos);
		}
		te.markDirty();
		return true;
	}

	/**
	 * Removes element from the reverse property rpd of target, on the target side only.
	 */
	private static void detach(TypedElement target, PropertyDefinition rpd, TypedElement element) {
		if (rpd.isToMany())
			removeOneSide(target, rpd, element);
		else if (getCurrentEntry(target.getValueIfExist(rpd)) == element)
			clearOneSide(target, rpd);
	}

	/**
	 * Relates owner as reverse value rpd of target. For a to-one reverse property, target is
	 * removed from its former owner's property pd first.
	 */
	private static void attachReverse(TypedElement target, PropertyDefinition rpd, TypedElement owner, PropertyDefinition pd) {
		if (rpd.isToMany()) {
			List<IListEntry> list = ((PropertyList) target.getProperty(rpd)).list;
			if (indexOf(list, owner) < 0)
				addOneSide(target, rpd, owner, null, true);
			return;
		}
		IFieldEntry former = getCurrentEntry(target.getValueIfExist(rpd));
		if (former == owner) return;
		if (former instanceof TypedElement)
			detach((TypedElement) former, pd, target);
		setOneSide(target, rpd, owner);
	}
}
