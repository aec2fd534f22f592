package de.evbenia.model.ui.variables.control;

import de.evbenia.core.bindings.BindUtils;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.facades.ManagedElement;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.text.managed.IChangeListener;
import de.evbenia.core.undo.UndoManager;
import de.evbenia.core.undo.UndoService;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.entities.variables.VariableDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.ruleparsing.entities.IRuleFacade;
import de.evbenia.model.ruleparsing.jobs.EditNavRuleJob;
import de.evbenia.model.ruleparsing.process.NavRuleManager;

import java.util.List;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Facade for global variables.
 *
 */
public class VariableFacade extends ManagedElement implements IRuleFacade, IChangeListener {

	/**
	 * Wrapped variable definition.
	 */
	private VariableDefinition var;

	/**
	 * Parent controller.
	 */
	private final VariablesController controller;

	/**
	 * Contained name: Name will always be a valid identifier which is also unique. Thus, the entry which comes from the user might not always be the same.
	 */
	public final StringProperty name = new SimpleStringProperty("") {
		@Override
		public void set(String name) {
			String oldValue = get();
			// Null, blank or unchanged input is dropped, so the value never becomes blank once
			// set. The equality check also stops the echo from the var.name listener after the
			// write-back below.
			if (name != null && !oldValue.equals(name) && !name.isBlank()){
				// Only fresh user edits are trimmed and made unique. Undo replays and values
				// mirrored from the definition are stored exactly as given.
				if (UndoService.notInUndo() && !refreshing){
					name = name.trim();
					name = controller.adaptVarName(name, VariableFacade.this);
				}
				super.set(name);
				// This fires the var.name listener, which calls set again with the same value and
				// is ignored by the equality check.
				getVariable().setName(name);
			}
		}
	};

	/**
	 * Flag to mark, that we are currently refreshing the <code>name</code> property.
	 */
	private boolean refreshing;

	/**
	 * Internal Rule manager.
	 */
	private NavRuleManager ruleMgr;

	/**
	 * Constructor with wrapped {@link VariableDefinition}.
	 * @param variable  wrapped {@link VariableDefinition}
	 * @param controller  parent controller
	 */
	public VariableFacade(VariableDefinition variable, VariablesController controller){
		this.var = variable;
		this.controller = controller;

		// Makes sure var is not null before var.name is read below, since the factory passes null
		// for newly added elements.
		getVariable();
		
		// The refreshing flag makes name changes coming from the definition skip trimming and
		// renaming.
		BindUtils.<String>addAndRunListener(var.name, (o, oldValue, newValue)->{
			refreshing = true;
			name.set(newValue);
			refreshing = false;
		});

		// Any rule change registers the variable again and persists the global variables, but only
		// when a manager is present.
		getRuleManager().mmChangeTrigger.addListener(v->{
			controller.updateVariable(this);
			if (controller.mgr != null)
				controller.mgr.persistGlobalVariables();
		});

		// Toggling the deleted flag adds the variable to the validation context or removes it.
		deletedProp().addListener((o, oldValue, newValue)->controller.updateVariable(this));


	}

	/**
	 * Returns the <code>name</code> property value.
	 * @return value of this facades <code>name</code> property
	 */
	public String getName(){
		return name.get();
	}

	/**
	 * Returns the type property.
	 * @return type property, modifiable.
	 */
	public ObjectProperty<TypeDefinition> typeProperty(){
		NavRuleManager mgr = getRuleManager();
		return mgr.baseTd;
	}

	/**
	 * Returns the base type of this variable.
	 * @return base type from the rule manager
	 */
	public TypeDefinition getType(){
		return getRuleManager().getBaseType();
	}

	/**
	 * Returns the correct path from {@link #getRuleManager()}, referring to this variable.
	 * @return operand referring to this variable
	 */
	public IOperand getCorrectPath(){
		return getRuleManager().getCorrectPath();
	}


	/**
	 * {@inheritDoc}
	 */
	public II18nMsg getDescription() {
		return VariableChangeEvent.deleted;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean use(UndoManager mgr){
		// Only on first use: if exactly one type is available, it is preselected as the base type.
		boolean isNew = super.use(mgr);
		if (isNew){
			List<TypeDefinition> types = controller.getTypes();
			if (types.size()==1)
				setBaseType(types.get(0));

			controller.updateVariable(this);
		}
		return isNew;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public NavRuleManager getRuleManager() {
		// Created once, so the facade registers itself as a change listener only once.
		if (ruleMgr == null){
			ruleMgr = getVariable().getNavRuleManager(controller.validationCtx);
			ruleMgr.addListener(this);
		}
		return ruleMgr;
	}

	/**
	 * Returns the wrapped variable definition, creating it if absent.
	 * @return wrapped variable definition
	 */
	public VariableDefinition getVariable() {
		if (var == null)
			var = new VariableDefinition();
		return var;
	}


	public UndoManager getUndoManager() {
		return controller.getUndoManager();
	}


	public List<VariableFacade> getSiblingList() {
		return controller.variables;
	}



	public void applyEdit(String old, String current) {
		JobContext ctx = new JobContext(this);
		ctx.params = old;
		ctx.msg = VariableChangeEvent.ruleChanged;
		EditNavRuleJob.COMMAND.execute(ctx);
	}

}
