package de.evbenia.model.evaluation.entities.operands;

/**
 * The category of an input() parameter, named by its label.
 * Equality and hash use only the name, so a revalidated input keeps its selected value.
 */
public class InputCategory implements IParameterCategory {

	public String name = "";
	public boolean hasParameterValues;

	public InputCategory(String name) {
		this.name = name != null ? name : "";
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public boolean hasParameterValues() {
		return hasParameterValues;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof InputCategory))
			return false;
		return name.equals(((InputCategory) o).name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public String toString() {
		return name;
	}
}
