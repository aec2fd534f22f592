package de.evbenia.core.ui.tabbedviews.view;

import de.evbenia.core.ui.presentation.IActivatable;
import de.evbenia.core.ui.workbench.control.WindowKey;
import de.evbenia.core.ui.workbench.view.WorkbenchWindow;

import java.util.List;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * Window containing a ViewFrameBlock, i.e. any number of views combined as tabs.
 */
public class ViewTabWindow extends WorkbenchWindow implements IViewTabWindow {

	/**
	 * Each instance takes the next counter value, so keys differ per instance, e.g. the first two
	 * windows get ViewTabWindow0 and ViewTabWindow1. WindowKey equality compares only this text.
	 */
	private static int INDEX = 0;
	private final WindowKey KEY = new WindowKey("ViewTabWindow" + (INDEX++));

	@FXML
	protected Pane headerArea;

	@FXML
	protected Node viewArea;

	/** The main ViewFrameBlock containing the branched ViewFrames. Along with this ViewTabWindow, the tree formed by
	 * the viewFrameBlocks and ViewFrames defines a tree that overlays the area of the window. The leaves of the ViewFrameBlocks
	 * are the ViewFrame displaying views.
	 */
	public ViewFrameBlock rootBlock;

	private final ObjectProperty<IActivatable> activeArea = new SimpleObjectProperty<>();

	@Override
	public WindowKey getKey() {
		return KEY;
	}

	@Override
	public ViewFrameBlock getRootBlock() {
		return rootBlock;
	}

	@Override
	public ObjectProperty<IActivatable> getActiveArea() {
		return activeArea;
	}

	@Override
	public void refresh() {
		super.refresh();
		// The new root block's node replaces the current viewArea at the same child index of its
		// parent, so the layout order is kept. The parent must be a Pane still containing
		// viewArea. On a repeated refresh, the node of the previous root block is the one swapped
		// out.
		rootBlock = new ViewFrameBlock(this);
		List<Node> list = ((Pane) viewArea.getParent()).getChildren();
		int index = list.indexOf(viewArea);
		viewArea = rootBlock.getNode();
		list.set(index, viewArea);

		// This is the view area of the window. Thus, both directions might be resized.
		HBox.setHgrow(viewArea, Priority.ALWAYS);
		VBox.setVgrow(viewArea, Priority.ALWAYS);
	}

	@Override
	protected void aboutToClose() {
		// All tabs are closed before the superclass runs its own close handling.
		rootBlock.closeAllTabs();
		super.aboutToClose();
	}
}
