/*
 * Holds a named variable whose value is a navigation path evaluated from a base type. Until
 * getNavRuleManager is first called, type and path live in plain strings; from then on a
 * NavRuleManager owns them, getters and setters delegate to it, and its changes are relayed
 * through changeTrigger. isEditable, isNumericType, isBooleanType, isDateType and setAnalyzed use
 * the manager without a null check, so getNavRuleManager must have been called before them.
 */
package de.evbenia.model.evaluation.entities.variables;

import de.evbenia.core.utils.ChangeTrigger;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.process.NavRuleManager;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class VariableDefinition {
	
	public int id;
	/**
	 * Null or unchanged names are ignored; otherwise the manager's context runs activateRules
	 * before the value is stored and updatePaths after it, in that order.
	 */
	public StringProperty name = new SimpleStringProperty("") {
		@Override
		public void set(String name) {
			if(name!=null && !name.equals(get())) {
				if(ruleMgr!=null) { ruleMgr.getContext().activateRules(); }
				super.set(name);
				if(ruleMgr!=null) { ruleMgr.getContext().updatePaths(); }
			}
		}
		
	};
	/**
	 * Created lazily by getNavRuleManager and kept for the object's lifetime.
	 */
	private NavRuleManager ruleMgr;
	public final ChangeTrigger<VariableDefinition> changeTrigger = new ChangeTrigger<>();
	/**
	 * When set, it takes precedence over the manager's resulting type in getResultingType.
	 */
	public TypeDefinition expectedType;
	/**
	 * path and type hold values only until the manager exists; afterwards the manager's state is
	 * read instead and these are no longer updated.
	 */
	private String path = "";
	private String type = "";

	public String getName() { return name.get(); }

	public void setName(String name) { this.name.set(name); }

	public String getType() { 
		if(ruleMgr!=null) {
			TypeDefinition td = ruleMgr.getBaseType();
			// Falls back to the stored string when the manager has no base type yet.
			return td!=null ? td.getName() : type; 
		} 
		return type;
	}

	public void setType(String type) { 
		if(ruleMgr!=null) {
			ruleMgr.setBaseType(type, true);
		} else {
			this.type = type; 
		}
	}

	public String getPath() {
		return ruleMgr!=null ? ruleMgr.getTextForSave() : path; 
	}

	public void setPath(String path) { 
		if(ruleMgr!=null) {
			ruleMgr.setInitialText(path);
			// Fires explicitly here, as setting the initial text is not relied on to notify
			// listeners.
			changeTrigger.changed(this);
		} else {
			this.path = path; 
		}
	}
	
	/**
	 * The context is used only on the first call; later calls return the existing manager whatever
	 * context is passed.
	 */
	public NavRuleManager getNavRuleManager(ValidationContext ctx) {
		if(ruleMgr==null) {
			ruleMgr = new NavRuleManager(ctx);
			ruleMgr.variable = this;
			// Seeds the new manager with the values stored so far, base type before path text.
			ruleMgr.setBaseType(type, false);
			ruleMgr.setInitialText(path);
			// Metamodel changes and the manager's own value changes both fire this variable's
			// changeTrigger.
			ruleMgr.mmChangeTrigger.addListener(v->changeTrigger.changed(this));
			ruleMgr.addListener((old,current)->changeTrigger.changed(this));
		}
		return ruleMgr;
	}
	
	public IOperand getCorrectPath() {
		return ruleMgr!=null?ruleMgr.getCorrectPath():null;
	}
	
	public boolean isValid() {
		if(ruleMgr!=null && ruleMgr.isValid()) {
			return true;
		} else {
			return false;
		}
	}
	
	public boolean isEditable() {
		IOperand path = ruleMgr.getCorrectPath();
		if(path != null && path.isEditable()) {
			return true;
		}
		return false;
	}
	
	public TypeDefinition getBaseType() {
		return ruleMgr!=null?ruleMgr.getBaseType():null;
	}
	
	public TypeDefinition getResultingType() {
		// Resolution order: expectedType, then the manager's resulting type, then null when no
		// manager exists.
		return expectedType!=null ? expectedType : ruleMgr!=null?ruleMgr.getResultingType():null;
	}
	
	public PropertyDefinition getResultingPropDef() {
		return ruleMgr!=null?ruleMgr.getParsedRule().getResultingPropDef():null;
	}
	
	public boolean isNumericType() {
		IOperand path = ruleMgr.getCorrectPath();
		if(path != null && path.isNumericType()) {
			return true;
		}
		return false;
	}
	
	public boolean isBooleanType() {
		IOperand path = ruleMgr.getCorrectPath();
		if(path != null && path.isBooleanType()) {
			return true;
		}
		return false;
	}
	
	public boolean isDateType() {
		IOperand path = ruleMgr.getCorrectPath();
		if(path != null && path.isDateType()) {
			return true;
		}
		return false;
	}

	public void setAnalyzed(IOperand analyzed) {
		ruleMgr.setAnalyzed(analyzed);
	}
	
	@Override
	public String toString() {
		// Produces text such as "Var: x={Person.}address.city" from name, type and path.
		return new StringBuilder()
				.append("Var: ")
				.append(getName())
				.append("={")
				.append(getType())
				.append(".}")
				.append(getPath())
				.toString();
	}	
}
