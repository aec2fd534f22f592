package de.evbenia.workbench.ui.control;

import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.ui.presentation.AbstractPresenter;
import de.evbenia.core.ui.presentation.GeneralUIObservables;
import de.evbenia.core.ui.presentation.IActivatable;
import de.evbenia.core.ui.presentation.IStatisticsProvider;

import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;

/**
 * Control that will be displayed in the statusline of the main window
 *
 */
public class StatusLineArea extends AbstractPresenter {

	@FXML private Label statusText;
	@FXML private Label scaleText;
	@FXML private Slider scaleSlider;

	public StatusLineArea() {
		super("fxml/mainwindow/viewArea/status-line-area.fxml");
		
	}

	public void followActiveArea() {
		// Follows the active area, so the status line shows the statistics of whichever area is
		// active.
		GeneralUIObservables.activeArea.addListener( (ChangeListener<IActivatable>) (observable, oldArea, newArea) -> {
			connectActiveArea(newArea);
		});
		//start without a connected area (hidden, empty status text)
		getNode();
		connectActiveArea(null);
	}

	private void connectActiveArea(IActivatable area) {
		boolean show = false;
		if (area instanceof IStatisticsProvider) {
			// The bind runs later on the FX thread. The area's property then drives the text until
			// the next switch.
			FXRunner.runLater(() -> statusText.textProperty().bind(((IStatisticsProvider)area).getStatusTextProperty()) );
			show = true;
		} else {
			//reset the status text to its default value
			FXRunner.runLater(() -> {
				// Unbind first, because setting the text of a bound property throws.
				statusText.textProperty().unbind();
				statusText.setText("");
			});
		}
		// Unmanaged as well as invisible, so a hidden status line takes no layout space.
		getNode().setManaged(show);
		getNode().setVisible(show);
	}
	
}
