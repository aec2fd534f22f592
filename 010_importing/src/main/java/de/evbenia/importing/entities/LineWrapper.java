/*
 * Holds the working state of one imported line: its cells keyed by ColumnMapping, the candidate
 * elements found for each merge criterion, and flags that decide whether the line takes part in
 * merging. Lines form a tree. Both public constructors go through the private one, which adds the
 * new line to its parent's children list, and getPredecessor and resetExistingChecked walk that
 * list. The base wrapper links the line to an existing element. checkStillValid tests a wrapper's
 * chosen element against the valid list first and then against filters evaluated again over the
 * wrapper's existing elements.
 */
package de.evbenia.importing.entities;

import de.evbenia.core.bindings.TransactionalList;
import de.evbenia.core.collections.MapOfLists;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.functions.IFilterFunction;
import de.evbenia.model.evaluation.entities.operands.NavigationSegment;
import de.evbenia.model.evaluation.process.EvaluationException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Encapsulates a CellWrapper for every mapped column in the line.
 * 
 * Lines may have child lines, such that LineWrappers form a treetable.
 */
public class LineWrapper {
	private final LineWrapper parent;
	private TransactionalList<LineWrapper> children = new TransactionalList<>();
	private final int index;
	private Map<ColumnMapping, CellWrapper> cells = new HashMap<>();
	/**
	 * valid maps each merge criterion to its candidate elements and feeds getValids,
	 * getValidCandidates and getValidsIfNotUnassigned; validRaw is read only by getRawCandidates.
	 */
	public MapOfLists<MergeCriterion, IElement> valid = new MapOfLists<>();
	public MapOfLists<MergeCriterion, IElement> validRaw = new MapOfLists<>();
	/**
	 * A criterion listed here makes getValidsIfNotUnassigned and getRawCandidates return an empty
	 * list for it.
	 */
	public List<MergeCriterion> unassigned = new ArrayList<>();
	public boolean deleted;
	public final boolean wasDeleted;
	public boolean suspect, ignored;
	public boolean typeFilterDoesNotMatch;
	public transient LineWrapper related;
	private TypeMapping tm;
	public NavigationSegment childPath;
	public ImportElementWrapper base;
	public LineWrapper orig;
	public ImportedFields fields;
	
	public LineWrapper(LineWrapper parent, TypeMapping tm, int index) {
		this(parent, tm, false, index);
	}
	public LineWrapper(LineWrapper parent, TypeMapping tm, boolean deleted) {
		this(parent, tm, deleted, -1);
	}
	/**
	 * Lines built through the deleted-flag constructor get index -1, so getIndex returns -1 for
	 * them.
	 */
	private LineWrapper(LineWrapper parent, TypeMapping tm, boolean deleted, int index) {
		this.parent = parent;
		this.tm = tm;
		this.index = index;
		if (parent != null)  {
			parent.children.add(this); // Also used beyond constructor, no update here if changed later
		}
		this.deleted = deleted;
		this.wasDeleted = deleted; // keeps the initial state, as deleted can be reset later
	}
	
	public LineWrapper getParent() {
		return parent;
	}
	/**
	 * 
	 * @return the base ElementWrapper of the most recent prior sibling line that is
	 * neither deleted, ignored nor suspect, or null
	 */
	public ImportElementWrapper getPredecessor() {
		if (parent != null) {
			TransactionalList<LineWrapper> list = parent.children; 
			// Steps backwards from this line's position and returns the base of the first sibling
			// that is not deleted, ignored or suspect, even when that base is null. With siblings
			// [A, B(suspect), C(deleted), this] the result is A.base. A first child, or a line
			// missing from the list (indexOf gives -1), skips the loop and gets null.
			for (int pos = list.indexOf(this); pos > 0; pos--) {
				LineWrapper preceding = list.get(pos-1);
				if (!preceding.deleted && !preceding.ignored && !preceding.suspect) return preceding.base;
			}
		}
		return null;
	}

	public TransactionalList<LineWrapper> getChildren() {
		return children;
	}
	public boolean hasChildren() {
		return !children.isEmpty();
	}
	public void removeChild(LineWrapper child) {
		children.remove(child);
	}
	
	public int getIndex() {
		return index;
	}
	public TypeMapping getTM() {
		return tm;
	}
	public void setTypeMapping(TypeMapping tm) {
		this.tm = tm;
	}
	
	public boolean hasElement() {
		if (base != null && base.hasElement()) return true;
		return false;
	}
	
	
	public boolean isChanged(EvaluationContext ctx) {
		// special for new in case no change to content happened
		if (!hasElement() && base != null && base.mergeCriterion != null) return true;
		// A cell whose relation is missing or differs always counts as a change; a text change
		// counts only for cells that are not show-only.
		for (CellWrapper cell : getAllCellWrappers()) {
			if (cell.hasNoOrOtherRelation(ctx) || (!cell.isShowOnly() && cell.isTextChanged(ctx))) return true;
		}
		return false;
	}
	
	
	/**
	 * 
	 * @return the corresponding element from the data base, if existing
	 */
	public TypedElement getActualBaseElement() {
		return base != null ? base.segment.getTypedElement() : null;
	}
	
	public void resetExistingChecked() {
		// Without a base there is nothing to reset, and the children are skipped too.
		if (base == null) return;
		base.existingChecked = false;
		for (CellWrapper cell : getAllCellWrappers()) {
			ImportElementWrapper stepper = cell.getElementWrapper();
			if (stepper == null) continue;
			// Clears the cell's wrapper and each of its parents, stopping at the line's base,
			// which was already cleared above, or at the top of the chain.
			do {
				stepper.existingChecked = false;
				stepper = stepper.parent;
			} while (stepper != null && stepper != base);
		}
		// Recurses so the whole subtree of lines is reset.
		for (LineWrapper child : children) {
			child.resetExistingChecked();
		}
	}
	
	public CellWrapper getCell(ColumnMapping key) {
		return cells.get(key);
	}
	public Collection<CellWrapper> getAllCellWrappers() {
		return cells.values();
	}
	public void addCell(ColumnMapping mapping, CellWrapper cell) {
		cells.put(mapping, cell);
	}
	
	public IElement getCurrentConverted(ColumnMapping key) {
		CellWrapper cell = getCell(key);
		return cell != null ? cell.getCurrentConverted() : null;
	}
	/**
	 * Resets the CellWrapper related to the given Mapping to its imported value.
	 * Does nothing if no CellWrapper is related to the given Mapping.
	 */
	public void resetToImportedValue(ColumnMapping mapping) {
		CellWrapper cell = getCell(mapping);
		if (cell != null) cell.resetToImportedValue();
	}
	
	public boolean hasValids(ImportElementWrapper wrapper) {
		return valid.containsKey(wrapper.mergeCriterion);
	}
	public List<IElement> getValidCandidates(ImportElementWrapper wrapper, EvaluationContext ctx) {
		List<IElement> result = new ArrayList<>();
		// A null wrapper, or one that already has an element, gets an empty list. Otherwise the
		// valid elements already in wrapper.getExisting(ctx) are dropped, and a null existing list
		// lets every valid element through.
		if (wrapper == null || wrapper.hasElement()) return result;
		List<IElement> validList = getValids(wrapper);
		List<TypedElement> existing = wrapper.getExisting(ctx);
		for (IElement candidate : validList) {
			if (existing == null || !existing.contains(candidate)) {
				result.add(candidate);
			}
		}
		return result;
	}
	
	public List<IElement> getValidsIfNotUnassigned(ImportElementWrapper wrapper) {
		// A non-matching type filter or an unassigned criterion gives the immutable empty list,
		// not the stored valids.
		return (wrapper != null && !typeFilterDoesNotMatch && !unassigned.contains(wrapper.mergeCriterion)) 
				? getValids(wrapper) : Collections.emptyList();
	}
	
	public List<IElement> getValids(ImportElementWrapper wrapper) {
		// A null wrapper looks up the null criterion key.
		return valid.getElements(wrapper != null ? wrapper.mergeCriterion : null);
	}
	public List<IElement> getRawCandidates() {
		MergeCriterion criterion = base != null ? base.mergeCriterion : null;
		if (criterion != null && !unassigned.contains(criterion)) return validRaw.getElements(criterion);
		return Collections.emptyList();
	}
	
	public boolean checkStillValid(ImportElementWrapper wrapper, EvaluationContext ctx) {
		Object element = wrapper.getElement();
		// A wrapper without an element is never still valid.
		if (element != null) {
			List<IElement> va = getValids(wrapper);
			if (va != null && va.contains(element)) return true;
			// If the operand's own filter yields the element the check passes; an evaluation error
			// here is ignored and the next test runs.
			if (wrapper.getOperand().hasFilter()) {
				try {
					List<IElement> list = new ArrayList<>();
					List<TypedElement> existing = wrapper.getExisting(ctx);
					if (existing != null) list.addAll(existing);
					List<IElement> result = wrapper.getOperand().getFilter().evaluate(list, ctx);
					if (result.contains(element)) return true;
				} catch (EvaluationException e) {}
			}
			// If the following segment is a filter function, its result alone decides, and an
			// evaluation error counts as invalid. When neither filter applies, the result is
			// false.
			if (wrapper.getOperand().getNextSegment() instanceof IFilterFunction)
				try {
					List<IElement> list = new ArrayList<>();
					List<TypedElement> existing = wrapper.getExisting(ctx);
					if (existing != null) list.addAll(existing);
					List<IElement> result = ((IFilterFunction) wrapper.getOperand().getNextSegment()).evaluate(list, ctx);
					if (!result.contains(element)) return false;
					return true;
				} catch (EvaluationException e) {				
					return false;
				}
		}
		return false;
	}
}
