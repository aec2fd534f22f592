package de.evbenia.model.ui.rule.view;

import de.evbenia.core.ui.figures.Figure;
import de.evbenia.core.ui.figures.popups.TextEditorPopup;
import de.evbenia.core.ui.system.events.MouseEvent;
import de.evbenia.model.ruleparsing.entities.IRuleFacade;

/**
 * Popup editing the navigation rule of a facade in place, over the figure showing the rule.
 * Applying hands the text to the facade's rule manager, which tells its listeners of the change.
 */
public class NavRuleEditorPopup extends TextEditorPopup {

	/** The facade whose rule is edited */
	private IRuleFacade facade;

	public NavRuleEditorPopup() {
		super(true);
	}

	/**
	 * Opens the popup over the figure with the facade's rule text.
	 * 
	 * @param figure the figure showing the rule
	 * @param facade the facade whose rule is edited
	 * @param me the mouse event starting the editing, may be null
	 */
	public void startEditing(Figure figure, IRuleFacade facade, MouseEvent me) {
		this.facade = facade;
		text.applyIfOneLine = true;
		startEditing(figure, facade.getTextAsIs(), figure.getClientArea(), me);
	}

	@Override
	protected boolean handleApplyEditorValue() {
		if (facade != null && facade.getRuleManager() != null)
			facade.getRuleManager().applyText(getText());
		return super.handleApplyEditorValue();
	}
}
