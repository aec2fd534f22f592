package de.evbenia.core.ui.jobsupport;

import de.evbenia.core.bindings.BindUtils;
import de.evbenia.core.bindings.ListBinding;
import de.evbenia.core.bindings.MappingBooleanBinding;
import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.ui.controls.IconPresenter;
import de.evbenia.core.ui.controls.IconSection;
import de.evbenia.core.ui.menu.control.MenuEntry;
import de.evbenia.core.utils.TwoParamFunction;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.layout.Pane;

/** Connects instances of <code>javafx.scene.control.MenuBar</code> with models of 
 * <code>ObservableList<MenuEntry></code> and maps the latter to the view.
 * Class methods allow for the configuration of further bindings such as updating
 * icon bars. */
public class MenuEntryBarSupport {

	private ListBinding<MenuEntry,Menu> mBinding;

	private MenuBar menubar;

	public Pane pane;
	
	/** Copies of the sub entries of each icon bar bound via {@code bindIconBars}. */
	private Map<MenuEntry, List<MenuEntry>> bars = new HashMap<MenuEntry, List<MenuEntry>>();
	
	/**
	 * Passed to the menu bar and icon section bindings so that entries without sub entries get no
	 * menu and no section.
	 */
	private final Predicate<MenuEntry> noEmptyMenuFilter = e -> (e.hasSubEntries());
	
	/**
	 * Matches an entry to a view item by identity with the MenuEntry stored under the
	 * MenuEntry.class key in the item's properties. Every factory here stores that key, so any
	 * item put in its place must carry it too.
	 */
	private static BiFunction<MenuEntry,MenuItem,Boolean> menuItemMapper 
	    = (e,i) -> e == i.getProperties().get(MenuEntry.class);
	
	@SuppressWarnings("unchecked")
	private TwoParamFunction<MenuEntry,List<MenuItem>,MenuItem> menuItemFactory = (MenuEntry entry, List<MenuItem> parentList) -> {
		if(entry.separator) {
			SeparatorMenuItem separator = new SeparatorMenuItem();
			separator.getProperties().put(MenuEntry.class, entry);
			return separator;
		}
		
		if(entry.isDynamicSubEntryProvider()) {
			// For dynamic providers, this listener replaces the entry's item in parentList
			// whenever hasSubEntries changes, so it can switch between a plain item and a submenu.
			entry.hasSubEntries.addListener(new HasSubListener(parentList));
		}
		
		return createMenuItem(entry);
	};
	
	private Function<MenuEntry, Menu> menuFactory = entry -> {
		Menu menu = new Menu();
		menu.getProperties().put(MenuEntry.class, entry);
		menu.textProperty().bind(entry.label());
		ListBinding.bindFx(entry.getSubEntries(), menu.getItems(), menuItemFactory, MenuEntryBarSupport.menuItemMapper);		
		// Before the menu opens, each dynamic child refreshes its sub entries on the FX thread, as
		// an icon does when its arrow opens and the jobs that run the entries (e.g. Ctrl+Z) do: off
		// it, the undo list was walked while a job added to it. The results reach the view through
		// its hasSubEntries listener.
		menu.setOnShowing(e -> {
			for(MenuEntry entry2 : entry.getSubEntries()) {
				if(entry2.isDynamicSubEntryProvider()) {
					entry2.updateSubEntries();
				}
			}
		});
		return menu;
	};
	
	private static Function<MenuEntry, Node> iconFactory 
	    = entry -> { return new IconPresenter(entry).getNode();	};
	
	private static BiFunction<MenuEntry,Node,Boolean> iconMapper 
	    = (e,i) -> e == i.getProperties().get(MenuEntry.class);

	private Function<MenuEntry, Node> iconSectionFactory = entry -> {
		Pane iconBar = new IconSection().getPane();
		bindSingleIconBar(iconBar, entry);
		return iconBar;
	};	
	
	/** Binds the menu bar to a model.
	 * 
	 * @param menubar view element to bind to
	 * @param menus observable list of menu entries that are the model for the menu bar
	 */
	public void bindMenuBar(final MenuBar menubar, final ObservableList<MenuEntry> menus) {
		this.menubar = menubar;
		mBinding = ListBinding.bindFx(menus, menubar.getMenus(), menuFactory, MenuEntryBarSupport.menuItemMapper, noEmptyMenuFilter);

		// Listeners go only on the entries present in the list now. Resynchronizing re-applies
		// noEmptyMenuFilter when a dynamic entry gains or loses sub entries.
		for(final MenuEntry entry : menus) {
			if(entry.isDynamicSubEntryProvider()) {
				entry.hasSubEntries.
				    addListener( (o, was, is) -> {
				    	// Posted to the FX thread because the change may come from a worker
				    	// thread.
				    	FXRunner.runLater( () -> mBinding.synchronize() );
				    } );
			}
		}
	}
	
	/** Creates a list of bars that are connected to the model using
	 * <code>Pane.getChildren</code> operations each of which represents a section of 
	 * buttons.
	 * 
	 * @param pane parent element of the sections, used as view
	 * @param bars model for several sections
	 */
	public void bindIconBars(Pane pane, ObservableList<MenuEntry> bars) {
		this.pane = pane;

		for( MenuEntry bar : bars) {
			// Snapshot of each bar's sub entries taken at bind time.
			this.bars.put(bar, new LinkedList<MenuEntry>(bar.getSubEntries()));
		}

		// A single bar fills the pane directly, with no IconSection around it. With several bars,
		// each one that has sub entries becomes its own section.
		if(bars.size() == 1) {
			final MenuEntry bar = bars.get(0);
			bindSingleIconBar(pane, bar);
		} else {
			ListBinding.bindFx(bars, pane.getChildren(), iconSectionFactory, MenuEntryBarSupport.iconMapper, noEmptyMenuFilter);
		}
	}

	/* Create a menu item from a menuEntry (sub menu or menu item) */
	private MenuItem createMenuItem(MenuEntry entry) {
		// create a sub menu (there exist sub entries)
		if(entry.hasSubEntries()) {
			final Menu subMenu = new Menu();
			subMenu.getProperties().put(MenuEntry.class, entry);
			subMenu.textProperty().bind(entry.label());
			subMenu.setId(entry.id);
			subMenu.disableProperty().bind(entry.enabled.not());
			// Uses the menubar field, which bindMenuBar sets.
			entry.setContext(JobContextProvider.createContext(entry, menubar));
			mapContent(subMenu, entry);

			return subMenu;
		}
		
		// create a menu item
		MenuItem item;
		if(entry.isToggleable()) {
			item = new CheckMenuItem();			
			BindUtils.addAndRunListener(entry.selected, (ChangeListener<Boolean>) (o, was, is) -> 
			    ((CheckMenuItem)item).setSelected(is));	   
		}
		else item = new MenuItem();
		
		// With mnemonic parsing off, underscores in labels show as written.
		item.setMnemonicParsing(false);
		item.setId(entry.id);
		item.getProperties().put(MenuEntry.class, entry);
		item.textProperty().bind(entry.label());
		entry.setContext(JobContextProvider.createContext(entry, menubar));
		item.disableProperty().bind(entry.enabled.not());
		item.setOnAction( event -> {
			entry.run();
		});
		
		return item;
	}


	/* Maps content of <code>menuEntry</code> to the <code>subMenu</code> and updates
	 * the related structure including the node properties. */
	private void mapContent(final Menu subMenu, MenuEntry entry) {
		ListBinding.bindFx(entry.getSubEntries(), subMenu.getItems(), menuItemFactory, MenuEntryBarSupport.menuItemMapper);
	}
	
	private void bindSingleIconBar(Pane iconBar, MenuEntry entry) {
		iconBar.getProperties().put(MenuEntry.class, entry);
		ListBinding.bindFx(entry.getSubEntries(), iconBar.getChildren(), MenuEntryBarSupport.iconFactory, MenuEntryBarSupport.iconMapper);
	}
	
	@SuppressWarnings("rawtypes")
	private class HasSubListener implements ChangeListener<Boolean> {

		private List<MenuItem> parent;
		
		public HasSubListener(List<MenuItem> parent) {
			this.parent = parent;
		}
		
		@Override
		public void changed(ObservableValue<? extends Boolean> o, Boolean was, Boolean is) {
			// Relies on the observable being a MappingBooleanBinding whose bean is the entry. Any
			// other type throws ClassCastException.
			final MenuEntry entry = (MenuEntry)((MappingBooleanBinding)o).bean;			
			// Stays -1 if the entry is no longer in the parent list; in that case nothing is
			// replaced.
			int pos = -1;
			for(int i=0;i<parent.size();i++) {
				MenuItem item2 = parent.get(i);
				if(item2.getProperties().get(MenuEntry.class) == entry) {
					pos = i;
					break;
				}
			}
			final int pos1 = pos;
			// we did find the corresponding item in the parents list of children
			if(pos1 >= 0) {
				FXRunner.runLater( () -> {
					// Made here, after the provider's transaction has ended: a sub menu bound
					// inside it would miss the entries.
					final MenuItem item = createMenuItem(entry);
					parent.set(pos1, item);
					
					try {
						// Resizes the window so it fits the replacement item. The
						// NullPointerException covers an item that has no node, scene or window
						// yet.
						item.getStyleableNode().getScene().getWindow().sizeToScene();
        			} catch(NullPointerException e) {
        				// item is not shown in a window
        			}										
				});
			}
		}
	}	
	
}
