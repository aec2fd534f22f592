package de.evbenia.model.ui.variables.control;

import de.evbenia.core.accessControl.AccessControlObservables;
import de.evbenia.core.bindings.ListBinding;
import de.evbenia.core.bindings.TransactionalList;
import de.evbenia.core.commands.elements.IElementManager;
import de.evbenia.core.undo.UndoManager;
import de.evbenia.model.evaluation.entities.variables.VariableDefinition;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.MetaModelManager;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.variables.process.VariablesManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;

import javafx.collections.ListChangeListener;

/**
 * Element manager backing the global variables defined by the user.
 *
 */
public class VariablesController implements IElementManager{

	/**
	 * Wrapped variables manager instance.
	 */
	public final VariablesManager mgr;

	/**
	 * Internal validation context.
	 */
	public ValidationContext validationCtx;

	/**
	 * List of wrapped variable elements.
	 */
	public final TransactionalList<VariableFacade> variables = new TransactionalList<>();

	/**
	 * Internal {@link UndoManager}.
	 */
	private final UndoManager undoManager;

	/**
	 * Constructor.
	 * @param mgr  wrapped manager instance
	 */
	public VariablesController(VariablesManager mgr){
		this.mgr = mgr;
		// The same undo manager instance is handed to the VariablesManager and kept here.
		mgr.setUndoManager(undoManager = new VariablesUndoManager());
		hookListeners();

	}

	/**
	 * Leaves mgr null, so the admin check, evaluation, persistence and the update hook are all
	 * skipped. Use initialize(List, ValidationContext) with this constructor.
	 */
	public VariablesController(UndoManager undoMgr){
		this.mgr = null;
		this.undoManager = undoMgr;
	}



	/**
	 * Collects the currently available types based on the {@link #validationCtx} or returns an empty list, if unavailable.
	 * @return list of type definitions
	 */
	public List<TypeDefinition> getTypes(){
		if (validationCtx != null){
			// Sorted by name to give a stable order. Every type must have a non-null name.
			return validationCtx.getAllAffectedTypes().stream().sorted((t1,t2)->t1.getName().compareTo(t2.getName())).collect(Collectors.toList());
		} else {
			return Collections.emptyList();
		}
	}






	/**
	 * Returns the internal {@link UndoManager}.
	 * @return undo manager
	 */
	public UndoManager getUndoManager() {
		return undoManager;
	}


	/**
	 * Initialize this controller, by referring to the manager's global validation context.
	 */
	public void initialize(){
		initialize(null, mgr.globalContext.validationCtx);
	}

	/**
	 * Internal {@link ValidationContext}-based initialization.
	 * @param variableDefs list of pre-existing variable definitions or <code>null</code>
	 * @param ctx  validation context
	 */
	public void initialize(List<VariableDefinition> variableDefs, ValidationContext ctx){
		this.validationCtx = ctx;

		// Definitions are added before the listener is attached, so the initial fill below picks
		// them up.
		if (variableDefs != null){
			for (VariableDefinition var : variableDefs)
				validationCtx.addVariable(var);
		}

		validationCtx.variables.addListener(listener);
		// Initial sync. The listener ignores its change argument and rebuilds the list from
		// validationCtx.variables.
		listener.onChanged(null);
		variables.enableNewElement(ctx2->factory.apply(null));
	}



	/**
	 * Matching function used by {@link #listener}.
	 */
	private BiFunction<VariableDefinition, VariableFacade, Boolean> mapper = (v,f)->f.getVariable() == v;

	/**
	 * Factory function used by {@link #listener}.
	 */
	private Function<VariableDefinition, VariableFacade> factory = variable->{
		return new VariableFacade(variable, this);
	};

	/**
	 * Listener used for maintaining {@link #variables}.
	 */
	@SuppressWarnings("unchecked")
	private ListChangeListener<VariableDefinition> listener = c-> ListBinding.fill(validationCtx.variables, variables, factory, mapper, null);


	/**
	 * Checks whether editing is allowed; with a manager present, only the admin role may edit.
	 * @return <code>true</code> if editing is allowed
	 */
	public boolean checkEditAllowance() {
		// Without a manager, editing is always allowed.
		if (mgr != null){
			if (!AccessControlObservables.isAdminRole())
				return false;
		}
		return true;
	}
	
	
	
	
	
	
	
	/**
	 * Takes over the current paths of the variables' rules, e.g. after a meta model change.
	 * @return <code>true</code> if a rule text changed
	 */
	public boolean updatePaths() {
		boolean changed = false;
		for (VariableFacade var : variables.getElementsWithoutNew())
			changed |= var.getRuleManager().takeOverActivatedIndentString();
		return changed;
	}
	
	/**
	 * Adds or removes a given variable in the validation context, depending on whether it is deleted, and lets the manager evaluate it, if present.
	 * @param facade facade containing the variable to update
	 */
	public void updateVariable(VariableFacade facade){
		// Requires initialize() to have set validationCtx.
		VariableDefinition var = facade.getVariable();
		if (!facade.isDeleted())
			validationCtx.addVariable(var);
		else
			validationCtx.removeVariable(var);
		if (mgr != null)
			mgr.evaluateGlobalVariable(var);
	}


	/**
	 * Internal pre-processing for any given user input, also checking for valid identifier and uniqueness.
	 * @param name  any user input desired to be a {@link VariableDefinition} name
	 * @param target  facade the name is meant for
	 * @return valid identifier, unique within {@link #validationCtx}
	 */
	String adaptVarName(String name, VariableFacade target){
		name = MetaModelManager.adaptName(name);

		// Any numeric "_#n" suffix and every other "_#" are removed, and numbering is then redone
		// below. For an adapted name "speed_#7", this yields "speed", and then "speed_#2" if
		// "speed" is already taken.
		int pos = name.lastIndexOf("_#");
		int appendix = -1;
		if (pos >= 0){
			try {
				appendix = Integer.parseInt(name.substring(pos + "_#".length()));
				name = name.substring(0, pos).trim();
			} catch (NumberFormatException e) {
				//neglectable
			}
		}
		name = name.replaceAll("_#", "");
		if (appendix >= 0)
			name += "_#" + appendix;
		// This cuts off the appendix that was just re-added, so an appendix given by the user is
		// never kept.
		pos = name.indexOf("_#");
		if (pos >=0)
			name = name.substring(0, pos);
		name = name.trim();


		int count = 1;
		// The name must not equal any type name, property name or current variable name. The
		// target's own current name is not counted.
		List<String> names = new ArrayList<>();
		for (TypeDefinition type : validationCtx.getAllAffectedTypes()){
			names.add(type.getName());
			for (PropertyDefinition pd : type.propDefs)
				names.add(pd.getName());
		}
		for (VariableDefinition var : validationCtx.getAllVariables())
			if (var != target.getVariable())
				names.add(var.getName());

		String sName = name;
		// The first candidate is the plain name. After that come "_#2", "_#3", and so on, until a
		// candidate is free.
		do {
			name = sName + (count > 1 ? "_#" + count : "");
			count++;
		} while (names.contains(name));

		return name;
	}




	/**
	 * Wires up the undo management.
	 */
	private void hookListeners(){

		// On each manager update, the collected changes are handed over. Collecting them also
		// clears the undo list.
		if (mgr != null)
			mgr.updateTrigger.addListener(trigger->{
				trigger.setData(undoManager.collectOverallChanges());
			});
	}


}
