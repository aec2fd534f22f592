package de.evbenia.core.ui.jobs;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.Job;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.logging.Logger;
import de.evbenia.core.ui.menu.control.MenuEntry;
import de.evbenia.core.utils.PropertyUtil;

import javafx.scene.Node;
import javafx.scene.control.Control;
import javafx.scene.control.ListView;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeView;
import javafx.scene.layout.StackPane;

/**
 * This job fulfills a very simple task: it has as parameter a StackPane. In this several items can 
 * be hold and toggled. There is one list and one tree based: named "ListView" and "TreeView". 
 * It can have an toolbar menu representation, then its data will be written to 
 * the menu entry data ({@link MenuEntry}). 
 */
public class ToggleTreeListJob extends Job {
	
	public static final CommandType COMMAND = new CommandType(ToggleTreeListJob.class);
	
	@Override
	public synchronized void execute(JobContext ctx) {
		
		Node found = PropertyUtil.getNode(ctx.params, ctx.anchor);
		if (!(found instanceof StackPane)) {
			Logger.logInternalError(this, "Need a StackPane to be specified in the parameter.", null);
			return;
		}
		StackPane pane = (StackPane) found;
		// Lookup uses the type selectors and returns the first match in the pane's subtree.
		ListView<?> listView = (ListView<?>) pane.lookup("ListView");
		TreeView<?> treeView = (TreeView<?>) pane.lookup("TreeView");
		
		if (listView == null || treeView == null) {
			Logger.logInternalError(this, "No suitable node structure found. "
							+ "It must be StackPane with a ListView and TreeView as children", null);
			return;
		}
		
		// The toggle flips first. A toggled state shows the tree, an untoggled state shows the
		// list.
		ctx.switchToggled();
		
		boolean tree = ctx.isToggled();
		// Managed and visible change together, so the hidden view takes no layout space.
		listView.setManaged(!tree);
		listView.setVisible(!tree);
		
		treeView.setManaged(tree);
		treeView.setVisible(tree);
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
