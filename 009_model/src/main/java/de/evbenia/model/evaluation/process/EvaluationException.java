package de.evbenia.model.evaluation.process;

import de.evbenia.core.logging.CompositeProblemException;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.logging.Message;

/**
 * Exception to mark that a rule could not be evaluated or an evaluated element could not be
 * changed. The problems are collected in a {@link Message}.
 */
public class EvaluationException extends CompositeProblemException {

	/**
	 * A new EvaluationException for the given key, without thrower or cause.
	 * @param key for i18n message
	 */
	public EvaluationException(II18nMsg key) {
		super(null, key);
	}

	/**
	 * A new EvaluationException for the given key, thrown by the given object because of e.
	 * @param thrower object that detected the problem
	 * @param key for i18n message
	 * @param e the cause
	 */
	public EvaluationException(Object thrower, II18nMsg key, Throwable e) {
		super(thrower, key, e);
	}

	/**
	 * A new EvaluationException for already collected problems.
	 * @param problems the problems
	 */
	public EvaluationException(Message problems) {
		super(problems);
	}
}
