/*
 * Base for widgets whose content comes from a navigation rule text held by a NavRuleManager. The
 * manager is created on first use, bound to the controller's validation context, and has this
 * facade registered as its listener. The type queries read from the manager's parsed rule and give
 * null or false when there is none. Before rule text is loaded, edited or the widget is resized,
 * adaptBaseType sets the manager's base type to the container section's resulting type, so rules
 * are read relative to the enclosing section. Rule edits are reported to the controller with the
 * old text and then fired as modifications.
 */
package de.evbenia.forms.ui.config.facades;

import de.evbenia.core.graphics.Rectangle;
import de.evbenia.core.text.managed.IChangeListener;
import de.evbenia.core.undo.UndoManager;
import de.evbenia.views.forms.old.entities.RuledDescription;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.entities.variables.VariableDefinition;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.entities.basetypes.DateTypeDefinition;
import de.evbenia.model.ruleparsing.entities.parser.ParsedRule;
import de.evbenia.model.ruleparsing.process.NavRuleManager;
import de.evbenia.model.ruleparsing.entities.IRuleFacade;

//---------------------------------------
//---- rule based figures ---------------
//---------------------------------------
public abstract class RuledWidgetFacade extends WidgetFacade
implements IRuleFacade, IChangeListener {
   
	/**
	 * Created lazily by getRuleManager; toString checks the field directly so that printing never
	 * creates it.
	 */
	private NavRuleManager ruleMgr;
    
    public boolean dontShow;
    

   public RuledWidgetFacade(SectionFacade container, RuledDescription desc) {
		super(container, desc);
	}

	public NavRuleManager getRuleManager() {
       if (ruleMgr == null) {
    	   // The validation context comes from getController, which goes through the container, so
    	   // the container must be set before the first call.
    	   ruleMgr = new NavRuleManager(getController().getValidationContext());
    	   ruleMgr.addListener(this);
       }
       return ruleMgr;
    }
    
	/**
	 * Rule edits are undone through the form's controller.
	 */
	public UndoManager getUndoManager() {
		return getController();
	}

	private ParsedRule getParsedRule() {
		return getRuleManager().getParsedRule();
	}

    public IOperand getCorrectPath() {
    	ParsedRule rule = getParsedRule();
    	if (rule != null) {
            return rule.getCorrectPath();
    	}
    	return null;
    }

	public boolean isNumberTarget() {
		ParsedRule rule = getParsedRule();
		return rule != null && rule.isNumericRule(); 
	}
    
	public boolean isDateTarget() {
		// A missing rule or type gives null, which fails instanceof, so the result is false.
		return getResultingType() instanceof DateTypeDefinition;
	}

    public TypeDefinition getResultingType() {
    	ParsedRule rule = getParsedRule();
    	return rule != null ? rule.getResultingType() : null;
    }

    public PropertyDefinition getResultingPropDef() {
    	ParsedRule rule = getParsedRule();
    	return rule != null ? rule.getResultingPropDef() : null;
    }

    @Override
	public void refresh() {
    	super.refresh();
    	if (desc != null) {
    		// The rule is read relative to the resulting type of the section holding the widget.
    		adaptBaseType();
    		setText(((RuledDescription) desc).path);
    	}
    }
    
    public void update() {
    	super.update();
    	((RuledDescription) desc).path = getRuleManager().getTextForSave();
    }

	public void prepareEditing() {
	    adaptBaseType();
	}

	public void applyEdit(String old, String current) {
		// The old text is passed so that the controller can record what the rule was before the
		// edit.
		getController().ruleChanged(this, old);
		fireModified();
	}
	
	@Override
	public boolean resized(Rectangle bnds, boolean follower) {
		// The base type is re-read from the current container before the new bounds are applied.
		adaptBaseType();
		return super.resized(bnds, follower);
	}

    private void adaptBaseType() {
    	// A facade without a container leaves the manager's base type unchanged.
    	if (container != null) {
    		getRuleManager().setBaseType(container.getResultingType());
    	}
	}

	public void setTypeDefinition(TypeDefinition typeDef) {
		// The rule text becomes the bare type name.
		getRuleManager().applyText(typeDef.getName());
	}

	public void setPropertyDefinition(PropertyDefinition propertyDef) {
		// The path is searched from the container's resulting type; when none is found, the rule
		// text stays unchanged.
		String path = container.findPathTo(propertyDef);
		if (path != null) {
			getRuleManager().applyText(path);
		}
	}

	public void setVariableDefinition(VariableDefinition variableDef) {
		getRuleManager().applyText(variableDef.name.get());
	}

	@Override
	public String toString() {
		return this.getClass().getSimpleName() + ": " + 
		(ruleMgr != null ? getRuleManager().getOneLineText()
				: "no NavRuleMgr yet");
	}
    
}
