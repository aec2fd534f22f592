package de.evbenia.core.ui.menu.view;

import de.evbenia.core.bindings.FxListWrapper;
import de.evbenia.core.bindings.TransactionalList;
import de.evbenia.core.graphics.Rectangle;
import de.evbenia.core.jobs.ExecutionEngine;
import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.ui.controls.table.ListViewSupport;
import de.evbenia.core.ui.controls.table.Utils;
import de.evbenia.core.ui.menu.control.MenuEntry;
import de.evbenia.core.ui.presentation.FxmlLoadHelper;
import de.evbenia.core.ui.workbench.view.WorkbenchWindow;

import java.util.function.Consumer;
import java.util.function.Function;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.value.ChangeListener;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Bounds;
import javafx.geometry.HPos;
import javafx.geometry.Side;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.MultipleSelectionModel;
import javafx.scene.control.Separator;
import javafx.scene.control.Skin;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Pane;
import javafx.stage.Window;

/**
 * A context menu referring to the {@link ListView} component.
 */
public class ContextListMenu extends ContextMenu {
	
	private static final String fxml = "fxml/general/menuLists/context-list-menu.fxml";
	
	// -- the list of entries are hosted by the instance itself
	
	public final TransactionalList<MenuEntry> entries = new TransactionalList<>();
	
	// -- rendering
	
	private ContextListMenuSkin skin;
	/**
	 * Applied once in the ON_SHOWN handler and then reset to -1, whether or not it was used.
	 */
	private int toSelect = -1; // an index to select gets remembered before rendering
	private HPos hpos;// configured position
	private VPos vpos;// configured position
	/**
	 * Static, so it is measured once for all instances; -1 means not measured yet, and until then
	 * separator cells use a height of 2.
	 */
	private static double sepHeight = -1; // height derived from separator
	
	private double minListWidth; // minimal width of the list
	
	/**
	 * The {@link IntegerProperty} of the selection index.
	 */
	public IntegerProperty selectedIndexProperty = new SimpleIntegerProperty(-1);
	
	/**
	 * Creates a new instance.
	 */
	public ContextListMenu() {
		super();
		// -- style class for CSS access
		getStyleClass().add("context-list-menu");
		// -- has to have at least one item, as show cannot be called otherwise
		getItems().add(new MenuItem());
	}
	
	@Override
	public void show(Node anchor, Side side, double dx, double dy) {
		// remember preliminary position data
		hpos = side==Side.LEFT ? HPos.LEFT :
			side==Side.RIGHT ? HPos.RIGHT :
					HPos.CENTER;
		// A null side maps to BASELINE, which aligns the selected entry with the anchor instead of
		// placing the menu beside it.
		vpos = side==Side.TOP ? VPos.TOP :
					side==Side.BOTTOM ? VPos.BOTTOM :
							side!=null ? VPos.CENTER :
								VPos.BASELINE;
		
		// An IllegalArgumentException from show is swallowed, and then no repositioning is
		// scheduled.
		try {
			super.show(anchor, side, dx, dy);
			// -- final positioning is done later
			FXRunner.runLater(skin.adapter);
		} catch(IllegalArgumentException e) {
			// -- ignored
		}
	}
	
	@Override
	protected Skin<?> createDefaultSkin() {
		return skin = new ContextListMenuSkin();
	}
	
	/**
	 * Increments the selected {@link MenuEntry}.
	 * If the list ends reselection starts with the first entry.
	 */
	public void goDown() {
		if(skin!=null) {
			skin.goDown();
		}
	}
	
	/**
	 * Decrements the selected {@link MenuEntry}.
	 * If the list ends reselection starts with the last entry.
	 */
	public void goUp() {
		if(skin!=null) {
			skin.goUp();
		}
	}
	
	/**
	 * Returns the currently selected {@link MenuEntry} or <code>null</code>.
	 *
	 * @return  Currently selected {@link MenuEntry}.
	 */
	public MenuEntry getSelected() {
		return skin!=null ? skin.getSelected() : null;
	}
	
	/**
	 * Selects a specific {@link MenuEntry}.
	 *
	 * @param index
	 *            Index of the {@link MenuEntry} from the list of {@code entries}.
	 */
	public void select(int index) {
		if(skin!=null && isShowing()) {
			FXRunner.run(()->skin.select(index));
		}else{
			// Without a skin, or while hidden, the index is stored and applied on the next show.
			toSelect = index;
		}
	}
	
	/**
	 * Allows for injecting a minimal list width.
	 *
	 * @param width
	 *            The minimal list width.
	 */
	public void setMinListWidth(double width) {
		minListWidth = width;
	}
	
	/**
	 * Skin for the {@link ContextListMenu}.
	 */
	private class ContextListMenuSkin implements Skin<ContextMenu> {

		private Pane root;
		
		@FXML
		private ListView<MenuEntry> list;
		
		public ContextListMenuSkin() {
			createRootNode();
			root.idProperty().bind(ContextListMenu.this.idProperty());
			root.styleProperty().bind(ContextListMenu.this.styleProperty());
			root.getStyleClass().addAll(ContextListMenu.this.getStyleClass());
			
			// minListWidth is read only here, so setMinListWidth has an effect only if it is
			// called before the skin is created.
			if(minListWidth>0) {
				list.setMinWidth(minListWidth);
			}
			hookListeners();
		}

		private final void createRootNode() {
			if (root == null) {
				root = (Pane) FxmlLoadHelper.loadFxml(fxml, this);
			}
			FXRunner.run(()->initializeContent());
		}
		
		@SuppressWarnings("unchecked")
		private void initializeContent() {
			list.setFocusTraversable(false);
			list.addEventHandler(KeyEvent.KEY_PRESSED, keyListener);
			MultipleSelectionModel<MenuEntry> sm = list.getSelectionModel();
			// From here on the property follows the list selection and can no longer be set
			// directly.
			ContextListMenu.this.selectedIndexProperty.bind(sm.selectedIndexProperty());
			
			list.setItems(new FxListWrapper(ContextListMenu.this.entries));
			
			Function<ListCell<MenuEntry>,Boolean> updater = cell -> {
				MenuEntry item = cell.getItem();
				if(item!=null && item.separator) {
					Node currentNode = cell.getGraphic();
					// A null graphic means this reused cell last showed a normal entry; a cell
					// already showing a separator is left as it is.
					if(currentNode==null) {
						// -- was normal entry before
						cell.textProperty().unbind();
						cell.setText(null);
						
						cell.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
						Separator sep = new Separator();
						cell.setGraphic(sep);
						cell.setMinHeight(0);
						if(sepHeight==-1 && sep.getSkin()==null) {
							sep.skinProperty().addListener((ChangeListener)(observable,oldSkin,newSkin)->{
								sep.applyCss();
								sepHeight = sep.prefHeight(-1);
							});
						}
						cell.setPrefHeight(sepHeight>0 ? sepHeight : 2);
					}
					return true;
				}else{
					cell.setContentDisplay(ContentDisplay.LEFT);
					cell.setGraphic(null);
					// Restores the computed sizes, since a reused cell may still carry the
					// separator's heights.
					cell.setMinHeight(-1);
					cell.setPrefHeight(-1);
					return false;
				}
			};
			
			Consumer<ListCell<MenuEntry>> otherSettings = cell -> {
				cell.setOnMouseReleased(event -> {
					// Ignores releases after a drag, so only a real click runs the entry.
					if(!cell.isEmpty() && event.isStillSincePress()) {
						MenuEntry entry = cell.getItem();
						if(entry.isEnabled()) {
							// The menu is hidden before the entry runs, and the entry runs on a
							// new thread rather than the FX thread.
							hide();
							entry.setEvent(event);
							ExecutionEngine.runInNewThread(()->entry.run());
						}
						event.consume();
					}
				});
			};
			
			ListViewSupport.prepareCellFactory(list, 
					entry -> entry.label(), 
					updater, 
					otherSettings);
			
			
		}
		
		private void hookListeners() {
			ContextListMenu.this.addEventHandler(Menu.ON_SHOWN,event->{
				list.requestFocus();
				if(toSelect>=0) {
					list.getSelectionModel().clearAndSelect(toSelect);
				}
				toSelect = -1;
			});
		}
		
		private final EventHandler<KeyEvent> keyListener = new EventHandler<KeyEvent>() {
			@Override
			public void handle(KeyEvent event) {
				if(event.getEventType()!=KeyEvent.KEY_PRESSED) {
					return;
				}
				if(!list.isFocused()) {
					return;
				}
				
				KeyCode code = event.getCode();
				switch(code) {
				case ENTER:
				case SPACE:
					MenuEntry entry = list.getSelectionModel().getSelectedItem();
					if(entry!=null && entry.isEnabled()) {
						hide();
						entry.setEvent(event);
						ExecutionEngine.runInNewThread(()->entry.run());
					}
					break;
					
				default:
					// nothing
				}
			}
		};
		
		
		private Runnable adapter = new Runnable() {
			@Override
			public void run() {
				// Any NullPointerException here means the window, scene or owner node is not
				// available yet; the adapter then pauses 100 ms and schedules itself again,
				// repeating until positioning succeeds or the menu is no longer showing (JavaFX
				// hides it when its owner node leaves the window).
				try {
					Utils.fit(list);
					Window window = getNode().getScene().getWindow();
					window.sizeToScene();
					Rectangle bnds = WorkbenchWindow.getBounds(window);
					Node node = ContextListMenu.this.getOwnerNode();
					
					// -- screen bounds of the owner node
					Bounds nBounds = node.localToScreen(node.getBoundsInLocal());
					
					Parent root = getNode().getScene().getRoot();
					// Subtracts the root's translation so the visible content, not the window
					// edge, lines up with the anchor.
					double x = nBounds.getMinX()-root.getTranslateX();
					double y = nBounds.getMinY()-root.getTranslateY();
					if(hpos==HPos.RIGHT) {
						x += nBounds.getWidth();
					}else if(hpos==HPos.LEFT) {
						// LEFT places the whole popup left of the anchor, using the window width.
						x -= bnds.width;
					}// else CENTER -> top-left
					
					if(vpos==VPos.TOP) {
						y -= bnds.height;
					}else if(vpos==VPos.BASELINE) {
						// BASELINE shifts the popup up so the selected row sits at the anchor,
						// assuming equal row heights: a 200 px list with 10 items gives 20 px
						// rows, and index 3 moves y up by 60.
						double rowHeight = list.getHeight() / list.getItems().size();
						int index = selectedIndexProperty.get();
						y -= rowHeight*index;
					}else if(vpos==VPos.BOTTOM) {
						y += nBounds.getHeight();
					}// else CENTER -> top-left
									
					window.setX(x);
					window.setY(y);
				}catch(NullPointerException e) {
					// -- not ready yet: retry later
					if(!isShowing()) {
						return;
					}
					try {
						Thread.sleep(100);
					}catch(InterruptedException e1) {}
					FXRunner.runLater(this);
				}
			}
		};
				
		@Override
		public ContextMenu getSkinnable() {
			return ContextListMenu.this;
		}

		@Override
		public Node getNode() {
			return root;
		}

		@Override
		public void dispose() {
			root.idProperty().unbind();
			root.styleProperty().unbind();
		}
		
		public void goDown() {
			MultipleSelectionModel<MenuEntry> sm = list.getSelectionModel();
			// With no selection (-1) this starts at 0; past the last entry it wraps to 0.
			int index = sm.getSelectedIndex() + 1;
			if(index == list.getItems().size()) {
				index = 0;
			}
			sm.clearAndSelect(index);
		}
		
		public void goUp() {
			MultipleSelectionModel<MenuEntry> sm = list.getSelectionModel();
			// With no selection, -2 is also below zero, so this starts from the last entry.
			int index = sm.getSelectedIndex() - 1;
			if(index<0) {
				index = list.getItems().size()-1;
			}
			sm.clearAndSelect(index);
		}
		
		public MenuEntry getSelected() {
			MultipleSelectionModel<MenuEntry> sm = list.getSelectionModel();
			// With no selection the first entry is returned; null comes back only for an empty
			// list.
			int index = sm.getSelectedIndex();
			if(index<0) {
				index = 0;
			}
			if(list.getItems().isEmpty()) {
				return null;
			}
			return list.getItems().get(index);
		}
		
		public void select(int index) {
			// Out-of-range indexes are ignored and leave the selection unchanged.
			if(index>=0 && index<list.getItems().size()) {
				MultipleSelectionModel<MenuEntry> sm = list.getSelectionModel();
				sm.clearAndSelect(index);
			}
		}
		
	}
	
	
	
}
