package de.evbenia.core.ui.presentation;

import de.evbenia.core.commands.JobContext;
import de.evbenia.core.utils.ChangeTrigger;

import javafx.scene.Node;

/**
 * Supertype for all {@link IPresenter}s which can be re-used without it being open for an undefined time, for example
 * a {@link Process} in a tab. This usually means, that the content shall be distributed at different points of time and places
 * or that shared information must be updated from outside for a certain time period.
 *
 */
public interface IActivatable {
	
	/**
	 * Get the command which "produced" this {@link IActivatable}. All contributed contexts are considered. If there is no such context, then the parent context
	 * is considered until the root {@link JobContext} is reached.
	 * @see #getContext()
	 * @return The corresponding {@link JobContext} or <code>null</code> if there is no relation.
	 */
	JobContext getContext();

	/**
	 * The {@link javafx.scene.Node}-reference of the {@link IActivatable}.
	 * @return The corresponding node.
	 */
	Node getNode();
	
	/**
	 * Get a trigger that is notified when this {@link IActivatable} should be closed.
	 * @param eventChange Initiated by an event which is consumed by this element. If <code>false</code> the workbench is issuing
	 * the close attempt. This can only be done when the workbench's focus is on this element.
	 * @return A trigger that should fail if the element should not be removed (for example when an open process tab still has live processes connected).
	 */
	ChangeTrigger<Void> getCloseTrigger(boolean eventChange);

}
