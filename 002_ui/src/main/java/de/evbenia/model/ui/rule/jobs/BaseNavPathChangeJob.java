package de.evbenia.model.ui.rule.jobs;

import de.evbenia.core.commands.JobContext;
import de.evbenia.core.commands.Transaction;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.ui.workbench.view.WorkbenchWindow;
import de.evbenia.core.utils.PropertyUtil;
import de.evbenia.model.ruleparsing.entities.constants.Tokens;
import de.evbenia.model.ruleparsing.entities.parser.IRuleElement;
import de.evbenia.model.ruleparsing.entities.parser.RuleElement;
import de.evbenia.model.ruleparsing.entities.parser.RulePartition;
import de.evbenia.model.ruleparsing.process.NavRuleManager;
import de.evbenia.model.ui.I18NKeys;
import de.evbenia.model.ui.rule.control.NavigationPathEditController;
import de.evbenia.model.ui.rule.view.NavigationPathDashboard;

import java.util.List;

/**
 * Super class to use in navpath-specific jobs.
 *
 */
public class BaseNavPathChangeJob extends Transaction {
	
	/** The manager that is responsible for the board. */
	protected NavigationPathEditController controller;
	
	/** The rule view of the nav path. */
	protected NavigationPathDashboard board;
	
	/** The current text. */
	protected String text;
	
	/**
	 * Subclasses call this first. text is the rule as it was before the change, and undo restores
	 * it.
	 */
	@Override
	public synchronized void execute(JobContext ctx) {
		controller = (NavigationPathEditController) ctx.getElementManager();
		
		// The board is looked up from the anchor's properties and cast. A different view type
		// would fail here.
		board = (NavigationPathDashboard) PropertyUtil.findPropertyValue(ctx.getAnchor(), WorkbenchWindow.class);
		
		text = controller.getRuleText();
	}
	
	/**
	 * Insert the given text as initial text or after the given element.
	 * 
	 * @param element the element to append to
	 * @param toInsert the text to insert
	 * @return true if the text was changed from complete empty (no further
	 * actions are necessary), false otherwise
	 */
	protected boolean insertText(RuleElement element, String toInsert) {
		// Checks the snapshot taken in execute, not the controller's current text.
		if (text.isBlank()) {
			setInitialText(toInsert);
			return true;
		} else if (element != null) {
			appendText(element, toInsert);
		}
		return false;
	}
	
	/**
	 * Appends the given text to the trailing partition of the given element (after its brackets
	 * or filter, if present).
	 * 
	 * @param element the element to append to
	 * @param text the text to append
	 */
	protected void appendText(RuleElement element, String text) {
		RulePartition p = element.partition;
		
		// Filter is checked after brackets, so with both present the text goes after the filter.
		if (element.inBrackets != null) {
			p = element.inBrackets.trailingPartition;
		}
		
		if (element.inFilter != null) {
			p = element.inFilter.trailingPartition;
		}
		
		// With no trailing partition, a new empty partition is put on the element itself and
		// receives the text.
		if (p == null) {
			// no trailing element, create new partition and append text
			element.partition = p = NavRuleManager.createRulePartition(Tokens.EMPTY);
		}
		
		String oldText = p.text;
		
		p.text = new StringBuilder(String.valueOf(oldText)).append(text).toString();
	}
	
	/**
	 * Sets the given text on the given element.
	 * 
	 * @param element the element to appoint the text to
	 * @param text the text to set
	 */
	public static void setText(RuleElement element, String text) {
		// A function is swapped for a new text element at the same index. Its operator, filter and
		// next segment carry over, and its brackets do not. The passed element is no longer in the
		// container afterwards.
		if (element.getType() == Tokens.FUNCTION) {
			List<IRuleElement> entries = element.getContainer().entries;
			int pos = entries.indexOf(element);
			RulePartition p = NavRuleManager.createRulePartition(Tokens.TEXT);
			p.text = text;
			RuleElement newElement = new RuleElement(p, text, element.operator);
			newElement.inFilter = element.inFilter;
			newElement.nextSegment = element.nextSegment;
			entries.set(pos, newElement);
		} else {
			RulePartition p = element.partition;
			if (p == null) {
				// no partition at all (even no empty partition) - create empty partition and append text
				element.partition = p = NavRuleManager.createRulePartition(Tokens.EMPTY);
			}
			p.text = text;
		}
	}
	
	/**
	 * Replace the current text completely with the given.
	 * 
	 * @param rule the text to use
	 */
	protected void setInitialText(String rule) {
		board.unselect();	
		controller.setInitialText(rule);
	}
	
	@Override
	public II18nMsg getMsg() {
		return I18NKeys.undoText;
	}
	
	@Override
	public void undo() {
		String old = controller.getRuleText();
		setInitialText(text);
		text = old;
	}
	
	@Override
	public void redo() {
		undo();
	}
}
