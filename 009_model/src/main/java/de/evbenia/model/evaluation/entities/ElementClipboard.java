package de.evbenia.model.evaluation.entities;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the elements that were copied or cut last.
 */
public class ElementClipboard {

	private final List<EvaluationResultSegment> elements = new ArrayList<>();

	public synchronized void clear() {
		elements.clear();
	}

	public synchronized void add(EvaluationResultSegment element) {
		elements.add(element);
	}

	/**
	 * @return a copy of the registered elements
	 */
	public synchronized List<EvaluationResultSegment> getElements() {
		return new ArrayList<>(elements);
	}
}
