package de.evbenia.core.ui.system.ui;

import de.evbenia.core.logging.II18nMsg;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;
import javafx.stage.FileChooser;

/**
 * Dialog for choosing a file to open or to save, filtered by the extensions added.
 */
public class FileDialog {

	private final List<String> extensions = new ArrayList<>();

	/**
	 * @return a new dialog without extensions
	 */
	public static FileDialog getDefault() {
		return new FileDialog();
	}

	/**
	 * @param extension extension without dot, e.g. "png"
	 */
	public void addExtension(String extension) {
		extensions.add(extension);
	}

	/**
	 * Shows the dialog and waits for the choice.
	 * 
	 * @param defaultExtension extension (without dot) also offered and appended to a saved name
	 *            that has none
	 * @param description description of the files shown
	 * @param save true for a save dialog, false for an open dialog
	 * @return the path chosen or null if canceled
	 * @throws IOException if the dialog cannot be shown
	 */
	public String open(String defaultExtension, II18nMsg description, boolean save) throws IOException {
		if (Platform.isFxApplicationThread())
			return show(defaultExtension, description, save);
		CompletableFuture<String> result = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				result.complete(show(defaultExtension, description, save));
			} catch (RuntimeException e) {
				result.completeExceptionally(e);
			}
		});
		try {
			return result.join();
		} catch (RuntimeException e) {
			throw new IOException(e.getCause() != null ? e.getCause() : e);
		}
	}

	private String show(String defaultExtension, II18nMsg description, boolean save) {
		FileChooser chooser = new FileChooser();
		chooser.setTitle(description.getText());
		List<String> patterns = new ArrayList<>();
		for (String ext : extensions)
			patterns.add("*." + ext);
		if (defaultExtension != null && !extensions.contains(defaultExtension))
			patterns.add("*." + defaultExtension);
		if (!patterns.isEmpty())
			chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(description.getText(), patterns));
		File file = save ? chooser.showSaveDialog(null) : chooser.showOpenDialog(null);
		if (file == null)
			return null;
		String path = file.getAbsolutePath();
		if (save && defaultExtension != null && !file.getName().contains("."))
			path += "." + defaultExtension;
		return path;
	}
}
