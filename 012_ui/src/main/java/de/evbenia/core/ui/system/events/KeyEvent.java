package de.evbenia.core.ui.system.events;

/**
 * Key event delivered to the focused figure.
 */
public class KeyEvent {

	/** Key code, e.g. 10 enter, 37 to 40 the arrow keys, 127 delete, 113 F2 */
	public final int code;
	/** Character typed, 0 for keys without one */
	public final char character;
	public final boolean ctrl;
	public final boolean shift;

	public KeyEvent(int code, char character, boolean ctrl, boolean shift) {
		this.code = code;
		this.character = character;
		this.ctrl = ctrl;
		this.shift = shift;
	}
}
