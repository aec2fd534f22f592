package de.evbenia.core.contributions;

/**
 * Kept in ContributionManager.windows only when the id is non-blank. The id is also the fxml file
 * name that getURI looks up.
 */
public class WindowContribution {

	// requires an id
	public String id = "";

	/** the i18n key of the title. */
	public String titleKey;

	public String type = "";

	public String mover;
	/** the id of the presenter that controls the window */
	public String presenter;
	/** nullable id this window depends on */
	public String dependsOn;
	public String position;

	// --- windows abilities ---

	public boolean resize;
	public boolean modal;
	public boolean animate;
	public boolean expandable;

}
