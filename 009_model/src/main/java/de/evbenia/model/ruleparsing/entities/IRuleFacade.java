package de.evbenia.model.ruleparsing.entities;

import de.evbenia.core.text.managed.IChangeListener;
import de.evbenia.core.undo.UndoManager;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.ruleparsing.process.NavRuleManager;

import java.util.List;
import java.util.stream.Collectors;

import javafx.beans.binding.BooleanBinding;
import javafx.beans.binding.BooleanExpression;
import javafx.beans.binding.ObjectExpression;
import javafx.beans.property.StringProperty;

/**
 * Interface for map target types and rules.
 * 
 */
public interface IRuleFacade {

	/**
	 * @return The underlying rule manager.
	 */
	public NavRuleManager getRuleManager();
	
	public UndoManager getUndoManager();
	
	/**
	 * A facade without a rule manager reports no errors instead of failing.
	 */
	default boolean hasErrors() {
		NavRuleManager mgr = getRuleManager();
		if (mgr != null) {
			if (mgr.hasError())
				return true;
		}
		return false;
	}

	/**
	 * Unlike the text getters, this and errorProperty() read the manager directly, so they require
	 * a non-null rule manager.
	 */
	default StringProperty textProperty() {
		return getRuleManager().text;
	}
	
	default BooleanExpression errorProperty() {
		return getRuleManager().error();
	}
	
	/**
	 * @return A general editable flag; if <code>null</code>, a specific editable enablement is true.
	 */
	default BooleanBinding editableProperty() {
		return null;
	}
	
	/**
	 * A missing binding counts as editable. Only a binding whose current value is false disables
	 * editing.
	 */
	default boolean isEditable() {
		BooleanBinding b = editableProperty();
		if (b != null && !b.get())
			return false;

		return true;
	}
	
	/**
	 * By default editability cannot be changed, and false is returned whatever the arguments.
	 */
	default boolean setEditEnabled(boolean value, boolean showMsg) {
		return false;
	}
	
	/**
	 * @return Always the one-line text.
	 */
	default String getText() {
		NavRuleManager mgr = getRuleManager();
		return mgr != null ? mgr.getOneLineText()
				   		   : "";
	}

	/**
	 * @return The text as it is entered; usually {@link #getText()}
	 */
	default String getTextAsIs() {
		NavRuleManager mgr = getRuleManager();
		return mgr != null ? mgr.getText()
				   		   : "";
	}

	/**
	 * @return A text as it appears in the UI as a proposals; usually {@link #getText()}.
	 */
	default String getTextForSave() {
		NavRuleManager mgr = getRuleManager();
		return mgr != null ? mgr.getTextForSave()
				   		   : "";
	}
	
	default IOperand getPath() {
		NavRuleManager mgr = getRuleManager();
		return mgr != null ? mgr.getCorrectPath() : null;
	}
	
	default ObjectExpression<TypeDefinition> getBaseTypeProperty() {
		NavRuleManager mgr = getRuleManager();
		return mgr != null ? mgr.baseTd : null;
	}

	/**
	 * @return A boolean expression indicating enablement of the target type; may be <code>null</code> if there is a rule or if
	 * otherwise always enabled.
	 */
	default BooleanExpression enablement() {
		return null;
	}
	
	/**
	 * Add a base type; use only if no rule is set or if supported. 
	 * @param td A base type (may be <code>null</code>).
	 */
	default void setBaseType(TypeDefinition td) {
		NavRuleManager mgr = getRuleManager();
		if (mgr != null)
			mgr.setBaseType(td);
	}
	
	/**
	 * Set the text of a rule.
	 * @param text A text; may be <code>null</code>.
	 */
	default void setText(String text) {
		NavRuleManager mgr = getRuleManager();
		if (mgr != null)
			mgr.setInitialText(text);
	}
	
	default List<? extends IRuleFacade> getSiblingList() {
		return null;
	}
	
	/**
	 * Property proposals.
	 * @return The names of the simple properties of the base type.
	 */
	default List<String> getPropertyProposals() {
		NavRuleManager mgr = getRuleManager();
		assert mgr != null : "only available with a ruleManager";
		
		// The assertion runs only when assertions are enabled, so callers must make sure a rule
		// manager exists. The base type must also be set.
		List<String> texts = mgr.getBaseType().getSimpleProperties().stream()
												.map(pd -> pd.getName())
												.collect(Collectors.toList());
		return texts;
	}
	
	default boolean isTemporary() {
		return false;
	}
	
	default boolean isNewType() {
		return false;
	}
	
	default boolean isPropCreatingChoice(String txt) {
		return false;
	}
	
	/**
	 * Base facade bound to one manager, which must be non-null because the constructor registers
	 * this facade as its change listener. Edits reported by the manager are ignored, and there is
	 * no undo manager.
	 */
	abstract static class RuleFacade implements IRuleFacade, IChangeListener {

		private NavRuleManager mgr;
		
		public RuleFacade(NavRuleManager mgr) {
			this.mgr = mgr;
			mgr.addListener(this);
		}
		
		@Override
		public NavRuleManager getRuleManager() {
			return mgr;
		}

		@Override
		public void applyEdit(String oldText, String newText) {
		}
		
		@Override
		public UndoManager getUndoManager() {
			return null;
		}
	}
	
}
