package de.evbenia.model.evaluation.entities;

import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.logging.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * Result of an editing action: the elements to select afterwards and the problems that occurred.
 */
public class ExecutionResult {

	/**
	 * The resulting elements, e.g. to be selected; may be null.
	 */
	public List<EvaluationResultSegment> toSelect;

	/**
	 * The problems, null if there are none.
	 */
	public Message problems;

	/**
	 * Key of the cover message that collects added problems; may be null.
	 */
	private final II18nMsg coverKey;

	public ExecutionResult() {
		this.coverKey = null;
	}

	/**
	 * @param coverKey key of the message that collects the problems added later
	 */
	public ExecutionResult(II18nMsg coverKey) {
		this.coverKey = coverKey;
	}

	public ExecutionResult(List<EvaluationResultSegment> toSelect, Message problems) {
		this.coverKey = null;
		this.toSelect = toSelect;
		this.problems = problems;
	}

	public ExecutionResult(List<EvaluationResultSegment> toSelect, II18nMsg problem) {
		this(toSelect, problem != null ? Message.createInfoMessage(problem) : null);
	}

	/**
	 * @return true if problems are set
	 */
	public boolean hasProblems() {
		return problems != null;
	}

	/**
	 * Adds problems; with a cover key they are collected below one cover message.
	 * @param msg the problems, ignored if null
	 */
	public void addProblems(Message msg) {
		if (msg == null) return;
		if (problems == null) {
			if (coverKey == null) {
				problems = msg;
				return;
			}
			problems = Message.createCoverMessage(this, coverKey);
		} else if (problems == msg) return;
		problems.add(msg);
	}

	/**
	 * Adds a resulting element.
	 * @param element the element, ignored if null
	 */
	public void addResult(EvaluationResultSegment element) {
		if (element == null) return;
		if (toSelect == null) toSelect = new ArrayList<>();
		toSelect.add(element);
	}

	/**
	 * @param onlyWithoutProblems if set, null is returned when problems occurred
	 * @return the first resulting element or null
	 */
	public EvaluationResultSegment getFirstResult(boolean onlyWithoutProblems) {
		if (onlyWithoutProblems && hasProblems()) return null;
		return (toSelect != null && !toSelect.isEmpty()) ? toSelect.get(0) : null;
	}
}
