/*
 * Attaches a column of command buttons to table and tree table views, with one button per menu
 * entry derived from the given job command contributions and each row's item set as the job
 * context. A single shared instance keeps weakly keyed caches per view, so each view gets its
 * button column configured once; later calls for the same view do nothing while the cached column
 * is still reachable. For tree tables, cell templates handed back through the second callback of
 * the cell factory are pooled per view and reused before new ones are built. Each template loads
 * an FXML layout and fills it with icon buttons.
 */
package de.evbenia.core.ui.jobsupport;

import de.evbenia.core.commands.JobContext;
import de.evbenia.core.contributions.EntryContribution;
import de.evbenia.core.ui.controls.IconPresenter;
import de.evbenia.core.ui.controls.table.ICellTemplate;
import de.evbenia.core.ui.controls.table.TableViewSupport;
import de.evbenia.core.ui.controls.table.TreeTableViewSupport;
import de.evbenia.core.ui.menu.control.MenuEntry;
import de.evbenia.core.ui.presentation.AbstractPresenter;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TreeTableCell;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableRow;
import javafx.scene.control.TreeTableView;
import javafx.scene.layout.HBox;
import javafx.util.Callback;

/**
 * Support for managing the representation of JobCommands as buttons inside the content of table or tree view cells.
 */
public class ButtonSupport {
	
	/**
	 * Created lazily by the synchronized getDefault, so concurrent first calls still share one
	 * instance.
	 */
	private static ButtonSupport singleton;
	
	/**
	 * Maps each table to its configured button column; weak keys and weak values let both the
	 * table and the column be collected.
	 */
	private WeakHashMap<TableView<?>, WeakReference<TableColumn<?, ?>>> columnCache = new WeakHashMap<>();
	
	private WeakHashMap<TreeTableView<?>, WeakReference<TreeTableColumn<?, ?>>> treeColumnCache = new WeakHashMap<>();
	/**
	 * Per tree table pool of released cell templates; the set itself is held only weakly, so it is
	 * rebuilt when found collected.
	 */
	private WeakHashMap<TreeTableView<?>, WeakReference<Set<ICellTemplate<?>>>> treeTemplateCache = new WeakHashMap<>();
	

	/**
	 * Returns the singleton of <code>ButtonSupport</code>.
	 * @return singleton
	 */
	public static synchronized ButtonSupport getDefault() {
		if(singleton == null) {
			singleton = new ButtonSupport();
		}
		return singleton;
	}
	
	private ButtonSupport() {
		singleton = this;
	}
	
	/**
	 * Add a button cell column that matches the specified job command contributions.
	 * 
	 * @param table table view
	 * @param row table row
	 * @param contribs job command contributions
	 * @param <R> row type
	 */
	public <R> void addButtonColumn(TableView<R> table, TableRow<R> row, List<EntryContribution> contribs) {
		// A live cached column means setup already ran, so the contributions of this call are not
		// applied.
		WeakReference<TableColumn<?, ?>> ref = columnCache.get(table);
		TableColumn<R, R> buttonColumn = ref != null ? (TableColumn<R, R>) ref.get() : null;
		if(buttonColumn == null) {
			ObservableList<TableColumn<R, ?>> columns = table.getColumns();
			for(TableColumn<R, ?> column : columns) {
				// A column already carrying the id button-column is reused rather than adding a
				// second button column.
				if("button-column".equals(column.getId())) {
					buttonColumn = (TableColumn<R, R>) column;
					break;
				}
			}
			if(buttonColumn == null) {
				buttonColumn = new TableColumn<R, R>();
				columns.add(buttonColumn);
			}
			
			// The cell value is the row item itself, so the template receives the whole row
			// object.
			buttonColumn.setCellValueFactory(cellData -> new ReadOnlyObjectWrapper<R>(cellData.getValue()));
			buttonColumn.setCellFactory(TableViewSupport.forTemplate(item -> new ButtonCellTemplate<R>(contribs)));
			
			columnCache.put(table, new WeakReference(buttonColumn));
		}
	}
	
	/**
	 * Add a button cell column that matches the specified job command contributions.
	 * 
	 * @param table tree table view
	 * @param row tree table row
	 * @param contribs job command contributions
	 * @param <R> row type
	 */
	public <R> void addButtonColumn(TreeTableView<R> table, TreeTableRow<R> row, List<EntryContribution> contribs) {
		WeakReference<TreeTableColumn<?, ?>> ref = treeColumnCache.get(table);
		TreeTableColumn<R, R> buttonColumn = ref != null ? (TreeTableColumn<R, R>) ref.get() : null;
		if(buttonColumn == null) {
			ObservableList<TreeTableColumn<R, ?>> columns = table.getColumns();
			for(TreeTableColumn<R, ?> column : columns) {
				if("button-column".equals(column.getId())) {
					buttonColumn = (TreeTableColumn<R, R>) column;
					break;
				}
			}
			if(buttonColumn == null) {
				buttonColumn = new TreeTableColumn<R, R>();
				columns.add(buttonColumn);
			}
			
			// The TreeItem is unwrapped, so cells get the row value and not the tree node.
			buttonColumn.setCellValueFactory(cellData -> new ReadOnlyObjectWrapper<R>(cellData.getValue().getValue()));
			buttonColumn.setCellFactory(getCellFactory(table, contribs));
			
			treeColumnCache.put(table, new WeakReference(buttonColumn));
		}
	}
	
	/**
	 * The first callback builds or reuses a template for an item, and the second receives
	 * templates given back, which go into the pool the first draws from.
	 */
	private <R> Callback<TreeTableColumn<R, R>, TreeTableCell<R, R>> getCellFactory(TreeTableView<R> table, List<EntryContribution> contribs) {
		
		return TreeTableViewSupport.forTemplate(item -> {
			ButtonCellTemplate<R> tmpl = null;
			
			WeakReference<Set<ICellTemplate<?>>> cacheRef = treeTemplateCache.get(table);
			Set<ICellTemplate<?>> cache = cacheRef != null ? cacheRef.get() : null;
			// Any one pooled template is taken and removed so it is not handed to two cells.
			if(cache != null && !cache.isEmpty()) {
				Iterator<ICellTemplate<?>> it = cache.iterator();
				tmpl = (ButtonCellTemplate<R>) it.next();
				it.remove();
			} else {
				tmpl = new ButtonCellTemplate<R>(contribs);
			}
			
			tmpl.setItem(item);
			return tmpl;
		}, t -> {
			WeakReference<Set<ICellTemplate<?>>> cacheRef = treeTemplateCache.get(table);
			Set<ICellTemplate<?>> cache = cacheRef != null ? cacheRef.get() : null;
			if(cache == null) {
				cache = new HashSet<>();
				treeTemplateCache.put(table, new WeakReference(cache));
			}
			
			cache.add(t);
		});
	}
	
	/**
	 * A presenter for the layout at the given FXML path that holds one menu entry per
	 * contribution, shared by all buttons of the cell.
	 */
	private static class ButtonCellTemplate<R> extends AbstractPresenter implements ICellTemplate<R> {

		private List<MenuEntry> entries;
		
		public ButtonCellTemplate(List<EntryContribution> contribs) {
			super("fxml/general/iconDisplay/button-cell-template.fxml");
			this.entries = ContributionAdapter.getMenuEntries(contribs); 
		}
		
		@Override
		protected void initializeContent() {
			// The first child from the FXML acts only as a style sample: its style classes are
			// captured before the children are cleared and copied onto every generated button.
			HBox icons = (HBox) getNode();
			ObservableList<Node> children = icons.getChildren();
			ObservableList<String> styleClasses = !children.isEmpty() ? children.get(0).getStyleClass() : null;
			
			children.clear();
			for(MenuEntry entry : entries) {
				// Buttons of disabled commands are hidden rather than shown greyed.
				entry.hideIfDisabled = true;
				
				IconPresenter presenter = new IconPresenter(entry);
				Button icon = (Button) presenter.getNode();
				// A presenter without a node adds no button for that entry.
				if(icon != null) {
					if(styleClasses != null) {
						icon.getStyleClass().addAll(styleClasses);
					}
					children.add(icon);
				}
			}
		}

		public void setItem(R r) {
			getNode();
			for(MenuEntry entry : entries) {
				// Each entry gets a fresh JobContext wrapping the row item, so a reused template
				// acts on its new row.
				JobContext ctx = new JobContext(r);
				entry.setContext(ctx);
			}
		}
		
	}
	
}
