/*
 * An empty class with no members.
 */
package de.evbenia.forms.ui.view.control;

public class FormRefreshHandler {
}
