package de.evbenia.core.activities;

import java.util.ArrayList;
import java.util.List;

/**
 * The elements of a menu or icon section. Either holds its elements itself or takes them from an
 * {@link IActivityProvider} each time the menu opens.
 */
public class MenuElementContainer {

	private final List<MenuElement> elements = new ArrayList<MenuElement>();
	private final IActivityProvider provider;

	public MenuElementContainer() {
		this(null);
	}

	public MenuElementContainer(IActivityProvider provider) {
		this.provider = provider;
	}

	/**
	 * Returns the elements for the given context: the provider's, if there is one, else the own.
	 */
	public MenuElement[] getElements(ActivityContext context) {
		if (provider != null) {
			MenuElementContainer entries = provider.getEntries(context);
			return entries != null ? entries.getElements() : new MenuElement[0];
		}
		return getElements();
	}

	public synchronized MenuElement[] getElements() {
		return elements.toArray(new MenuElement[elements.size()]);
	}

	public synchronized void addElement(MenuElement element) {
		elements.add(element);
	}

	public synchronized void addElement(int index, MenuElement element) {
		// An index past the end appends.
		elements.add(Math.min(index, elements.size()), element);
	}

	public synchronized void replaceElement(int index, MenuElement element) {
		elements.set(index, element);
	}
}
