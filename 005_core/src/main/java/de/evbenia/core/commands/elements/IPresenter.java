package de.evbenia.core.commands.elements;

/**
 * Marker interface to be implemented by Controllers (Presenters).
 *
 */
public interface IPresenter {

}
