package de.evbenia.model.ui.metamodel.control;

import de.evbenia.model.ruleparsing.entities.IRuleFacade;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.process.NavRuleManager;

/**
 * Facade for a type property holding a controlled navigation path.
 */
public class CPathFacade extends PropertyFacade {

	/**
	 * The wrapped navigation path.
	 */
	private IRuleFacade.RuleFacade controlledPath;

	/**
	 * Initialize.
	 * @param type see {@link #type}
	 */
	public CPathFacade(TypeFacade type){
		super(type);
		// Controlled paths start with copy set to false.
		copy.set(false);
	}

	/* (non-Javadoc)
	 * @see de.evbenia.model.ui.metamodel.control.PropertyFacade#refresh()
	 */
	@Override
	public void refresh(){
		super.refresh();
		// The values hold path text, not fixed values, so fixValues is cleared and the text goes
		// to the path facade.
		fixValues.set(null);
		getControlledPathFacade().setText(pd.getValues());
	}

	/**
	 * Prepare a new property.
	 */
	public void initializeNew(){
		// Called for its side effect: the rule facade exists before any edit.
		getControlledPathFacade(); // create the rule facade
		name.set("");
	}

	/* (non-Javadoc)
	 * @see de.evbenia.model.ui.metamodel.control.PropertyFacade#update()
	 */
	@Override
	public void update(){
		super.update();
		// Edits reach pd only here; applyEdit below does nothing.
		pd.setValues(getPath());
	}

	/**
	 * The contained navigation path.
	 * @return the text of {@link #controlledPath}
	 */
	public String getPath(){
		return getControlledPathFacade().getText();
	}

	/**
	 * Create a {@link IRuleFacade.RuleFacade} if necessary and return it.
	 * @return if {@link #controlledPath} was not set previously, a new {@link IRuleFacade.RuleFacade} otherwise the existing one
	 */
	public IRuleFacade.RuleFacade getControlledPathFacade(){
		// Created once; later calls reuse it, keeping the base type set at creation.
		if(controlledPath == null){
			// Without a vmgr, the rule manager gets a null validation context.
			ValidationContext ctx = type.controller.vmgr != null ? type.controller.vmgr.globalContext.validationCtx : null;
			NavRuleManager ruleMgr = new NavRuleManager(ctx);
			ruleMgr.baseTd.set(type.td);
			controlledPath = new IRuleFacade.RuleFacade(ruleMgr){
				@Override
				public void applyEdit(String old, String current){
					// intentionally empty
				}
			};
		}
		return controlledPath;
	}
}
