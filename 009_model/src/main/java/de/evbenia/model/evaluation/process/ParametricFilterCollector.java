/*
 * Finds the parametric functions in the operands' paths and manages the values that can be picked
 * for their categories, keeping the picks in ctx.selectedParameterValues. The function list is
 * collected on first use and cached until reset, which reports whether the paths now yield
 * different functions and, if so, drops the value map and all selections. initialize must supply
 * the context before any method that reads ctx is called.
 */
package de.evbenia.model.evaluation.process;

import de.evbenia.core.collections.ListSortedMap;
import de.evbenia.core.explorer.IParameterHandler;
import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.Logger;
import de.evbenia.core.utils.CollectionsUtil;
import de.evbenia.core.utils.StringUtil;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.EvaluationMessage;
import de.evbenia.model.evaluation.entities.functions.IParameterFunction;
import de.evbenia.model.evaluation.entities.operands.FilterCategory;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.entities.operands.IOperandsContainer;
import de.evbenia.model.evaluation.entities.operands.IParameterCategory;
import de.evbenia.model.evaluation.entities.operands.IParameterValue;
import de.evbenia.model.evaluation.entities.operands.MultiOperand;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class ParametricFilterCollector implements IParameterHandler {
	
	private final IOperandsContainer operands;
	
	public EvaluationContext ctx;
	
	/**
	 * Filled on first use by getFunctions. While it is still null, hasParameterFunctions reports
	 * that there are none.
	 */
	private List<IParameterFunction> functions;
	
	/**
	 * Holds one observable list per category with values, reused across calls. Categories without
	 * a value list map to null.
	 */
	private ListSortedMap<IParameterCategory, ObservableList<IParameterValue>> map = new ListSortedMap<IParameterCategory, ObservableList<IParameterValue>>();
	
	public ParametricFilterCollector (IOperandsContainer container) {
		this.operands = container;
	}
	
	public void initialize (EvaluationContext ctx) {
		this.ctx = ctx;
	}
	
	public ListSortedMap<IParameterCategory, ObservableList<IParameterValue>> getParameterValueMap(boolean reset) {
		getFunctions();
		if (!functions.isEmpty()) {
			if (reset) {
				ctx.clearVariableValues();
			}
			// Each category is filled from the first of its functions that returns a non-null
			// list. Later functions with the same category are ignored.
			Set<IParameterCategory> eaten = new HashSet<>();
			for (IParameterFunction function : functions) { 
				IParameterCategory cat = function.getCategory();
				if (cat != null && !eaten.contains (cat)) {
					if (cat.hasParameterValues()) {
						List<IParameterValue> values = function.getParameterValues(ctx);
						if (values != null) {
							eaten.add (cat);
							ObservableList<IParameterValue> list = map.get (cat);
							if (list == null) {
								map.put(cat, list = FXCollections.observableArrayList());
							}
							// The existing list is changed only when its contents differ, so
							// listeners bound to it get no change event otherwise.
							if (!CollectionsUtil.equals(list, values)) {
								list.setAll(values);
							}
						}
					} else if (!map.containsKey(cat)) {
						map.put(cat, null);
					}
				}
			}
		}
		return map;
	}

	private void getFunctions() {
		if (functions == null) {
			functions = collectParametricFunctions(operands.getPaths());
		}
	}

	/**
	 * Returns true when every category has a selection. With updateInputFields set, only a
	 * category that has a value list can make the result false.
	 */
	public boolean isEverythingSelected(boolean updateInputFields) {
		getFunctions();
		for (IParameterFunction function : functions) {
			IParameterCategory category = function.getCategory();
			if (ctx.selectedParameterValues == null || !ctx.selectedParameterValues.containsKey(category)) {
				if (updateInputFields) {
					if (category.hasParameterValues()) {
						return false;
					}
					valueApplied (category, "");
				} else {
					return false;
				}
			}
		}
		return true;
	}

	public boolean reset () {
		List<IParameterFunction> oldFunctions = functions;
		functions = null;
		getFunctions();
		// A first collection, with no previous list, never counts as a change. Otherwise the two
		// lists are compared element by element, in order.
		boolean changed = oldFunctions != null && functions != null && !Arrays.equals(oldFunctions.toArray(), functions.toArray());
		if (changed) {
			map.clear();
			ctx.selectedParameterValues = null;
		}
		return changed;
	}

	public boolean hasParameterFunctions() {
		// This does not trigger collection, so it returns false until another method has collected
		// the functions.
		if (functions == null || functions.isEmpty()) {
			return false;
		}		
		return true;
	}

	public void valueApplied(IParameterCategory category, Object value) {
		// Null values and empty strings leave the selection unchanged.
		if ((value instanceof String && ((String)value).isEmpty()) || value == null) {
			return;
		}
		if (ctx.selectedParameterValues == null) {
			ctx.selectedParameterValues = new ListSortedMap<IParameterCategory, IParameterValue>();
		}
		// A value that is not an IParameterValue is wrapped so that its text becomes the name.
		// getName casts the value, so such values are expected to be strings.
		ctx.selectedParameterValues.put(category, value instanceof IParameterValue ? (IParameterValue)value : new IParameterValue() {
			@Override
			public String getName() {
				return (String)value;
			}			
		});
	}
	
	/**
	 * Searches depth first. A parametric function is added, and a MultiOperand has its operands
	 * searched. Every non-null path also has its filter condition and next segment searched. Null
	 * entries, such as a missing next segment, end the recursion at the null check.
	 */
	private List<IParameterFunction> collectParametricFunctions(List<? extends IOperand> paths) {
		List<IParameterFunction> functions = new ArrayList<>();
		for (IOperand path : paths) {
			if (path instanceof IParameterFunction) {
				functions.add ((IParameterFunction)path);
			} else if (path instanceof MultiOperand) {
				functions.addAll(collectParametricFunctions(((MultiOperand)path).operands));
			}
			if (path != null) {
				List<IOperand> subPaths = new ArrayList<>();
				try {
					subPaths.add(path.getFilter().condition);
				} catch (NullPointerException e) {
					// path without filter
				}
				subPaths.add (path.getNextSegment());
				functions.addAll(collectParametricFunctions (subPaths));
			}
		}
		return functions;
	}

	@Override
	public String getParametricCategoryString() {
		// Joins the names of the selected values in key order. Example: categories set to A and B
		// give "A, B". Returns null when nothing is selected.
		if (ctx.selectedParameterValues == null || ctx.selectedParameterValues.isEmpty()) {
			return null;
		} else {
			List<String> names = new ArrayList<>();
			for (IParameterCategory key : ctx.selectedParameterValues.keyList()) {
				IParameterValue value = ctx.selectedParameterValues.get(key);
				if (value != null) {
					names.add(value.getName());
				}
			}
			return StringUtil.join (names, ", ");
		}
	}

	@Override
	public boolean requestFilterValues() {
		List<String> emptyNames = new ArrayList<>();
		Set<IParameterCategory> categories = new HashSet<>();
		getFunctions();
		for (IParameterFunction function : functions) {
			categories.add (function.getCategory());
		}
		for (IParameterCategory category : categories) {
			// A FilterCategory without values is listed as a "- name" line in a single message.
			// Reaching the request below does not depend on that message.
			if (category instanceof FilterCategory && !category.hasParameterValues()) {
				emptyNames.add (category.getName());
			}
		}
		if (!emptyNames.isEmpty()) {
			StringBuilder sb = new StringBuilder();
			for (String name : emptyNames) {
				sb.append("- ").append(name).append("\n");
			}
			Logger.showMessage (new I18NMessage(EvaluationMessage.NoFiltersDefined, sb.toString()));
		} else if (categories.isEmpty()) {
			// Only when there are no functions at all is true returned without asking. Otherwise
			// the result depends on whether the selection hook returns non-null.
			return true;
		}
		if (IParameterHandler.requireParameterSelection.changed(this) != null) {
			return true;
		}
		return false;
	}

	public IParameterValue getSelectedValue(IParameterCategory category) {
		return ctx.selectedParameterValues != null ? ctx.selectedParameterValues.get(category) : null;
	}

}
