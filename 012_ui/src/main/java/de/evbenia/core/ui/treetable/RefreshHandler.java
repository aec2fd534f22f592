/*
 * Declares an empty generic class over type parameters L and C, with no fields or methods.
 */
package de.evbenia.core.ui.treetable;

public class RefreshHandler<L,C> {
}
