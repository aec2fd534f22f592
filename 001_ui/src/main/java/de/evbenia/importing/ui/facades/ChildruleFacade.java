package de.evbenia.importing.ui.facades;

import de.evbenia.core.text.managed.IChangeListener;
import de.evbenia.core.undo.UndoManager;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.ruleparsing.entities.IRuleFacade;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.process.NavRuleManager;

/**
 * Used by composite rules in predecessors, needed for allowing manual connection on property level.
 */
public class ChildruleFacade implements IRuleFacade, IChangeListener {

	/** Owned manager of the rule. */
	private NavRuleManager ruleMgr;

	public ChildruleFacade(final ValidationContext ctx) {
		ruleMgr = new NavRuleManager(ctx);
		// The facade listens to its own manager, but applyEdit does nothing, so these
		// notifications have no effect.
		ruleMgr.addListener(this);
	}

	@Override
	public NavRuleManager getRuleManager() {
		return ruleMgr;
	}

	@Override
	public UndoManager getUndoManager() {
		// There is no undo manager, so edits to a child rule are not recorded for undo through
		// this facade.
		return null;
	}

	public IOperand getRule() {
		return ruleMgr.getCorrectPath();
	}

	public String getRuleText() {
		return ruleMgr.getOneLineText();
	}

	@Override
	public void applyEdit(String old, String current) {
		// nothing to do
	}

	/**
	 * Used for setting up an path expression text for this child.
	 * @param path the path
	 */
	public void initialize(final String path) {
		ruleMgr.setInitialText(path);
	}

	/** Receives keyword, trailing paths and so on from nodes. */
	public boolean updatePaths() {
		return ruleMgr.takeOverActivatedIndentString();
	}
}
