/*
 * Main application window holding a view frame block, a lazily created explorer area, a status
 * line and the menu bar. initializeContent swaps the FXML placeholder for the root block's node
 * and shows a recent-repositories area until the startup manager reports an environment; then that
 * area is removed and the status line is built. Closing goes through the user interface: canClose
 * asks it, and aboutToClose saves the window bounds and explorer width before closing the
 * workbench. doClose then stops the application. A width set before the explorer exists is kept
 * and applied on its creation.
 */
package de.evbenia.workbench.ui.view;

import de.evbenia.core.bindings.BindUtils;
import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.ui.presentation.IActivatable;
import de.evbenia.core.ui.tabbedviews.view.IViewTabWindow;
import de.evbenia.core.ui.tabbedviews.view.ViewFrameBlock;
import de.evbenia.core.ui.workbench.control.WindowKey;
import de.evbenia.core.ui.workbench.view.ExplorerArea;
import de.evbenia.core.ui.workbench.view.WorkbenchWindow;
import de.evbenia.runtime.Main;
import de.evbenia.startup.StartUpManager;
import de.evbenia.startup.persistence.state.StateManager;
import de.evbenia.workbench.ui.UserInterface;
import de.evbenia.workbench.ui.control.StatusLineArea;
import de.evbenia.workbench.ui.control.TaskImageController;

import java.util.List;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.MenuBar;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

public class ApplicationMainWindow extends WorkbenchWindow implements IViewTabWindow {

	private static final WindowKey KEY = new WindowKey("ApplicationMainWindow");
	
	private UserInterface ui;
	
	private ExplorerArea explorer;
	
	/**
	 * Requested explorer width, kept so getExplorerPane can apply it to an explorer created later.
	 */
	private int explorerWidth;
	
	private ViewFrameBlock rootBlock;
	
	private RecentRepositoryArea rrArea;
	
	private StatusLineArea statusLineArea;
	
	private final ObjectProperty<IActivatable> activeArea = new SimpleObjectProperty<IActivatable>();
	
	///////////////////////////////////
	// FXML
	
	@FXML
	protected VBox taskLogo;
	
	@FXML
	private Pane explorerPane;
	
	@FXML
	private Node viewArea;
	
	@FXML
	private StackPane statusLine;
	
	///////////////////////////////////
	
	public ApplicationMainWindow(
			UserInterface ui 
			) {
		super();
		resize = true;
		
		this.ui = ui;
	}
	
	@Override
	public WindowKey getKey() {
		return KEY;
	}
	
	@Override
	public ViewFrameBlock getRootBlock() {
		return rootBlock;
	}
	
	public int getExplorerWidth() {
		// Returns 0 while no explorer exists, which aboutToClose treats as nothing to save.
		return explorer != null ? explorer.getFullExplorerWidth() : 0;
	}
	
	public void setExplorerWidth(int width) {
		explorerWidth = width;
		// Applied directly only when the explorer exists; otherwise getExplorerPane applies the
		// stored value on creation.
		if( explorer != null )
			explorer.setExplorerWidth(width);
	}

	public ObjectProperty<IActivatable> getActiveArea() {
		return activeArea;
	}
	
	@Override
	protected boolean canClose() {
		return ui.canClose();
	}
	
	@Override
	protected void aboutToClose() {
		StateManager stateManager = StateManager.getDefault();
		
		stateManager.setMainWindowSize(getWindowBounds());
		int width = getExplorerWidth();
		// A zero width, as when no explorer was ever created, leaves the stored width unchanged.
		if(width > 0)
			stateManager.setExplorerWidth(width);
		
		ui.closeWorkbench();
	}
	
	@Override
	public void doClose() {
		super.doClose();

		// The application is stopped only after the window itself has closed.
		Main.getDefault().stop();
	}
	
	@Override
	public void initializeContent() {
		/////////////////////////////
		// Explorer
		if(explorerPane != null)
			explorerPane.setManaged(false);
		
		/////////////////////////////
		// menu
		
		MenuBar menubar = (MenuBar)getNode().lookup("MenuBar");
		// The menu bar is found by a CSS type-selector lookup and handed to the system menu bar
		// where the platform provides one.
		menubar.setUseSystemMenuBar(true);
		
		/////////////////////////////
		// logo
		
		(new TaskImageController()).bind(taskLogo);
		
		/////////////////////////////
		// viewArea

		rootBlock = new ViewFrameBlock(this);
		// The placeholder is replaced at its own index in the parent's children, keeping its
		// layout position; the new node then grows in both directions.
		List<Node> list = ((Pane)viewArea.getParent()).getChildren();
		int index = list.indexOf(viewArea);
		viewArea = rootBlock.getNode();
		list.set(index, viewArea);
	
		HBox.setHgrow(viewArea, Priority.ALWAYS);
		VBox.setVgrow(viewArea, Priority.ALWAYS);
		
		// This area stays until hookListeners sees an environment.
		rrArea = new RecentRepositoryArea();
		rootBlock.add(rrArea);
		
		/////////////////////////////
		// Recent Repositories
		hookListeners();
	}
	
	/**
	 * Grants access to the workbench explorer pane.
	 * <br><br>
	 * If it has not been created yet, it replaces the placeholder
	 * pane and applies the stored explorer width.
	 * <br><br>
	 * @return The workbenches explorer pane.
	 */
	public ExplorerArea getExplorerPane() {
		// Created only once; the swap happens later on the FX thread, once the window's content
		// is loaded, so the caller may get the explorer before it is in the scene.
		if(explorer == null) {
			explorer = new ExplorerArea();
			
			FXRunner.runLater(() -> {
				// Same index-preserving swap as for the view area; afterwards explorerPane refers
				// to the explorer's own pane.
				ObservableList<Node> parentList = ((Pane)explorerPane.getParent()).getChildren();
				parentList.set(parentList.indexOf(explorerPane), explorerPane = explorer.getPane());
				explorer.setExplorerWidth(explorerWidth);
			});
		}
		return explorer;
	}
	
	private void hookListeners() {
		// Also run now: a repository given on the command line may be open before this window.
		BindUtils.addAndRunListener(StartUpManager.getDefault().environment, new InvalidationListener() {
			@Override
			public void invalidated(Observable e) {
				// Only the first non-null environment acts: the listener removes itself, so the
				// area is removed and the status line built once.
				if( ((ObjectProperty<?>) e).getValue() != null ) {
					FXRunner.runLater(() ->
						rootBlock.remove(rrArea)
					);
					e.removeListener(this);
					
					// The status line follows the active area and its node replaces all children
					// of the statusLine pane.
					statusLineArea = new StatusLineArea();
					statusLineArea.followActiveArea();
					FXRunner.run(() ->		
						statusLine.getChildren().setAll(
								statusLineArea.getNode())
					);
				}
			}
			
		});
	}
}
