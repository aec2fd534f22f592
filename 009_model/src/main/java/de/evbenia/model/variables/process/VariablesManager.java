/*
 * Owns the global variables and the evaluation context in which they are computed. initialize
 * creates the context, watches the variable list and model commits, and registers a
 * VariablesLoader and VariablesSaver with the repository persistor when one exists. Values are
 * computed after data loading finishes, or at once when there is no persistor. Each variable's
 * change trigger re-evaluates that variable, while every history commit re-evaluates all of them.
 * The loader, the saver and this class share the finalDirty flag.
 */
package de.evbenia.model.variables.process;

import de.evbenia.core.bindings.ObjectBinding;
import de.evbenia.core.jobs.ExecutionEngine;
import de.evbenia.core.undo.IChangeItem;
import de.evbenia.core.undo.IChangeOperation;
import de.evbenia.core.undo.UndoManager;
import de.evbenia.core.utils.ChangeTrigger;
import de.evbenia.core.utils.QueueingTrigger;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.variables.VariableDefinition;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.evaluation.process.Evaluator;
import de.evbenia.model.history.process.ModelHistoryManager;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.variables.persistence.VariablesLoader;
import de.evbenia.model.variables.persistence.VariablesSaver;
import de.evbenia.startup.environment.Environment;
import de.evbenia.startup.environment.IApplicationComponent;
import de.evbenia.startup.persistence.repository.RepositoryPersistor;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javafx.beans.Observable;
import javafx.collections.ListChangeListener;

public class VariablesManager implements IApplicationComponent {

	public final ChangeTrigger<List<? extends IChangeItem>> updateTrigger = new ChangeTrigger<>();
	private VariablesSaver saver;
	/**
	 * Set by persistGlobalVariables and by the loader after replaying records; the saver reads and
	 * resets it.
	 */
	public boolean finalDirty;
	public EvaluationContext globalContext;
	
	/**
	 * The supplier reads globalContext, so initialize invalidates this binding after replacing the
	 * context.
	 */
	public final ObjectBinding<EvaluationContext> ctxProp = new ObjectBinding<>(()->globalContext,new Observable[0]);
	
	private ChangeTrigger.Listener<VariableDefinition> ruleChangeListener = (trigger)->evaluateGlobalVariable(trigger.getData());
	private QueueingTrigger.Listener<List<IChangeOperation>> contentChangeListener = (changes)-> onContentCommitted(changes);

	
	public String getId() {
		return "VariablesManager";
	}

	public double getPriorityLevel() {
		return 6;
	}

	/**
	 * Global values are computed only once the repository has finished loading, so evaluation sees
	 * the loaded variables rather than an empty list.
	 */
	public void initialize(Environment env) {
		globalContext = new EvaluationContext(env);
		ctxProp.invalidate();
		hookListeners(env);
		RepositoryPersistor pers = (RepositoryPersistor)env.getComponent("RepositoryPersistor");
		if(pers!= null) {
			pers.registerDataLoader(new VariablesLoader(this));
			pers.registerDataSaver(this.saver=new VariablesSaver(this));
			pers.dataLoadingFinished.addListener((t)->evaluateGlobalVariables());
		} else {
			evaluateGlobalVariables();
		}
	}

	public void start() {
	}

	public void dispose() {
	}

	public List<VariableDefinition> getVariables() {
		return globalContext.validationCtx.variables;
	}

	private void addVariable(VariableDefinition var) {
		globalContext.validationCtx.addVariable(var);
	}

	public void parseAllVariables() {
		ValidationContext ctx = globalContext.validationCtx;
		for(VariableDefinition var : ctx.variables) {
			var.getNavRuleManager(ctx);
		}
	}
	
	/**
	 * Works only if initialize found a persistor, because only then is the saver created.
	 */
	public void setUndoManager(UndoManager undoManager) {
		saver.setUndoManager(undoManager);
	}


	/**
	 * Ids come first so that every change item fired by the trigger refers to a non-zero id.
	 */
	public List<? extends IChangeItem> commitDirtyElements() {
		assignIds();
		return updateTrigger.changed();
	}

	/**
	 * Zero means no id yet. Existing ids are collected first, then each unset variable draws
	 * random values until it finds a free one in 1..9999. For example, with ids {17, 42}, a draw
	 * of 42 or 0 is rejected and the next draw is tried.
	 */
	public void assignIds() {
		List<VariableDefinition> list = getVariables();
		// collect existing ids
		Set<Integer> ids = new HashSet<Integer>();
		for(VariableDefinition var : list) {
			if(var.id != 0) 
				ids.add(var.id);
		}
		for(VariableDefinition var : list) {
			while(var.id==0) {
				int id = (int)(Math.random()*10000d);
				if(!ids.contains(id) && id!=0) {
					ids.add(id);
					var.id = id;
				}
			}
		}
	}
	
	/**
	 * Hands serialization to ExecutionEngine.runCollectively and marks finalDirty so the saver
	 * reports a pending final save.
	 */
	public void persistGlobalVariables(){
		ExecutionEngine.runCollectively(200l, ()->saver.persistGlobalVariables()); 
		finalDirty = true;
	}
	
	private void hookListeners(Environment env) {
		
		// add listener to variables
		globalContext.validationCtx.variables.addListener(varListener);
		
		// add listener to history manager to update global vars.
		ModelHistoryManager mgr = (ModelHistoryManager)env.getComponent("HistoryManager");
		if(mgr!=null) 
			mgr.commitNotifier.addListener(contentChangeListener);
		
	}
	
	/**
	 * Keeps rule listeners attached only to variables in the list. An added variable starts
	 * re-evaluating on its trigger, and a removed one stops.
	 */
	private ListChangeListener<VariableDefinition> varListener = c -> {
		while (c.next()) {
			for(VariableDefinition var : c.getRemoved()) {
				var.changeTrigger.removeListener(ruleChangeListener);
			}
			for(VariableDefinition var : c.getAddedSubList()) {
				var.changeTrigger.addListener(ruleChangeListener);
			}
		}
	};
	
	
	/**
	 * All values are cleared first, then only variables without a base type are evaluated from
	 * their path against the global context, with no start element. A variable whose evaluation
	 * fails is left without values and its stack trace is printed.
	 */
	public void evaluateGlobalVariables() {
		globalContext.clearVariableValues();
		for(VariableDefinition var : getVariables()) {
			if(var.getBaseType()==null) {
				try {
					List<? extends IElement> elements = Evaluator.evaluateElement(null,var.getCorrectPath(),globalContext);
					globalContext.setVariableValues(var, elements);
				} catch (EvaluationException e) { e.printStackTrace(); }
			}
		}
	}
	
	/**
	 * A variable still in the list is evaluated again. One that has been removed gets null values,
	 * which drops its result from the context.
	 */
	public void evaluateGlobalVariable(VariableDefinition var) {
		if(globalContext.validationCtx.variables.contains(var)) {
			try {
				List<? extends IElement> elements = Evaluator.evaluateElement(null,var.getCorrectPath(),globalContext);
				globalContext.setVariableValues(var, elements);
			} catch (EvaluationException e) { e.printStackTrace(); }
		} else {
			globalContext.setVariableValues(var, null);
		}
	}
	
	@SuppressWarnings("rawtypes")
	private void onContentCommitted(List changes) {
		evaluateGlobalVariables();
	} 
	
}
