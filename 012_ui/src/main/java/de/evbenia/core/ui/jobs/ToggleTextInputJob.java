package de.evbenia.core.ui.jobs;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.Job;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.logging.Logger;
import de.evbenia.core.ui.menu.control.MenuEntry;
import de.evbenia.core.ui.presentation.AbstractPresenter;
import de.evbenia.core.utils.PropertyUtil;

import javafx.beans.InvalidationListener;
import javafx.scene.Node;
import javafx.scene.control.Control;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.StackPane;

/**
 * This job fulfills a very simple task: it has as parameter a StackPane and toggles between the
 * textfield (small version) and textarea (definitely larger version). The textarea must be
 * named like it. It can have an toolbar menu representation, then its data will be written to 
 * the menu entry data ({@link MenuEntry}). 
 */
public class ToggleTextInputJob extends Job {
	
	public static final CommandType COMMAND = new CommandType(ToggleTextInputJob.class);
	
	@Override
	public synchronized void execute(JobContext ctx) {
		
		Node found = PropertyUtil.getNode(ctx.params, ctx.anchor);
		if (!(found instanceof StackPane)) {
			Logger.logInternalError(this, "Need a StackPane to be specified in the parameter.", null);
			return;
		}
		StackPane pane = (StackPane) found;
		// Lookup uses the type selectors and returns the first match in the pane's subtree.
		TextField singleText = (TextField) pane.lookup("TextField");
		TextArea multiText = (TextArea) pane.lookup("TextArea");
		
		if (singleText == null || multiText == null) {
			Logger.logInternalError(this, "No suitable node structure found. "
							+ "It must be StackPane with a TextField and TextArea as children", null);
			return;
		}
		
		// The toggle flips first. A toggled state means the text area is shown.
		ctx.switchToggled();
		
		boolean multiline = ctx.isToggled();
		// Managed and visible change together, so the hidden control takes no layout space.
		singleText.setManaged(!multiline);
		singleText.setVisible(!multiline);
		
		multiText.setManaged(multiline);
		multiText.setVisible(multiline);
		if (multiline) {
			// A listener stored under "optimal-width" on the text area is invoked directly to
			// recompute its width.
			InvalidationListener listener = (InvalidationListener) multiText.getProperties().get("optimal-width");
			if (listener != null) listener.invalidated(null);
		} else {
			// The single-line field is refit with scene sizing enabled.
			AbstractPresenter.fitToPreferredSize(singleText, true);
		}
		// If the anchor control's tooltip carries a MenuEntry, its toggled flag mirrors the new
		// state for the toolbar.
		if (ctx.anchor instanceof Control) {
			Tooltip tt = ((Control) ctx.anchor).getTooltip();
			MenuEntry entry = (tt != null) ? (MenuEntry) tt.getProperties().get(MenuEntry.class) : null;
			if (entry != null) {
				entry.toggled.set(ctx.isToggled());
			}
		}
	}
}
