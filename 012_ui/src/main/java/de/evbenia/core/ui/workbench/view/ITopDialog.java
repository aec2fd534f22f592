package de.evbenia.core.ui.workbench.view;

/**
 * Marker interface for top-level modal dialogs.
 * 
 */
public interface ITopDialog {
}
