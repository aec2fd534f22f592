/*
 * ContextIconMenu is a context menu whose default skin replaces the normal item list with rows of
 * IconPresenter nodes, one for each entry in the observable entries list. The skin loads its VBox
 * root from FXML and binds the root's id and style to the menu. It rebuilds the icons whenever
 * entries changes. The menu hides when an icon fires its hide listener, or when Enter or Space is
 * pressed while the root has focus. An optional handler receives the menu, decides through
 * update(anchor) whether it is shown, and is told through closing() before it hides.
 */
package de.evbenia.core.ui.menu.view;

import de.evbenia.core.bindings.TransactionalList;
import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.ui.controls.IconPresenter;
import de.evbenia.core.ui.jobsupport.ContextIconMenuSupport;
import de.evbenia.core.ui.menu.control.MenuEntry;
import de.evbenia.core.ui.presentation.FxmlLoadHelper;
import de.evbenia.core.ui.workbench.view.WorkbenchWindow;
import de.evbenia.core.utils.ChangeTrigger;

import javafx.beans.InvalidationListener;
import javafx.collections.ObservableList;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Skin;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

/**
 * Small menu which arranges the list of {@link MenuEntry}s
 * to a horizontally packed area of {@link IconPresenter}.
 * 
 */
public class ContextIconMenu extends ContextMenu {
	
	/**
	 * Customized skin for icon arrangement.
	 * 
	 */
	private class ContextIconMenuSkin implements Skin<ContextMenu> {

		private VBox root;
		
		/**
		 * Hiding is deferred through FXRunner.runLater instead of happening inside the icon's
		 * callback.
		 */
		private final ChangeTrigger.Listener<Void> hideListener = t -> FXRunner.runLater(()->ContextIconMenu.this.hide());
				
		@FXML
		private HBox line;
		
		private final EventHandler<KeyEvent> keyListener = new EventHandler<KeyEvent>() {
			@Override
			public void handle(KeyEvent event) {
				if(event.getEventType()!=KeyEvent.KEY_PRESSED){
					return;
				}	
				
				// Keys pressed while the root itself lacks focus are ignored.
				if(!root.isFocused()){
					return;
				}

				KeyCode code = event.getCode();
				switch(code){
				case ENTER:
				case SPACE:
					hide();
					break;
				default:
					break;
				}
			}
		};

		public ContextIconMenuSkin() {
			createRootNode();
			
			root.idProperty().bind(idProperty());
			root.styleProperty().bind(styleProperty());
			root.getStyleClass().addAll(getStyleClass());
			
			hookListeners();
		}
		
		private final void createRootNode(){
			// The root is loaded only once, and only if a FXML path is set.
			if(root==null&&fxml!=null){
				root = (VBox) FxmlLoadHelper.loadFxml(fxml, this);
			}
			
			FXRunner.run(()->initializeContent());
		}
		
		private void initializeContent(){
			ObservableList<String> stylesheets = root.getStylesheets();
			
			// The main stylesheet goes first, so sheets added later take precedence; the check
			// prevents a duplicate.
			if(!stylesheets.contains(WorkbenchWindow.getMainCss())){
				stylesheets.add(0, WorkbenchWindow.getMainCss());
			}
			
			updateIcons();
		}
		
		private void updateIcons(){
			// Each separator ends the current row, so [A, B, sep, C] gives rows [A, B] and [C]. A
			// leading separator, or two separators in a row, leaves an empty row, while a trailing
			// one adds nothing.
			root.getChildren().clear();
			
			Pane row = null;
			for(MenuEntry entry: entries){
				if(row==null) {
					root.getChildren().add(row = newRow());
				}
				
				if(entry.separator){
					row = null;
					continue;
				}
				
				IconPresenter icon = new IconPresenter(entry);
				icon.updateOnOpening = false;
				row.getChildren().add(icon.getNode());
				icon.addHideListener(hideListener);
			}
		}
		
		private Pane newRow(){
			HBox row = new HBox();
			// New rows copy their spacing from the FXML-defined line box.
			row.setSpacing(line.getSpacing());
			return row;
		}
		
		private void hookListeners(){
			// The key handler is added on each show and removed on each hide, so it is attached
			// only while the menu is open.
			addEventHandler(Menu.ON_SHOWN, event->root.addEventHandler(KeyEvent.KEY_PRESSED, keyListener));
			
			addEventHandler(Menu.ON_HIDDEN, new EventHandler<Event>() {
				@Override
				public void handle(Event event) {
					Node cmContent = getNode();
					if(cmContent!=null){
						cmContent.requestFocus();
					}
					root.removeEventHandler(KeyEvent.KEY_PRESSED, keyListener);				
				}
			});
			
			// Any change to entries, however small, rebuilds every icon.
			entries.addListener((InvalidationListener) o->updateIcons());
		}

		@Override
		public ContextMenu getSkinnable() {
			return ContextIconMenu.this;
		}

		@Override
		public Node getNode() {
			return root;
		}

		@Override
		public void dispose() {
			// Only the bindings are released; the listeners stay attached.
			root.idProperty().unbind();
			root.styleProperty().unbind();
		}
		
	}
	
	/**
	 * Location of FXML definition.
	 */
	String fxml = "fxml/general/iconDisplay/context-icon-menu.fxml";
	
	/**
	 * Defined icons.
	 */
	public final TransactionalList<MenuEntry> entries;
	
	/**
	 * Contextual handler providing specific actions with respect to the anchor.
	 */
	public ContextIconMenuSupport.ContextHandler handler;
	
	public ContextIconMenu() {
		super();
		entries = new TransactionalList<>();
		// The item list is kept non-empty because a ContextMenu with no items does not show; the
		// skin never renders this item.
		getItems().add(new MenuItem());
	}

	@Override
	protected Skin<?> createDefaultSkin() {
		return new ContextIconMenuSkin();
	}
	
	@Override
	public void show(Node anchor, double screenX, double screenY) {
		// The handler gets its back-reference before update runs.
		if(handler!=null) handler.cm = this;
		
		// With no handler, the menu always shows; otherwise it shows only when update returns
		// true.
		if(handler==null||handler.update(anchor)){
			super.show(anchor, screenX, screenY);
		}
	}
	
	@Override
	public void hide() {
		// Icon clicks and key presses also end here, so the handler is notified however the menu
		// closes.
		if(handler!=null) handler.closing();
		super.hide();
	}

}
