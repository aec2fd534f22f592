/*
 * Bridges one stored SimpleFilterCondition and the editable JavaFX properties of a single
 * condition row inside a ViewTypeFilterFacade. Setting the condition fills grouping, headline,
 * equation and filter from it. The headline is resolved by id first and then by column path
 * string. update writes the properties back into a condition. Changes to any of the four editable
 * properties raise the dirty flag, which only resetDirty clears. Value proposals are gathered from
 * tree cells of the matching type and cached per column in the controller's columnFilterCandidates
 * map, which filterElementCreator reads and setDeleted evicts.
 */
package de.evbenia.tableview.ui.filter.control;

import de.evbenia.core.commands.elements.IRelatable;
import de.evbenia.core.facades.IDataWrapper;
import de.evbenia.core.facades.ManagedElement;
import de.evbenia.core.ui.treetable.TreeItemIterator;
import de.evbenia.core.undo.UndoManager;
import de.evbenia.core.utils.CollectionsUtil;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.StringElement;
import de.evbenia.model.evaluation.entities.IfElement;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.formatting.IEvalResultFormatter;
import de.evbenia.model.filters.entities.SimpleFilterCondition;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.ruleparsing.entities.constants.Tokens;
import de.evbenia.tableview.ui.config.control.TableConfigController;
import de.evbenia.tableview.ui.config.facades.ColumnFacade;
import de.evbenia.tableview.ui.config.facades.ColumnsContainerFacade;
import de.evbenia.tableview.ui.config.facades.HeadlineFacade;
import de.evbenia.tableview.ui.table.TreeLine;
import de.evbenia.tableview.ui.table.TreeStructure;
import de.evbenia.tableview.ui.view.control.CellElement;
import de.evbenia.tableview.ui.view.control.LineElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import javafx.beans.InvalidationListener;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;

/**
 * Fetches and holds a <code>SimpleFilterCondition</code> and/or sets the corresponding
 * properties. Furthermore, provides a mechanism to update the backing condition.
 */
public class ColumnConditionFacade extends ManagedElement implements IRelatable {
	
	/**
	 * Codes stored in SimpleFilterCondition.grouping; hookListeners forces NONE on whichever
	 * condition sits first in the list.
	 */
	public static final int GROUPING_NONE = 0;
	public static final int GROUPING_OR = 1;
	public static final int GROUPING_AND = 2;
	
	public final ViewTypeFilterFacade tFacade;
	
	/**
	 * invalidated runs when a different condition object is set and dereferences it, so the
	 * condition must not be null; the property sets it performs also fire the dirty listener.
	 */
	private final ObjectProperty<SimpleFilterCondition> condition = new SimpleObjectProperty<SimpleFilterCondition>() {
		@Override protected void invalidated() {
			// update options
			SimpleFilterCondition cond = get();
			setGrouping(cond.grouping);
			
			// determine column by headline id
			HeadlineFacade hl = null;
			TableConfigController config = tFacade.controller.tree.config;
			// Ids are compared with ==, so the -1 that update writes for a missing headline
			// matches no headline.
			hl = CollectionsUtil.getFirst(config.headlines, candidate -> candidate.id == cond.hlId);
			
			// try to find column by path if neccessary
			if (hl == null && cond.path != null && !cond.path.isEmpty()) {
				ColumnsContainerFacade container = config.getColumnsContainer(getTd());
				if (container != null) {
					hl = CollectionsUtil.getFirst(config.headlines, candidate -> {
						IOperand columnPath = container.getColumn(candidate).getPath();
						if (columnPath != null && cond.path.equals(columnPath.toString())) {
							return true;
						}
						return false;
					});
				}
			}
			
			setHeadline(hl);
			// cond.equation is an index into Tokens.equations, the same index update writes
			// through getEquationIndex.
			setEquation(Tokens.equations.get(cond.equation));
			// Must follow setHeadline, because the creator resolves column and path through the
			// headline just set; with no headline it returns null.
			setFilter(filterElementCreator().apply(cond.value));
		}
	};
	public final IntegerProperty grouping = new SimpleIntegerProperty();
	/**
	 * Grouping saved when this condition moves to the first position and restored when it moves
	 * away; -1 means nothing was saved.
	 */
	private int origGrouping = -1;
	public ObjectProperty<HeadlineFacade> headline = new SimpleObjectProperty<HeadlineFacade>();
	public final ObjectProperty<Tokens> equation = new SimpleObjectProperty<Tokens>();
	public final ObjectProperty<FilterElement> filter = new SimpleObjectProperty<FilterElement>();
	
	public BooleanProperty dirty = new SimpleBooleanProperty();
	
	/**
	 * Built lazily and reused by filterElementCreator.
	 */
	private Function<String, FilterElement> filterElementCreator;
	
	
	public ColumnConditionFacade(ViewTypeFilterFacade tFacade) {
		this.tFacade = tFacade;
		hookListeners();
	}
	
	public SimpleFilterCondition getCondition() {
		return condition.get();
	}
	
	public void setCondition(SimpleFilterCondition cond) {
		condition.set(cond);
	}
	
	public TypeDefinition getTd() {
		return tFacade.getTd();
	}
	
	public int getGrouping() {
		return grouping.get();
	}
	
	public void setGrouping(int value) {
		grouping.set(value);
	}
	
	public HeadlineFacade getHeadline() {
		return headline.get();
	}
	
	public void setHeadline(HeadlineFacade hl) {
		headline.set(hl);
	}
	
	public Tokens getEquation() {
		return equation.get();
	}
	
	public void setEquation(Tokens eq) {
		equation.set(eq);
	}
	
	private int getEquationIndex() {
		return Tokens.equations.indexOf(getEquation());
	}
	
	private FilterElement getFilter() {
		return filter.get();
	}
	
	public void setFilter(FilterElement filter) {
		this.filter.set(filter);
	}
	
	/**
	 * Without a selected filter the empty filter is used; returns null only when no column path
	 * can be resolved.
	 */
	public String getConditionString() {
		FilterElement filterElem = getFilter();
		if (filterElem == null) {
			filterElem = createEmptyFilter();
		}
		
		if (filterElem == null) {
			return null;
		}
		return filterElem.createPath();
	}
	
	public ColumnFacade getColumnFacade() {
		HeadlineFacade hl = getHeadline();
		return hl != null ? hl.controller.getColumn(getTd(), hl) : null;
	}
	
	public IOperand getColumnPath() {
		ColumnFacade column = getColumnFacade();
		return column != null ? column.getPath() : null;
	}
	
	public List<Number> getGroupingProposals() {
		// The first condition, and any condition without a headline, gets no grouping choice.
		if (tFacade.conditions.indexOf(this) != 0 && getHeadline() != null) {
			return Arrays.asList(GROUPING_OR, GROUPING_AND);
		}
		return Arrays.asList();
	}
	
	/**
	 * Returns null for boolean columns and when no column is selected; numeric columns get
	 * Tokens.numericEquations, all others Tokens.equations.
	 */
	public List<Tokens> getEquationTokens() {
		IOperand path = getColumnPath();
		if (path != null && !path.isBooleanType()) {
			return path.isNumericType() ? Tokens.numericEquations : Tokens.equations;
		}
		return null;
	}
	
	/**
	 * Collects the known filter candidates for the column instantiated by the selected headline and
	 * the root type. Results are provided as list of {@link FilterElement}.
	 */
	public List<FilterElement> getValueProposals() {
		HeadlineFacade selectedHeadline = getHeadline();
		if (selectedHeadline == null) {
			return Collections.emptyList();
		}
		
		ColumnFacade cFacade = getColumnFacade();
		IOperand path = cFacade.getPath();
		if (path == null) {
			return Collections.emptyList();
		}
		
		// Proposals are computed once per column and cached, so later calls return the same list
		// instance.
		List<FilterElement> proposals = tFacade.controller.columnFilterCandidates.get(cFacade);
		if (proposals != null) {
			return proposals;
		}
		proposals = new ArrayList<>();
		
		TreeStructure tree = tFacade.controller.tree;
		if (tree == null) {
			return proposals;
		}
		
		boolean addEmpty = false;
		Set<IElement> candidates = new HashSet<>();
		TypeDefinition conditionTd = getTd();
		LineElement newLine = tree.getNewLine();
		// Visits every tree item and keeps only lines that have a context and whose resulting type
		// is the same TypeDefinition instance as this condition's.
		TreeItemIterator<LineElement> it = new TreeItemIterator<>(tree.getRoot());
		while (it.hasNext()) {
			TreeLine line = (TreeLine) it.next();
			LineElement lineElement = line.getValue();
			if (lineElement == null || lineElement.ctx == null) {
				// check whether root element exists
				continue;
			}
			TypeDefinition td = lineElement.facade.getResultingType();
			
			if (conditionTd != td) {
				continue;
			}
			
			CellElement cell = lineElement.getCell(selectedHeadline);
			if (cell != null) {
				if (cell.elements.isEmpty()) {
					// An empty cell on a real line causes the empty filter to be offered; the
					// placeholder new line alone never triggers it.
					if (lineElement != newLine) {
						addEmpty = true;
					}
					continue;
				}
				for (IElement element : cell.elements) {
					// Strips nested data wrappers down to the raw element, but stops at IfElement
					// so FilterElement can read its operand.
					while (element instanceof IDataWrapper && !(element instanceof IfElement)) {
						element = (IElement) ((IDataWrapper<?>) element).getElement();
					}
					candidates.add(element);
				}
			}
		}
		
		// An empty result is not cached, so it is recomputed on the next call.
		if (candidates.isEmpty()) {
			return proposals;
		}
		
		// Collapses elements that give equal FilterElements, e.g. two numeric values 3 and 3.0, or
		// texts differing only in surrounding whitespace.
		Set<FilterElement> filterCandidates = new HashSet<>();
		
		// format elements
		IEvalResultFormatter formatter = cFacade.getRuleManager().getFormatter();
		for (IElement element : candidates) {
			String label = formatter != null ? formatter.format(element) : element.getStringValue();
			FilterElement filterElement = new FilterElement(label, path, element, this);
			filterCandidates.add(filterElement);
		}
		
		List<FilterElement> sorted = new ArrayList<>(filterCandidates);
		// A NullPointerException from comparison is swallowed and the list is used in whatever
		// order sorting left it.
		try {
			// sort might fail for some types
			Collections.sort(sorted);
		}
		catch (NullPointerException e) {}
		
		// The empty filter is placed ahead of the sorted values, and only if no candidate already
		// equals it.
		if (addEmpty) {
			// there might be empty cells hidden --> display empty filter
			FilterElement empty = createEmptyFilter();
			if (empty != null && !filterCandidates.contains(empty)) {
				proposals.add(empty);
			}
		}
		proposals.addAll(sorted);
		tFacade.controller.columnFilterCandidates.put(cFacade, proposals);
		return proposals;
	}
	
	/**
	 * Empty label plus the default value of the column's resulting type; null when no column path
	 * exists.
	 */
	private FilterElement createEmptyFilter() {
		IOperand path = getColumnPath();
		if (path == null) {
			return null;
		}
		
		TypeDefinition td = path.getResultingType();
		IElement element = td != null ? (IElement) td.getDefaultValue() : null;
		return new FilterElement("", path, element, this);
	}
	
	public Function<String, FilterElement> filterElementCreator() {
		if (filterElementCreator == null) {
			// Maps text to a filter in two ways. It first looks for an exact label match among the
			// cached proposals for the column. Otherwise it builds a new element whose value is
			// the text parsed by the column formatter and adapted by the property definition. A
			// StringElement of the raw text is the fallback.
			filterElementCreator = text -> {
				// find element at first, then parse string
				FilterElement result = null;
				ColumnFacade column = getColumnFacade();
				List<FilterElement> filteredCandidates = tFacade.controller.columnFilterCandidates.get(column);
				if (filteredCandidates != null) {
					for (FilterElement candidate : filteredCandidates) {
						if (candidate.getLabel().equals(text)) {
							result = candidate;
							break;
						}
					}
				}
				if (result == null) {
					IOperand path = getColumnPath();
					
					// label may not represent a filter element
					IElement value = null;
					if (column != null) {
						IEvalResultFormatter formatter = column.getRuleManager().getFormatter();
						Object parsed = formatter != null ? formatter.parse(text) : text;
						PropertyDefinition pd = null;
						// A NullPointerException here, such as a path without a resulting property
						// definition, leaves value null so the StringElement fallback applies.
						try {
							pd = column.getPath().getResultingPropDef();
							// fails for complex paths
							value = (IElement) pd.adaptValue(parsed);
						}
						catch (NullPointerException e) {}
					}
					if (value == null) {
						value = new StringElement(text);
					}
					// No filter is produced when the column has no path.
					result = path != null ? new FilterElement(text, path, value, this) : null;
				}
				return result;
			};
		}
		return filterElementCreator;
	}
	
	@Override
	public boolean use(UndoManager mgr) {
		// Only when super.use returns true does a missing equation default to EQUALS.
		boolean wasNew = super.use(mgr);
		if (wasNew) {
			if (getEquation() == null) {
				equation.set(Tokens.EQUALS);
			}
		}
		return wasNew;
	}
	
	@Override
	public void setDeleted(boolean value) {
		super.setDeleted(value);
		
		// Drops the column's cached proposals so the next getValueProposals rebuilds them.
		tFacade.controller.columnFilterCandidates.remove(getColumnFacade());
	}
	
	/**
	 * The <code>ColumnConditionFacade</code> never clears its dirty flag by itself.
	 * Therefore, it needs to be reseted from outside.
	 */
	public void resetDirty() {
		dirty.set(false);
	}
	
	private void hookListeners() {
		InvalidationListener dirtyListener = o -> dirty.set(true);
		grouping.addListener(dirtyListener);
		headline.addListener(dirtyListener);
		equation.addListener(dirtyListener);
		filter.addListener(dirtyListener);
		
		// On any change to the conditions list, the first condition's grouping is saved and set to
		// NONE. Any other condition with NONE gets the saved value back, or OR. Example: an AND
		// condition moved to index 0 becomes NONE with origGrouping 2, and moved to index 1 again
		// becomes AND.
		tFacade.conditions.addListener((InvalidationListener) o -> {
			int oldGrouping = getGrouping();
			if (tFacade.conditions.indexOf(this) == 0) {
				// 1st element may not have grouping specified
				if (oldGrouping != GROUPING_NONE) {
					origGrouping = oldGrouping;
				}
				setGrouping(GROUPING_NONE);
			}
			else if (oldGrouping == GROUPING_NONE) {
				setGrouping(origGrouping != -1 ? origGrouping : GROUPING_OR);
			}
		});
	}
	
	/**
	 * Writes the current properties into the backing {@link SimpleFilterCondition}, or into a new
	 * one if none exists yet or <code>isNew</code> is set, and returns it.
	 */
	public SimpleFilterCondition update(boolean isNew) {
		SimpleFilterCondition cond = condition.get();
		// isNew forces a fresh object and leaves the current one untouched.
		if (cond == null || isNew) {
			cond = new SimpleFilterCondition();
		}
		cond.grouping = getGrouping();
		HeadlineFacade hl = headline.get();
		int hlId = hl != null ? hl.id : -1;
		cond.hlId = hlId;
		cond.equation = getEquationIndex();
		IOperand path = getColumnPath();
		// An empty path is skipped by the path fallback lookup in invalidated.
		String sPath = path != null ? path.toString() : "";
		cond.path = sPath;
		
		FilterElement filterElem = getFilter();
		if (filterElem == null) {
			filterElem = createEmptyFilter();
		}
		if (filterElem != null) {
			cond.type = filterElem.type;
			// Only the label is stored; filterElementCreator later maps it back by label match or
			// by parsing.
			cond.value = filterElem.getLabel();
		}
		// A new object re-runs invalidated and rebuilds the properties from it; setting the same
		// object fires nothing.
		setCondition(cond);
		return cond;
	}
	
	/**
	 * Grouping and headline are left unchanged.
	 */
	public void reset() {
		equation.set(Tokens.EQUALS);
		filter.set(null);
	}
}
