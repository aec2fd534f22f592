package de.evbenia.core.ui.presentation;

import de.evbenia.core.commands.elements.IPresenter;
import de.evbenia.core.graphics.Rectangle;
import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.ui.jobsupport.ContributionAdapter;
import de.evbenia.core.ui.workbench.view.WorkbenchWindow;

import java.net.URI;

import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Control;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextInputControl;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.stage.Window;

/**
 * Base class for all EVBENIA presenter.
 *
 */
public class AbstractPresenter implements IPresenter {

	private static final boolean DEBUG = false;
	
	/**
	 * Path to the corresponding fxml file used for creating the UI.
	 */
	protected String fxmlURL;
	
	/**
	 * The top-level node in the UI structure.
	 */
	public Object root;
	
	/**
	 * Indicate if appropriate UI contributions should be applied to this node at initialization.
	 */
	protected boolean applyContributions = true;
	
	/**
	 * Create a new presenter.
	 * @param fxmlURL The path to the fxml file used or <code>null</code> if it has the same name and is located at the same place
	 * as java code.
	 */
	public AbstractPresenter(String fxmlURL){
		// An invalid or null path keeps its raw value, and null later selects the class-based
		// lookup.
		try {
			// Normalizing collapses segments like "a/./b" or "a/x/../b" to "a/b" before the path
			// is used for resource lookup.
			this.fxmlURL = new URI (fxmlURL).normalize().toString();
		} catch (Exception e){
			this.fxmlURL = fxmlURL;			
		}
	}
	
	/**
	 * Use an already instantiated UI element as the new root.
	 * @param root The corresponding UI root.
	 */
	public AbstractPresenter(Object root){
		this.root = root;
		// Only a Node root is initialized here; any other object is stored without running
		// initializeContent or contributions.
		if (root instanceof Node)
			initialize();
	}
	
	/**
	 * Set the root node if no root has been set yet.
	 * @param root The corresponding UI root.
	 */
	public void setRoot(Object root) {
		// The first Node root wins; later calls, and non-Node arguments, are ignored.
		if (root instanceof Node && this.root==null) {
			this.root = root;
			initialize();
		}
	}
	
	public Pane getPane() { return (Pane) getNode(); }
	public Control getControl() { return (Control) getNode(); }
	public Region getRegion() { return (Region) getNode(); }
	
	/**
	 * The first access loads the fxml lazily, so constructing a presenter from a path does not
	 * build any UI.
	 */
	public Node getNode() { 
		if (root==null)
			createRootNode();
		return (Node) root; 
	}
	
	private void createRootNode(){
		if (root==null){
			root = FxmlLoadHelper.loadFxml(fxmlURL,this);
			initialize();
		}
	}
	
	protected void createRootNode(FxmlLoadHelper.SubTree tree){
		if (root==null){
			root = FxmlLoadHelper.loadFxml(tree,this);
			initialize();
		}		
	}
	
	protected Object createNode(String fxmlText){
		Object node = FxmlLoadHelper.loadFxml(fxmlText,fxmlURL,this);
		
		// This runs contributions even when applyContributions is false, and the loaded node does
		// not become the root.
		FXRunner.run(() -> getContributionAdapter().adaptContributions());
		return node;
	}
	
	private void initialize(){
		// Content is initialized before contributions are adapted, so contributions find the fully
		// built content. Both steps run through FXRunner.
		FXRunner.run(() -> {
			initializeContent();
			if (applyContributions)
				getContributionAdapter().adaptContributions();
		});
	}
	
	protected void initializeContent(){}
	
	/**
	 * Created on first use. The default adapter calls getNode, which can trigger the fxml load.
	 */
	protected final ContributionAdapter getContributionAdapter(){
		if (adapter==null)
			adapter = createContributionAdapter();
		return adapter;
	}
	
	protected ContributionAdapter createContributionAdapter(){
		return new ContributionAdapter(getNode());
	}
	
	private ContributionAdapter adapter;
	
	/**
	 * Initialize the root node of the UI-element with its preferred size.
	 * @param root
	 */
	public static void fitToPreferredSize(Region root, boolean sizeToScene){
		FXRunner.runLater(() -> {
			if (root.getScene()==null)
				// the content has been added to a different parent
				// and belongs to a window which is not show at the moment
				new Scene(root);
			else if (root.getScene().getWindow()!=null && !root.getScene().getWindow().isShowing())
				// the window is closing
				return;
			// CSS is applied first so the computed sizes below include stylesheet values.
			root.applyCss();
			// This runs only when an explicit pref width is set (-1 means computed). The width is
			// recomputed and clamped to [min, max(min,max)]. For example, pref 300, min 100, max
			// 250 gives 250; min 200, max 150 gives 200.
			if (root.getPrefWidth()!=-1. && !(root instanceof TextInputControl)){
				root.setPrefWidth(-1);
				double pref = root.prefWidth(-1);                                  // natural preferred value
				double min = root.minWidth(-1);                                    // explicit min value
				double max = root.maxWidth(-1);                                    // explicit max value
				root.setPrefWidth(Math.min(Math.max(pref, min), Math.max(min,max))); 
			}		
			// TextArea keeps its own pref height, just as text inputs keep their pref width above.
			if (root.getPrefHeight()!=-1. && !(root instanceof TextArea)){
				root.setPrefHeight(-1);
				double pref = root.prefHeight(-1);                                  // natural preferred value
				double min = root.minHeight(-1);                                    // explicit min value
				double max = root.maxHeight(-1);                                    // explicit max value
				root.setPrefHeight(Math.min(Math.max(pref, min), Math.max(min,max)));
			}
			// If the scene root carries no WorkbenchWindow, the NullPointerException ends this
			// block after sizeToScene.
			if (sizeToScene)
				try {
					Window window = root.getScene().getWindow();
	                window.sizeToScene();
	                WorkbenchWindow wwin = (WorkbenchWindow)root.getScene().getRoot().getProperties().get(WorkbenchWindow.class);
	                Rectangle bnds = WorkbenchWindow.getBounds(window);
	                // A window that already has a position keeps its target location. Otherwise
	                // the bounds after sizeToScene are used as they are.
	                if (wwin.getPosition()!=null)
	                	bnds.setLocation(wwin.targetBounds.getLocation());
	                wwin.setWindowBounds(bnds);
	                wwin.positionIntoMonitor();
				} catch (NullPointerException ex){}                  
		});
	}

}
