package de.evbenia.core.ui.jobsupport;

import de.evbenia.core.commands.CommandManager;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.contributions.ContextContribution;
import de.evbenia.core.ui.controls.table.CellJobContext;
import de.evbenia.core.ui.menu.control.MenuEntry;
import de.evbenia.core.ui.menu.view.ContextIconMenu;
import de.evbenia.core.utils.PropertyUtil;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.input.ContextMenuEvent;

/**
 * Support for managing icon based context menus on components.
 */
public class ContextIconMenuSupport {

	private ContextIconMenuSupport() {} //Utility Class
	
	/**
	 * Add a context menu handler that matches the specified key to the <code>anchor</code>.
	 * 
	 * @param anchor anchor of the context menu
	 * @param key key of the context menu
	 */
	public static void addContextMenuHandler(Node anchor, String key) {
		// The cast picks the three-argument overload. A null predicate means the menu is always
		// allowed.
		addContextMenuHandler(anchor, key, (Predicate<?>) null);
	}

	/**
	 * Add a context menu handler.
	 *
	 * @param anchor anchor of the context menu
	 * @param key key of the context menu
	 * @param shallShow predicate determining whether the context menu shall show
	 */
	public static void addContextMenuHandler(Node anchor, String key, Predicate<?> shallShow) {
		// For an unknown key no handler is installed, and the anchor keeps its current one.
		ContextContribution contrib = CommandManager.getDefault().contexts.get(key);
		if(contrib != null) {
			ContextHandler handler = new ContextHandler(key, contrib, shallShow);
			anchor.setOnContextMenuRequested(handler);
		}
	}
	
	/**
	 * Add a context menu to the specified <code>TreeTableColumn</code> anchor.
	 * 
	 * @param column column where the context menu is anchored
	 * @param key key of the context menu
	 * @param shallShow predicate for determining whether the context menu shall show
	 * @return context menu
	 */
	public static ContextIconMenu addContextMenu(TreeTableColumn<?, ?> column, String key, Predicate<?> shallShow) {
		Map<String, ContextContribution> contexts = CommandManager.getDefault().contexts;
		
		ContextIconMenu menu = null;
		// Returns null when the key is unknown, leaving the column unchanged.
		if(contexts.containsKey(key)) {
			ContextHandler handler = new ContextHandler(key, contexts.get(key), shallShow);
			menu = handler.cm = new ContextIconMenu();
			menu.handler = handler;
			column.setId(key);
			column.setContextMenu(menu);
		}
			
		return menu;
	}
	
	/**
	 * Context menu event handler.
	 */
	public static class ContextHandler implements EventHandler<ContextMenuEvent> {
		
		private String key;
		/**
		 * {@link ContextContribution}.
		 */
		public ContextContribution contribution;
		private Predicate<?> shallShow;
	    /**
	     * The icon menu refers to the same context contribution.
	     */
	    public ContextIconMenu cm;

		
		private ContextHandler(String key, ContextContribution contribution, Predicate<?> shallShow) {
			this.key = key;
			this.contribution = contribution;
			this.shallShow = shallShow;
		}
		
		public void handle(ContextMenuEvent e) {
			Node anchor = (Node) e.getSource();
			
			// A menu that is already open is only moved to the new position, without rebuilding
			// its entries.
			if(cm != null && cm.isShowing()) {
				cm.show(anchor, e.getScreenX(), e.getScreenY());
				e.consume();
			} else {
				//Attention: reference in update! Lazy init!
				if(contribution.entries.size() > 0) {
					// Three cases follow. Entries build a menu. A bare command id runs that
					// command directly. With neither, the event is left unconsumed.
					if(cm == null) {
						cm = new ContextIconMenu();
					}
					if(update(anchor)) {
						for(MenuEntry entry : cm.entries) {
							JobContext ctx = entry.getContext();
							if(ctx != null) {
								ctx.event = e;
							}
						}
						
						// On hiding, contexts are released and cm is dropped, so the next request
						// builds the menu again.
						cm.setOnHidden(event -> closing());
						cm.show(anchor, e.getScreenX(), e.getScreenY());
						// The event is consumed only if the menu really appeared, so other
						// handlers can still react otherwise.
						if(cm.isShowing()) {
							e.consume();
						}
					} else {
						// Nothing to show: the event is consumed anyway, so no other context menu
						// appears for it.
						e.consume();
					}
				} else if(contribution.commandId != null) {
					MenuEntry menuEntry = ContributionAdapter.getMenuEntry(contribution);
					if(menuEntry != null) {
						menuEntry.setContext(JobContextProvider.createContext(menuEntry, anchor));
						JobContext ctx = menuEntry.getContext();
						if(ctx != null) {
							ctx.event = e;
						}
						menuEntry.run();
						e.consume();
					}
				}
			}
		}
		
		/**
		 * Update the context menu content using the context contribution.
		 * 
		 * @param anchor anchor for rendering the context menu
		 * @return true if the context menu should be shown
		 */
		public boolean update(Node anchor) {
			// The predicate is always tested with null and gets no element.
			if(shallShow != null && !shallShow.test(null)) {
				return false;
			}
			
			List<MenuEntry> entries = null;
			// Entries are built from the contribution only for an empty menu. A menu being
			// refreshed keeps its own entries.
			if(cm.entries.isEmpty()) {
				entries = ContributionAdapter.getMenuEntries(contribution.entries);
			} else {
				entries = cm.entries;
			}
			
			for(MenuEntry entry : entries) {
				entry.isShortTerm = true;
				
				if(contribution.elementProvider != null) {
					entry.elementProvider = contribution.elementProvider;
				}
			}
			
			Node node = PropertyUtil.getNode(key, anchor);
			entries = ContextIconMenuSupport.updateEntryEnablement(node, anchor, entries, contribution.hideIfDisabled);
			if(entries.isEmpty()) {
				cm.getItems().clear();
				return false;
			} else {
				// JavaFX does not display a context menu without items. This single placeholder
				// makes sure it can show, while the entries themselves live in cm.entries.
				if(cm.getItems().isEmpty()) {
					MenuItem item = new MenuItem();
					item.setMnemonicParsing(false);
					cm.getItems().add(item);
				}
				
				cm.entries.setAll(entries);
				return true;
			}
		}
		
		/**
		 * Called when the context menu closes... cleaning up.
		 */
		public void closing() {
			for(MenuEntry entry : cm.entries) {
				entry.setContext(null);
			}
			cm = null;
		}
		
	}

	/**
	 * Update enableness of menu entries using context.
	 * 
	 * @param node node to be used for obtaining a job context
	 * @param anchor anchor node for initialisation
	 * @param entries entries
	 * @param hideIfDisabled if true the entries will be hidden in case of access restrictions
	 * @return entries that are still available (possibly)
	 */
	public static List<MenuEntry> updateEntryEnablement(Node node, Node anchor, List<MenuEntry> entries, boolean hideIfDisabled) {
		List<MenuEntry> valids = new LinkedList<MenuEntry>();
		for(Iterator<MenuEntry> it = entries.iterator(); it.hasNext();) {
			MenuEntry entry = it.next();
			
			JobContext ctx;
			// With an element provider, the context comes from the node it selects, and the menu
			// node becomes the context's anchor.
			if(entry.elementProvider != null) { //Get the context from the provided node.
				Node eNode = PropertyUtil.getNode(entry.elementProvider, node);
				ctx = JobContextProvider.getContext(eNode);
				if(ctx != null) {
					ctx.anchor = node;
				}
			} else { //Get the context from the node.
				ctx = JobContextProvider.getContext(node);
			}
			
			if(ctx instanceof CellJobContext) {
				((CellJobContext) ctx).cell = anchor;
			}
			
			entry.setContext(ctx);
			
			boolean allowed = ctx != null && ctx.isEnabled();
			if(!allowed) {
				// When hideIfDisabled is false, entries that are not allowed stay in the list, so
				// they can be shown disabled.
				if(hideIfDisabled) {
					entry.setContext(null);
					continue;
				}
			}
			
			valids.add(entry);
		}
		
		// i counts the entries kept so far, so valids.get(i-1) is the previous kept entry.
		// Example: [sep, A, sep, sep, B, sep] becomes [A, sep, B].
		int i = 0;
		for(Iterator<MenuEntry> it = valids.iterator(); it.hasNext();) {
			MenuEntry entry = it.next();
			if(entry.separator) { //Remove separator as first element, as last element or two in a row.
				if(i == 0 || !it.hasNext() || valids.get(i-1).separator) {
					it.remove();
					continue;
				}
			}
			
			i++;
		}
		if(!valids.isEmpty() && valids.get(valids.size() - 1).separator) {
			valids.remove(valids.size() - 1);
		}
		
		for(MenuEntry entry : valids) {
			if(entry.isDynamicSubEntryProvider()) {
				// Dynamic sub entries are loaded on the FX thread, as the main menu and the icon
				// bar fill the same entries of the command's provider there.
				entry.updateSubEntries();
			}
		}
		
		return valids;
	}
	
}
