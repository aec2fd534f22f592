package de.evbenia.core.activities;

/**
 * Separating line between groups of activities in a menu.
 */
public class Separator extends MenuElement {
}
