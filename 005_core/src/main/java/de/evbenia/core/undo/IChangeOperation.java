/*
 * A reversible change with undo, redo and an II18nMsg accessor.
 */
package de.evbenia.core.undo;

import de.evbenia.core.logging.II18nMsg;

public interface IChangeOperation {

	II18nMsg getMsg();

	void undo();

	void redo();
}
