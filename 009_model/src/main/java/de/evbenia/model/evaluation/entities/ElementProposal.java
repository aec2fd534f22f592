package de.evbenia.model.evaluation.entities;

import de.evbenia.model.elements.entities.TypedElement;

/**
 * This class wraps a typed element with a string label. It is used to provide choices of elements or element combinations to select from.
 */
public class ElementProposal implements Comparable<ElementProposal> {

	public TypedElement element;
	private String label;

	public ElementProposal(TypedElement element, String label) {
		this.element = element;
		this.label = label;
	}

	/**
	 * Falls back to the element's text, then to an empty string, so the returned label is never
	 * null.
	 */
	public String getLabel() {
		return label != null ? label : element != null ? element.toString() : "";
	}

	@Override
	public boolean equals(Object obj) {
		// Two proposals are equal only when they wrap the very same element instance. Labels play
		// no part in equality.
		if (obj instanceof ElementProposal) {
			if (((ElementProposal) obj).element == element)
				return true;
			else
				return false;
		} else
			return false;
	}

	@Override
	public int hashCode() {
		return element != null ? element.hashCode() : 0;
	}

	@Override
	public int compareTo(ElementProposal o) {
		// Ordering uses the labels when both proposals have one, the element ordering when neither
		// has one, and places labelled proposals before unlabelled ones otherwise.
		if (label == null && o.label == null)
			return element.compareTo(o.element);
		else if (label == null || o.label == null)
			return label == null ? 1 : -1;
		else
			return label.compareTo(o.label);
	}

}
