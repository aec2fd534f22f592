package de.evbenia.core.ui.workbench.control;

/**
 * A key that references {@link WorkbenchWindow}s.
 * The text of this key is the 'real' key and used for {@link #equals(Object)} and {@link #hashCode()}.
 * A {@link WindowKey} can have a parent {@link WindowKey}.
 */
public class WindowKey {

	/**
	 * Text must not be null, because equals and hashCode dereference it.
	 */
	public String text = "";
	public WindowKey parent;

	public WindowKey(String text, WindowKey parent) {
		this.text = text;
		this.parent = parent;
	}

	public WindowKey(String text) {
		this.text = text;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (parent != null) sb.append(parent.toString()).append(" -> ");
		sb.append(text);
		return sb.toString();
	}

	@Override
	public boolean equals(Object obj) {
		// The parent is ignored, so keys "A -> B" and "B" are equal even though their toString
		// differs.
		if (obj instanceof WindowKey) return text.equals(((WindowKey) obj).text);
		return false;
	}

	@Override
	public int hashCode() {
		return text.hashCode();
	}
}
