package de.evbenia.core.ui.tabbedviews.view;

/**
 * Marks a window instance as a root for view windows.
 *
 * <br>
 */
public interface IRootWindow {
}
