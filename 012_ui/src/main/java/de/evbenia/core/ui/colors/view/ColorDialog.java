package de.evbenia.core.ui.colors.view;

import de.evbenia.core.constants.RGB;
import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.notification.Notifier;
import de.evbenia.core.ui.colors.control.ColorController;

import javafx.scene.control.ButtonType;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Dialog;
import javafx.scene.paint.Color;

/**
 * Dialog for choosing a color. When it closes, {@link ColorController#CLOSED} is sent and
 * {@link #getCurrentColor()} tells the color chosen.
 */
public class ColorDialog {

	private static RGB currentColor;

	/**
	 * Opens the dialog.
	 * 
	 * @param initial the color to start with, may be null
	 */
	public static void open(RGB initial) {
		currentColor = initial;
		FXRunner.runLater(() -> {
			ColorPicker picker = new ColorPicker(initial != null ? initial.asColor() : Color.WHITE);
			Dialog<ButtonType> dialog = new Dialog<>();
			dialog.getDialogPane().setContent(picker);
			dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
			dialog.showAndWait().ifPresent(button -> {
				if (button == ButtonType.OK) {
					Color c = picker.getValue();
					currentColor = new RGB((int) Math.round(c.getRed() * 255), (int) Math.round(c.getGreen() * 255),
							(int) Math.round(c.getBlue() * 255));
				}
			});
			Notifier.notify(ColorController.CLOSED, currentColor);
		});
	}

	/**
	 * @return the color chosen in the dialog opened last
	 */
	public static RGB getCurrentColor() {
		return currentColor;
	}
}
