package de.evbenia.core.activities;

import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.utils.ChangeTrigger;

/**
 * An action offered in a menu or as an icon. Subclasses put the behaviour in {@link #run()}.
 */
public abstract class Activity extends MenuElement implements Runnable {

	/** Text key of the activity. */
	private II18nMsg msg;
	/** Name of the image shown for the activity. */
	public String image;
	/** Name of the image shown while disabled (or not selected, for toggles); null uses image. */
	public String disabledImage;
	/** A toggle flips {@link #selected} on each execution. */
	public boolean toggle;
	public boolean selected;
	public boolean enabled = true;
	/** Context of the current execution. */
	public ActivityContext context;
	/** Fired when text, enabled or selection state change, so the displaying icon can refresh. */
	public final ChangeTrigger<Activity> changed = new ChangeTrigger<Activity>();

	public Activity(II18nMsg msg) {
		this.msg = msg;
	}

	public II18nMsg getMsg() {
		return msg;
	}

	public void setMsg(II18nMsg msg) {
		this.msg = msg;
		changed.changed(this);
	}

	public void setEnableState(boolean enabled) {
		this.enabled = enabled;
		changed.changed(this);
	}

	public void setSelectionState(boolean selected) {
		this.selected = selected;
		changed.changed(this);
	}

	/**
	 * Runs the activity with the given context; a toggle flips its selection first, so
	 * {@link #run()} sees the new state. A disabled activity does nothing.
	 */
	public void execute(ActivityContext ctx) {
		if (!enabled)
			return;
		context = ctx;
		if (toggle)
			setSelectionState(!selected);
		run();
	}
}
