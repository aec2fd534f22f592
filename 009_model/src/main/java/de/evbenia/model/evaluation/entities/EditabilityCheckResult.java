package de.evbenia.model.evaluation.entities;

import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.logging.Message;
import de.evbenia.model.evaluation.entities.operands.IOperand;

/**
 * Result of an editability test of a path (see EditabilityTester). Either an error with its
 * parameters is set, or the type tells how the target of the path is edited.
 */
public class EditabilityCheckResult {

	/**
	 * How the target is edited: 0 not determined, 1 relation by an if() condition, 2 relation,
	 * 3 choice (boolean or listed values), 4 date, 5 other base type, 6 line rule.
	 */
	public int type;

	/**
	 * The tested path, moved to the segment that is edited.
	 */
	public IOperand path;

	/**
	 * The reason why the path is not editable, null if it is.
	 */
	public EvaluationMessage error;

	/**
	 * Parameters of the error message.
	 */
	public II18nMsg param, param1;

	/**
	 * @return true if no error was found
	 */
	public boolean isEditable() {
		return error == null;
	}

	/**
	 * @return the error as message with its parameters, null if there is no error
	 */
	public Message getErrorMessage() {
		if (error == null) return null;
		return Message.createInfoMessage(new I18NMessage(error, param, param1));
	}
}
