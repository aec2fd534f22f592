package de.evbenia.core.bindings.fxfix;

/**
 * Base of the project's modifiable observable lists: JavaFX's
 * {@link javafx.collections.ModifiableObservableListBase}, whose change building
 * ({@code beginChange}/{@code endChange}) may be nested, so the changes made between the outermost
 * pair are reported as one change.
 *
 * @param <E> the element type of the list
 */
public abstract class ModifiableObservableListBase<E> extends javafx.collections.ModifiableObservableListBase<E> {
}
