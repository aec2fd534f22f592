package de.evbenia.core.ui.system.events;

/**
 * Receives the key events of a focused figure.
 */
public interface KeyListener {

	void keyPressed(KeyEvent ke);
}
