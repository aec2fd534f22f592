package de.evbenia.tableview.ui.filter.control;

import de.evbenia.core.bindings.BindUtils;
import de.evbenia.core.bindings.MappingBooleanBinding;
import de.evbenia.core.bindings.TransactionalList;
import de.evbenia.core.collections.MapOfSets;
import de.evbenia.core.jobs.ExecutionEngine;
import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.logging.Logger;
import de.evbenia.core.logging.Message;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.EvaluationResultSegment;
import de.evbenia.model.evaluation.entities.filters.SegmentFilter;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.filters.entities.NamedFilterGroup;
import de.evbenia.model.filters.entities.TypeFilter;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.ruleparsing.entities.constants.Tokens;
import de.evbenia.model.ruleparsing.process.Parser;
import de.evbenia.model.ruleparsing.process.RuleAnalyser;
import de.evbenia.tableview.ui.I18NKeys;
import de.evbenia.tableview.ui.config.facades.ColumnFacade;
import de.evbenia.tableview.ui.config.facades.HeadlineFacade;
import de.evbenia.tableview.ui.config.facades.LineFacade;
import de.evbenia.tableview.ui.table.TreeLine;
import de.evbenia.tableview.ui.table.TreeStructure;
import de.evbenia.tableview.ui.view.control.LineElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.ListChangeListener;
import javafx.collections.SetChangeListener;
import javafx.scene.control.TreeItem;

/** 
 * Class for programmatically controlling everything from the filter tree. 
 */
public class ViewFilterController {
	
	public static final String HAS_CHILDREN = "hasChildren()";

	/* 
	 * Logic
	 */
	
	/** The managed tree structure. */
	public final TreeStructure tree;
	
	final ObjectProperty<NamedFilterGroup> filter = new SimpleObjectProperty<>();
	
	public final MappingBooleanBinding hasFilter = new MappingBooleanBinding(this, "hasFilter", false);
	
	public final Map<ColumnFacade, List<FilterElement>> columnFilterCandidates = new HashMap<>();
	
	/* 
	 * Visuals
	 */

	/** The top level facade for viewing the tree's filters. */
	public final ObjectProperty<ViewFilterFacade> facade = new SimpleObjectProperty<>();
	
	/** List of all types affected by the configuration but not part of the current filter. */
	public final TransactionalList<TypeDefinition> remainingTypes = new TransactionalList<>();
	
	/** 
	 * The saved filters for the affected types.
	 */
	public final TransactionalList<NamedFilterGroup> filterList = new TransactionalList<>();
	
	/** 
	 * Cache for type filters created for columns but not yet part of the current filter.
	 */
	private Map<TypeDefinition, ViewTypeFilterFacade> cachedTypeFacades = new HashMap<>(); 
	
	/** Still existing types which have not yet been addressed. */
	public MappingBooleanBinding hasRemainingTypes = new MappingBooleanBinding(this, "hasRemainingTypes", true);
	
	/** Listener for updating the remaining types. */
	private ListChangeListener<ViewTypeFilterFacade> typeListener;
	
	/**
	 * Creates a new controller for the given tree.
	 * 
	 * @param tree TreeStructure
	 */
	public ViewFilterController(TreeStructure tree) {
		
		// hasFilter holds one entry per group, keyed by the group, which is true while the group
		// has type filters.
		filter.addListener((ChangeListener<NamedFilterGroup>) (o, oldFilter, newFilter) -> {
			if (oldFilter != null) {
				hasFilter.remove(oldFilter);
			}
			if (newFilter != null) {
				hasFilter.put(newFilter, newFilter.typeFilters.notEmpty());
			}
		});
		
		// Only additions to the deleted-entries set carry an added element, so removals from that
		// set do nothing here. The change tracking is cleared before the deletion is handed to a
		// new thread.
		filterList.getDeletedEntries().addListener((SetChangeListener.Change<? extends NamedFilterGroup> c) -> {
			NamedFilterGroup deleted = c.getElementAdded();
			if (deleted != null) {
				filterList.clearChanges();
				ExecutionEngine.runInNewThread(() -> deleteFilter(deleted));
			}
		});
		
		hasRemainingTypes.add(remainingTypes.notEmpty());
		
		// Each type filter of the facade is registered with hasRemainingTypes, keyed by the type
		// filter, using whether its type is set.
		typeListener = (ListChangeListener.Change<? extends ViewTypeFilterFacade> c) -> {
			while (c.next()) {
				for (ViewTypeFilterFacade t : c.getRemoved()) {
					hasRemainingTypes.remove(t);
				}
				for (ViewTypeFilterFacade t : c.getAddedSubList()) {
					hasRemainingTypes.put(t, t.type.isNotNull());
				}
			}
		};
		
		// When the facade is replaced, the old facade's type filter entries are dropped. The new
		// ones are registered at once through addAndRunListener.
		facade.addListener((ChangeListener<ViewFilterFacade>) (o, oldFacade, newFacade) -> {
			if (oldFacade != null) {
				for (ViewTypeFilterFacade tFilter : oldFacade.typeFilters) {
					hasRemainingTypes.remove(tFilter);
				}
			}
			if (newFacade != null) {
				BindUtils.addAndRunListener(newFacade.typeFilters, typeListener);
			}
		});
		
		// The dirty binding is declared at the end of the class, but field initializers run before
		// the constructor body, so it is already set here.
		facade.addListener((ChangeListener<ViewFilterFacade>) (o, oldFacade, newFacade) -> {
			if (oldFacade != null) {
				dirty.remove(oldFacade);
			}
			if (newFacade != null) {
				dirty.put(newFacade, newFacade.dirty);
			}
		});
		
		// This must be assigned before the listener below, because addAndRunListener runs it once
		// at once and updateRemainingTypes reads this.tree.
		this.tree = tree;
		
		BindUtils.addAndRunListener(tree.config.affectedTypes, (InvalidationListener) o -> {
			
			ViewFilterFacade facade = getFacade();
			if (facade != null) {
				// The iterator's own remove is used, so type filters whose type left the
				// configuration are dropped while iterating without a
				// ConcurrentModificationException.
				Iterator<ViewTypeFilterFacade> it = facade.typeFilters.iterator();
				while (it.hasNext()) {
					ViewTypeFilterFacade filter = it.next();
					if (!tree.config.affectedTypes.contains(filter.getTd())) {
						it.remove();
					}
				}
			}
			
			updateRemainingTypes(getFacade());
		});
	}
	
	public void dispose() {
		clearFilter();
		setFacade(null);
	}
	
	public ViewFilterFacade getFacade() {
		return facade.get();
	}
	
	private void setFacade(ViewFilterFacade facade) {
		this.facade.set(facade);
	}
	
	public NamedFilterGroup getFilter() {
		return filter.get();
	}
	
	private void setFilter(NamedFilterGroup filter) {
		this.filter.set(filter);
	}
	
	/** 
	 * Gets the filter condition for a type or returns null if no filter is set.
	 * 
	 * @param td TypeDefinition
	 * @return IOperand
	 */
	public IOperand getFilterCondition(TypeDefinition td) {
		
		NamedFilterGroup filter = getFilter();
		return (filter != null) ? filter.getFilterCondition(td) : null;
	}
	
	/** 
	 * Checks if any of the defined filters contain the given property.
	 * 
	 * @param pd PropertyDefinition
	 * @param values List of all relevant elements
	 * @return Whether filter contains the given property
	 */
	public boolean containsProperty(PropertyDefinition pd, List<TypedElement> values, EvaluationContext ctx) {
		
		NamedFilterGroup filter = getFilter();
		if (filter != null) {
			for (TypeFilter tFilter : filter.typeFilters) {
				if (RuleAnalyser.containsProperty(tFilter.getCondition(), pd, values, ctx)) {
					return true;
				}
			}
		}
		return false;
	}
	
	/** 
	 * Filters the children of the given line by the current filter.
	 * 
	 * @param line TreeLine which should be filtered
	 * @return Whether a filter was applied
	 */
	public boolean filter(TreeLine line, EvaluationContext ctx) {
		boolean isFiltered;
		NamedFilterGroup filter = getFilter();
		// An empty filter group counts as no filter. Null filtered children means the line shows
		// all its children.
		isFiltered = (filter != null) && !filter.isEmpty();
		if (isFiltered) {
			filter(line.getAllChildren(), line, ctx);	
		} else {
			line.filteredChildren = null;
		}
		return isFiltered;
	}
	
	/** Starts the editing of a filter from the tree's configuration. */
	public void startEditing() {
		
		refreshFilterCascade(getFilter(), false);
		ExecutionEngine.runInNewThread(() -> filterList.setAll(getSavedFilters()));
	}
	
	/**
	 * With newFacade true the current facade is ignored and a fresh one is built. The filter is
	 * parsed before the facade and filter properties are set, so their listeners see parsed rules.
	 */
	private void refreshFilterCascade(NamedFilterGroup filter, boolean newFacade) {
		
		ViewFilterFacade facade = newFacade ? null : getFacade();
		
		if (facade == null) {
			facade = new ViewFilterFacade(this);
			// This is an effectively final copy of facade, needed by the lambda.
			ViewFilterFacade facade2 = facade;
			BindUtils.addAndRunListener(facade.typeFilters, (InvalidationListener) o -> updateRemainingTypes(facade2));
		}
		
		if (filter != null) {
			parseAndApplyFilters(filter);
		}
		
		setFacade(facade);
		setFilter(filter);
	}
	
	/** 
	 * Calculates all different values for the given column.
	 * 
	 * The created type necessarily has to be the typed of the
	 * column.
	 * 
	 * @param column ColumnFacade
	 * @return List of all different filter candidates
	 */
	public List<FilterElement> calculateFilterCandidates(ColumnFacade column) {
		ColumnConditionFacade condFacade = getOrCreateColumnConditionFacade(column);
		return (condFacade != null) ? condFacade.getValueProposals() : Collections.emptyList();
	}
	
	/**
	 * The current facade is searched first, then the cache of type filters not yet part of it. An
	 * existing condition for the column's headline is reused. Otherwise a new equality condition
	 * is made; it joins the type filter only when one of its candidates is chosen
	 * (registerColumnFilter), as the menus reckon the candidates whenever they open. Returns null
	 * when the column has no path.
	 */
	private ColumnConditionFacade getOrCreateColumnConditionFacade(ColumnFacade column) {
		
		HeadlineFacade hl = column.getHl();
		IOperand path = column.getPath();
		if (path == null) {
			return null;
		}
		
		if (getFacade() == null) {
			refreshFilterCascade(getFilter(), false);
		}
		
		TypeDefinition td = column.getTd();
		
		ViewTypeFilterFacade tFacade = getFacade().getTypeFilter(td);
		if (tFacade == null) {
			tFacade = cachedTypeFacades.get(td);
		}
		
		ColumnConditionFacade cond = null;
		
		if (tFacade != null) {
			ColumnConditionFacade candidate = tFacade.getConditionFacade(hl);
			if (candidate != null) {
				return candidate;
			}
		}
		
		if (tFacade == null) {
			tFacade = new ViewTypeFilterFacade(this);
			tFacade.setTd(td);
			cachedTypeFacades.put(td, tFacade);
		}

		cond = new ColumnConditionFacade(tFacade);
		// Every condition after the first one gets GROUPING_AND.
		if (tFacade.conditions.getElementsWithoutNew().size() > 0) {
			cond.setGrouping(ColumnConditionFacade.GROUPING_AND);
		}
		
		cond.setHeadline(hl);
		cond.setEquation(Tokens.EQUALS);
		
		return cond;
	}
	
	/** 
	 * Registers a condition with the current filter.
	 * 
	 * @param cond ColumnConditionFacade
	 */
	public void registerColumnFilter(ColumnConditionFacade cond) {
		
		if (getFacade() == null) {
			refreshFilterCascade(getFilter(), false);
		}
		
		ViewTypeFilterFacade typeFilter = getFacade().getTypeFilter(cond.getTd());
		
		// A type filter taken from the cache moves into the facade and leaves the cache, so it is
		// not offered twice.
		if (typeFilter == null) {
			typeFilter = cond.tFacade;
			getFacade().typeFilters.add(typeFilter);
			cachedTypeFacades.remove(cond.getTd());
		}
		
		// For a complex type filter the condition is appended to the text. For example, complex
		// "a" and condition "b" give "(a) & b".
		if (typeFilter.isComplex()) {
			String path = "(" + typeFilter.getComplexString() + ") & " + cond.getConditionString();
			typeFilter.setComplexString(path);
		} else {
			if (!typeFilter.conditions.contains(cond)) {
				typeFilter.conditions.add(cond);
			}
			if (typeFilter.conditions.getElementsWithoutNew().size() > 1) {
				cond.setGrouping(ColumnConditionFacade.GROUPING_AND);
			}
		}
		
		// The filter must be updated from the facade before candidates are cleared and the filter
		// is applied to the tree.
		updateFilter();
		clearSiblingCandidates(cond.getColumnFacade());
		applyFilter();
	}
	
	/**
	 * Removes cached candidate lists of other columns with the same type definition (compared by
	 * identity). The list of the reference column stays.
	 */
	private void clearSiblingCandidates(ColumnFacade ref) {
		
		Iterator<ColumnFacade> it = columnFilterCandidates.keySet().iterator();
		while (it.hasNext()) {
			ColumnFacade cFacade = it.next();
			if (cFacade != ref && cFacade.getTd() == ref.getTd()) {
				it.remove();
			}
		}
	}
	
	/** 
	 * Filters a list of items from the tree by the current filter.
	 * 
	 * After this method is called, the line's filtered lines will be
	 * computed as well as the filtered lines of their children.
	 *  
	 * @param lines List of TreeItems to be filtered
	 * @param parent Parent of all items inside of lines
	 * @param ctx EvaluationContext of all elements in lines
	 */
	private void filter(List<TreeItem<LineElement>> lines, TreeLine parent, EvaluationContext ctx) {
		
		// An empty line list resets the parent to unfiltered. A null context leaves the parent
		// untouched.
		if (lines.isEmpty()) {
			parent.filteredChildren = null;
			return;
		}
		if (ctx == null) {
			return;
		}
		
		/*
		 * Group the elements of the lines by their resulting type
		 * if the filter has a condition for that type.
		 * Retried on concurrent modification of the lines.
		 */
		MapOfSets<TypeDefinition, IElement> emap = null;
		
		boolean hasFilter = false;
		NamedFilterGroup filter = getFilter();
		
		// If the lines change while they are being grouped, the grouping is rebuilt from scratch
		// until one pass completes without a ConcurrentModificationException.
		while (true) {
			
			try {
				emap = new MapOfSets<>();
				Set<TypeDefinition> capturedTypes = new HashSet<>();
				
				/*
				 * Capture all line elements per filtered type.
				 */
				hasFilter = false;
				for (int i = 0; i < lines.size(); i++) {
					
					TreeLine line = (TreeLine) lines.get(i);
					if (line == null || line.getValue() == null) {
						continue;
					}
					
					LineFacade facade = line.getValue().facade;
					
					TypeDefinition td = facade.getResultingType();
					if (td != null && filter != null && filter.getTypeFilter(td) != null) {
						if (!capturedTypes.contains(td)) {
							capturedTypes.add(td);
							hasFilter = true;
							// When the parent has a value, its context replaces the one passed in
							// for the later evaluation.
							ctx = (parent.getValue() != null) ? parent.getValue().ctx : ctx;
						}
						
						emap.addElement(td, line.getValue().getData());
					}
				}
			} catch (ConcurrentModificationException cme) {
				continue;
			}
			break;
		}
		
		
		/*
		 * Now actually do the filtering.
		 */
		if (hasFilter) {
			
			/*
			 * Only include a new list if there are elements to filter.
			 */
			if (emap != null) {
				// A fresh list is made only when some line has a filtered type; an empty grouping
				// leaves null, which means unfiltered.
				parent.filteredChildren = (emap.isEmpty()) ? null : new ArrayList<>();
			}
		}
		
		// No line of a filtered type was found, so the parent shows its children unchanged and is
		// not treated as a list.
		if (emap != null && emap.isEmpty()) {
			
			if (parent.getValue() != null) {
				parent.getValue().getData().asList = false; 
			}
			
			/*
			 * Nothing to filter: drop the list of an earlier filtering,
			 * reset the original parent and fill from all children.
			 */
			parent.filteredChildren = null;
			parent.origParent = null;
			parent.fillFromFilteredOrAllChildren();
		}
		
		/*
		 * Lines whose children have already been filtered while cascading.
		 */
		Set<TreeLine> capturedIntermediates = new HashSet<>();
		if (filter != null && emap != null) {
			
			for (TypeDefinition td : emap.keySet()) {
				
				/*
				 * Capture the filter and test for each of the elements
				 * of the current type whether the filter should be applied
				 * or not.
				 */
				TypeFilter tFilter = filter.getTypeFilter(td);
				IOperand operand = (tFilter != null) ? tFilter.getCondition() : null;
				
				if (operand == null || tFilter == null) {
					continue;
				}

				// Evaluate against all elements.
				List<IElement> evaluatedElements, elements = new ArrayList<>(emap.getList(td));
			    SegmentFilter f = new SegmentFilter(operand);
			    
			    /*
			     * If the evaluation fails, all elements are filtered out.
			     */
			    try {
			    	// If evaluation throws, no element of this type counts as a match. Such lines
			    	// can still be kept through cascading with cascade type one.
			    	evaluatedElements = f.evaluate(elements, ctx);
			    } catch (EvaluationException ee) {
			    	evaluatedElements = Collections.emptyList();
			    }
			    
			    /*
			     * Collect the matching elements.
			     */
			    Set<IElement> evaluated = new HashSet<>();
			    Iterator<IElement> it = evaluatedElements.iterator();
			    while (it.hasNext()) {
			    	IElement element = it.next();
			    	// Only result segments count as matches. Under cascade type two they are also
			    	// marked as list entries, which the final pass skips.
			    	if (element instanceof EvaluationResultSegment) {
			    		evaluated.add(((EvaluationResultSegment) element).getElement());
			    		((EvaluationResultSegment) element).asList = (tFilter.cascadeType == TypeFilter.AS_LIST);
			    	}
			    }
		    	
				TreeLine line = null;
				for (int j = 0; j < lines.size(); j++) {
					
					// The lines may shrink meanwhile. Iteration stops at the first index that no
					// longer exists.
					try {	
						line = (TreeLine) lines.get(j);
					} catch (IndexOutOfBoundsException ioobe) {
						break;
					}
					
					EvaluationResultSegment element = line.getValue().getData();
					if (element != null) {
						TypeDefinition eTd = element.getType();
						
						/*
						 * Lines of the filtered types are checked,
						 * lines of other types are kept.
						 */
						if (eTd == td || emap.keySet().contains(eTd)) {
					
							parent.fillAllChildren();
							if (!evaluated.contains(element)) {
								
								/*
								 * Here the filter does not match.
								 * Only cascade (deeper) when cascadeType is one.
								 */
								if (tFilter.cascadeType == TypeFilter.SHOW_INTERMEDIATES) {
									
									List<TreeItem<LineElement>> children = line.getAllChildren();
									filter(children, line, element.lineContext);
									capturedIntermediates.add(line);
									
									if (line.filteredChildren == null || line.filteredChildren.isEmpty()) {
										continue;
									} else {
										parent.filteredChildren.add(line);
									}
								}
							} else {
								parent.filteredChildren.add(line);
							}
							
							/*
							 * With cascade type two the children of the
							 * same type are filtered as well.
							 */
							if (tFilter.cascadeType == TypeFilter.AS_LIST) {
		
								List<TreeItem<LineElement>> children = line.getAllChildren();
								List<TreeItem<LineElement>> affected = new ArrayList<>();
								
								// Include all with same type.
								for (TreeItem<LineElement> child : children) {
									EvaluationResultSegment cElement = child.getValue().getData();
									if (cElement != null && cElement.getType() == td) {
										affected.add(child);
									}
								}
								
								// Filter when type of child is the same as the parents.
								filter(affected, line, element.lineContext);
							}
						} else {
							// Lines whose type has no entry in the grouping are always kept.
							if (!parent.filteredChildren.contains(line)) {
								parent.filteredChildren.add(line);
							}
						}
					}
				}
			}
		}
		
		/*
		 * Filter the children of all remaining lines which
		 * have not already been handled while cascading.
		 */
		while (true) {
			
			try {
				List<TreeItem<LineElement>> list = (parent != null) ? parent.getFilteredOrAllChildren() : null;
				if (list != null) {
					for (TreeItem<LineElement> line : list) {
						try {
							if (!line.getValue().getData().asList && !capturedIntermediates.contains(line)) {
								filter(((TreeLine) line).getAllChildren(), (TreeLine) line,
										line.getValue().getData().lineContext);
							}
						} catch (NullPointerException npe) {
							continue;
						}
					}
				}
			} catch (ConcurrentModificationException cme) {
				continue;
			}
			break;
		}
	}
	
	private List<NamedFilterGroup> getSavedFilters() {
		return tree.connector.getFiltersManager().getFilters(tree.config.affectedTypes);
	}
	
	/** 
	 * Updates the current filter from the facade and applies it
	 * to the tree structure.
	 */
	public void applyFilters() {
		// The facade's sections are bound to the filter dialog, which changes them on the FX
		// thread; they are written back there as well, so that the two never wait on each other.
		FXRunner.run(this::updateFilter);
		applyFilter();
	}
	
	/** Applies the current filter without updating filter conditions. */
	public void applyFilter() {
		// The tree lines are filtered first; the filtered result is then handed to the tree.
		filter(tree.getRoot(), tree.ctx);
		tree.applyFilteredLines();
	}
	
	/** Completely resets editable filter. */
	public void clearAllFilters() {
		clearFilter();
		setFacade(null);
		columnFilterCandidates.clear();
		refreshFilterCascade(null, true);
	}
	
	private void clearFilter() {
		setFilter(null);
	}
	
	/** 
	 * Creates and returns a new type filter.
	 * 
	 * Will listen to its change in order to refresh the remaining types.
	 * 
	 * @return New type filter
	 */
	public ViewTypeFilterFacade createNewTypeFilter() {
		
		ViewTypeFilterFacade filter = new ViewTypeFilterFacade(this);
		// This one-shot listener removes itself on the first type change and then recomputes the
		// remaining types.
		filter.type.addListener(new InvalidationListener() {
			@Override
			public void invalidated(Observable o) {
				filter.type.removeListener(this);
				updateRemainingTypes(getFacade());
			}
		});
		// When exactly one type is left, it is preselected.
		if (remainingTypes.size() == 1) {
			filter.setTd(remainingTypes.get(0));
		}
		
		getFacade().typeFilters.add(filter);
		return filter;
	}
	
	/** 
	 * Deletes the type filter from the current filter.
	 * 
	 * If the configuration affects only one type, the contained filter
	 * is cleared instead.
	 * 
	 * @param filter ViewTypeFilterFacade to be deleted
	 */
	public void deleteTypeFilter(ViewTypeFilterFacade filter) {
		
		ViewFilterFacade facade = getFacade();
		if (facade == null) {
			return;
		}
		
		for (ColumnConditionFacade cond : filter.conditions.getElementsWithoutNew()) {
			columnFilterCandidates.remove(cond.getColumnFacade());
		}
		
		// A type filter is cleared instead of removed only when it belongs to the facade and the
		// configuration affects exactly one type.
		if (!(facade.typeFilters.contains(filter) && tree.config.affectedTypes.size() == 1)) {
			facade.typeFilters.remove(filter);
		} else {
			filter.clear();
		}
	}
	
	/**
	 * The remaining types are the affected types without a type filter in the facade. With a null
	 * facade all of them remain. For example, affected A, B, C with a filter for A give B, C.
	 */
	private void updateRemainingTypes(ViewFilterFacade facade) {
		
		List<TypeDefinition> types = new ArrayList<>();
		for (TypeDefinition td : tree.config.affectedTypes) {
			if (facade != null && facade.getTypeFilter(td) != null) {
				continue;
			}
			types.add(td);
		}
		remainingTypes.setAll(types);
	}
	
	/** 
	 * Indicates whether a new filter section can be created
	 * (additional type definition is still available) but no
	 * section is displayed.
	 * 
	 * @return Whether a new filter section can be created
	 */
	public boolean needNewFilterSection() {
		
		ViewFilterFacade facade = getFacade();
		if (!remainingTypes.isEmpty() && facade != null && facade.typeFilters.isEmpty()) {
			return true;
		}
		return false;
	}
	
	/** 
	 * Loads the given filter into the current view.
	 * This includes the filter fields.
	 * 
	 * @param filter NamedFilterGroup
	 */
	public void loadFilter(NamedFilterGroup filter) {		
		// A fresh facade is built, and it starts clean so that loading does not count as an edit.
		refreshFilterCascade(filter, true);
		getFacade().resetDirty();
	}
	
	private void deleteFilter(NamedFilterGroup filter) {
		
		tree.connector.getFiltersManager().deleteFilter(filter);
		// The comparison is by identity, so only the loaded instance clears the view.
		if (getFilter() == filter) {
			clearAllFilters();
		}
	}
	
	/** 
	 * Changes the ordering of filters in the persistence layer.
	 * 
	 * @param toMove List of filters to be moved
	 * @param target Filter before/after which the list should be inserted
	 * @param after Whether movable filters should be dropped after the target
	 */
	public void moveFilters(List<NamedFilterGroup> toMove, NamedFilterGroup target, boolean after) {
		tree.connector.getFiltersManager().moveFilters(toMove, target, after);
	}
	
	/** 
	 * Saves the current view of the filter.
	 */
	public synchronized void saveFilter() {
		
		ViewFilterFacade facade = getFacade();
		String name = (facade != null) ? facade.getName().trim() : "";
		if (facade == null || "".equals(name) 
				|| facade.typeFilters.getElementsWithoutNew().isEmpty()) {
			return;
		}
		
		NamedFilterGroup filterToSave = null;
		for (NamedFilterGroup filter : getSavedFilters()) {
			if (filter.name.equals(name)) {
				filterToSave = filter;
				break;
			}
		}
		
		boolean isNew = (filterToSave == null);
		if (isNew) {
			filterToSave = new NamedFilterGroup();
		} else {
			if (getFilter() != filterToSave) {
				Message msg = Message.createConfirmMessage(I18NKeys.filterSaveConfirm);
				if (!Logger.logMessage(msg)) {
					return;
				}
			}
		}
		
		// The content is only written and persisted when the facade is dirty. A new group is still
		// added to the list.
		if (dirty.get()) {
			facade.update(filterToSave, isNew);
			parseAndApplyFilters(filterToSave);
			
			// Persist the filter.
			tree.connector.getFiltersManager().saveFilter(filterToSave);
		}
		
		if (isNew) { // Add to the list.
			filterList.add(filterToSave);
		}
		facade.resetDirty();
		return;
	}
	
	/** Changes the filter without having to save it. */
	public void updateFilter() {
		
		boolean isNew = false;
		NamedFilterGroup filter = getFilter();
		// Without a current filter, a new group is built from the facade and becomes the current
		// one after parsing.
		if (filter == null) {
			filter = new NamedFilterGroup();
			isNew = true;
		}
		
		ViewFilterFacade facade = getFacade();
		if (facade != null) {
			facade.update(filter, isNew);
		}
		
		parseAndApplyFilters(filter);
		// A group new from the facade is applied, not loaded: its changes stay unsaved.
		boolean unsaved = isNew && facade != null && facade.dirty.get();
		setFilter(filter);
		if (unsaved)
			facade.dirty.setSelf(true);
	}
	
	private void parseAndApplyFilters(NamedFilterGroup filter) {
		
		for (TypeFilter tFilter : filter.typeFilters) {
			// A missing type definition is resolved from the type name. The rule is parsed again
			// on every call.
			if (tFilter.td == null) {
				tFilter.td = tree.ctx.getMmm().getType(tFilter.type);
			}
			String path = tFilter.path;
			tFilter.rule = new Parser(tree.ctx.validationCtx, tFilter.td).parseAndTest(path);
		}
	}

	/** 
	 * Whether the filter facade is dirty.
	 */
	public MappingBooleanBinding dirty = new MappingBooleanBinding(this, "dirty", false);	
}
