/*
 * Shows a popup of alignment toggles preselected from the column facade, closes it once the user
 * picks another toggle, and calls the onHide consumer when the window stops showing; the caller
 * then reads the choice through getSelectedIndex.
 */
package de.evbenia.tableview.ui.config.view;

import de.evbenia.core.ui.workbench.view.WorkbenchWindow;
import de.evbenia.tableview.ui.config.facades.ColumnFacade;

import java.util.function.Consumer;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.stage.Window;

public class CellAlignmentPopup extends WorkbenchWindow {
	
	protected Consumer<?> onHide;
	@FXML
	ToggleGroup alignmentGroup;
	private ColumnFacade facade;
	private Bounds bounds;
	
	public void show(Node ownerNode,ColumnFacade facade,Bounds bounds) {
		this.facade = facade;
		this.bounds = bounds;
		openAsPopup(ownerNode, true);
		selectButton();
		
		addShowingListener(closeListener);
	}
	
	@Override
	protected void opened() {
		Window window = getWindow();
		// The window origin is shifted back by half of its size difference to the given bounds,
		// e.g. window x 100, width 200 and bounds width 80 give 100 - 60 = 40.
		targetBounds.setLocation(
			(int)(window.getX() - (window.getWidth() - bounds.getWidth())/2.),
		    (int)(window.getY() - (window.getHeight() - bounds.getHeight())/2.));
		super.opened();
	}
	
	public void setOnHide(Consumer<?> hide) {
		onHide = hide;
	}
	
	private ChangeListener<Boolean> closeListener = new ChangeListener<Boolean>() {
		@Override
		public void changed(ObservableValue<? extends Boolean> o, Boolean old, Boolean showing) {
			// Only the change to hidden is reported, so setOnHide must have been called before the
			// popup hides.
			if(!showing)
				onHide.accept(null);
		}
	};
	
	private void selectButton() {
		Toggle toSelect = alignmentGroup.getToggles().get(facade.getAlignmentIndex());
		alignmentGroup.selectToggle(toSelect);
		// Listening starts after the preselection so that setting the initial toggle does not
		// close the popup at once.
		alignmentGroup.selectedToggleProperty().addListener(listener);
	}
	
	private InvalidationListener listener = new InvalidationListener() {
		@Override
		public void invalidated(Observable o) {
			alignmentGroup.selectedToggleProperty().removeListener(this);
			close();
		}
	};
	
	public int getSelectedIndex() {
		// Gives -1 when no toggle is selected.
		return alignmentGroup.getToggles().indexOf(alignmentGroup.getSelectedToggle());
	}

}
