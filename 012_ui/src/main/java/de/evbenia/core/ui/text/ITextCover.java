package de.evbenia.core.ui.text;

/**
 * Marks figures that lie over an editable text, such as selection frames, and hand the editing on
 * to the figure they cover.
 */
public interface ITextCover {
}
