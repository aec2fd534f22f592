package de.evbenia.core.ui.animation;

/**
 * One animation, run in steps by an {@link Animation}.
 */
public abstract class Action {

	/** Time in milliseconds before the first step */
	public long delay;
	/** Time in milliseconds the action runs at most */
	public long duration = 500;

	/**
	 * Performs a step.
	 * 
	 * @param velocity 1000 at the start, falling linearly to 0 at the end of the duration
	 * @param elapsed milliseconds since the first step
	 * @return false to end the action
	 */
	public abstract boolean step(long velocity, long elapsed);

	/**
	 * Called once after the last step.
	 */
	public void finished() {
	}
}
