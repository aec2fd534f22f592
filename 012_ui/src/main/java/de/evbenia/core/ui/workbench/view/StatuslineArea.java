package de.evbenia.core.ui.workbench.view;

import de.evbenia.core.ui.figures.Figure;
import de.evbenia.core.ui.figures.FigureBar;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Status line of a window showing the figures the active view puts there, side by side.
 */
public class StatuslineArea extends RootPane {

	private static final Map<Object, StatuslineArea> areas = new WeakHashMap<>();

	private final FigureBar entries = new FigureBar(2, 10, true);

	/**
	 * @param window the window the status line belongs to
	 * @return the status line of the window, created on the first call
	 */
	public static synchronized StatuslineArea getDefault(Object window) {
		return areas.computeIfAbsent(window, w -> new StatuslineArea());
	}

	public StatuslineArea() {
		add(entries);
		setPrefHeight(24);
	}

	/**
	 * Shows the figure, if it is not shown yet.
	 */
	public void setEntry(Figure entry) {
		if (!entries.children.contains(entry))
			entries.add(entry);
	}

	/**
	 * Removes the figure.
	 */
	public void closeEntry(Figure entry) {
		entries.remove(entry);
	}
}
