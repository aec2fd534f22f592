package de.evbenia.core.activities;

/**
 * Common type of the elements held by a {@link MenuElementContainer}: an {@link Activity} or a
 * {@link Separator}.
 */
public abstract class MenuElement {
}
