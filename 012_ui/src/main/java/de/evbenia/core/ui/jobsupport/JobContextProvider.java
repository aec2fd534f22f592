/*
 * Finds or builds the job context for a node or a menu entry. getContext prefers a context stored
 * in the node's properties under JobContext.class and otherwise creates one that matches the
 * control type. createContext falls back on the entry's own context and on the nodes that its id
 * and element provider name.
 */
package de.evbenia.core.ui.jobsupport;

import de.evbenia.core.commands.JobContext;
import de.evbenia.core.ui.controls.table.ListViewJobContext;
import de.evbenia.core.ui.controls.table.TableJobContext;
import de.evbenia.core.ui.controls.table.TreeTableJobContext;
import de.evbenia.core.ui.controls.table.TreeViewJobContext;
import de.evbenia.core.ui.menu.control.MenuEntry;
import de.evbenia.core.utils.PropertyUtil;

import javafx.scene.Node;
import javafx.scene.control.ListView;
import javafx.scene.control.TableView;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.TreeTableView;
import javafx.scene.control.TreeView;
import javafx.scene.control.skin.TableColumnHeader;

public class JobContextProvider {

	public static JobContext createContext(MenuEntry entry, Node node) {
		JobContext ctx = node != null
				? (JobContext)node.getProperties().get(JobContext.class)
				: null;
		// Lookup order: the node's stored context, the entry's context, the context of the element
		// provider's node anchored at the id's node, then that id node's context or a blank
		// JobContext anchored at the given node.
		if (ctx == null) {
			ctx = entry.getContext();
			// An existing entry context keeps its anchor; only a missing one is set to the node.
			if (ctx != null && ctx.anchor == null)
				ctx.anchor = node;
			if (ctx == null) {
				Node n = PropertyUtil.getNode(entry.id, node);
				if (entry.elementProvider != null) {
					Node e = PropertyUtil.getNode(entry.elementProvider, node);
					ctx = getContext(e);
					if (ctx != null)
						ctx.anchor = n;
				}
				if (ctx == null) {
					ctx = getContext(n);
					if (ctx == null)
						ctx = new JobContext(null);
					// No command enables the context of an entry without one, e.g. a choice of a
					// dynamic entry, which is shared with the context menus.
					if (!entry.hasCommand())
						ctx.setEnabled(true);
					ctx.anchor = node;
				}
			}
		}
		return ctx;
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static JobContext getContext(Node node) {
		if (node == null)
			return null;
		JobContext ctx = (JobContext)node.getProperties().get(JobContext.class);
		if (ctx != null)
			return ctx;
		// Checked in this order. A created context is not stored in the node's properties, so each
		// call for such a node builds a new one, and only the last two branches set the anchor
		// here.
		if (node instanceof TableView)
			return new TableJobContext((TableView)node);
		if (node instanceof TreeTableView)
			return new TreeTableJobContext((TreeTableView)node);
		if (node instanceof TreeView) 
			return new TreeViewJobContext((TreeView)node);
		if (node instanceof ListView) 
			return new ListViewJobContext((ListView)node);
		if (node instanceof TextInputControl) 
			return new TextFieldJobContext((TextInputControl)node);
		if (node instanceof TableColumnHeader)
			ctx = new JobContext(((TableColumnHeader) node).getTableColumn().getUserData());
		else
			ctx = new DynamicJobContext(node);
		ctx.anchor = node;
		return ctx;
	}
	
}
