/*
 * Gathers plain INFO messages into one window. Each plain message is added to the parallel lists.
 * The first one after the window closes clears the lists and opens the window; later ones only
 * refresh the text. Any other message closes the window.
 */
package de.evbenia.core.ui.dialogs;

import de.evbenia.core.jobs.ExecutionEngine;
import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.logging.I18NMessages;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.logging.Logger;
import de.evbenia.core.logging.Message;
import de.evbenia.core.services.IApplicationService;
import de.evbenia.core.ui.workbench.control.WindowKey;
import de.evbenia.core.ui.workbench.control.WindowsManager;
import de.evbenia.core.ui.workbench.view.WorkbenchWindow;
import de.evbenia.core.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;

/**
 * Simple Dialog to append status information to.
 */
public class MessageDialog extends WorkbenchWindow implements IApplicationService {

	private static final WindowKey KEY = new WindowKey(MessageDialog.class.getSimpleName());

	@Override
	public WindowKey getKey() {
		return KEY;
	};

	/**
	 * Parallel lists: index i of secondLineKeys holds the optional second line (null allowed) for
	 * index i of messages.
	 */
	private List<II18nMsg> messages = new ArrayList<>();
	private List<II18nMsg> secondLineKeys = new ArrayList<>();
	@FXML
	private Label msgLabel;

	/**
	 * True while the window gathers messages; written on listener threads and reset in
	 * aboutToClose, hence volatile.
	 */
	volatile boolean more = false;

	@Override
	public void initializeContent() {
		// Releasing Enter closes the window.
		getNode().setOnKeyReleased(e -> {
			if (e.getCode() == KeyCode.ENTER) {
				close();
			}
		});
		getNode().requestFocus();
	}

	@Override
	public void aboutToClose() {
		more = false;
	}

	@Override
	public void refresh() {
		super.refresh();
		FXRunner.run(() -> {
			String text = "";
			String nl = StringUtil.CRLF;
			II18nMsg key2;
			// Holds the same lock as the listener, so both lists keep equal length while being
			// read.
			synchronized (messages) {
				for (int i = 0; i < messages.size(); i++) {
					II18nMsg key = messages.get(i);
					key2 = secondLineKeys.get(i);
					// Example: A with second line B, then C, gives A, CRLF, B, CRLF, CRLF, C.
					text += (text.isEmpty() ? "" : nl + nl) + I18NMessages.getMessage(key)
							+ (key2 != null ? (nl + I18NMessages.getMessage(key2)) : "");
				}
			}
			if (msgLabel != null) { // may have been closed in the meantime
				msgLabel.setText(text);
			}
		});
	}

	@Override
	public void start() {
		Logger.message.addListener((o, w, msg) -> {
			ExecutionEngine.runInNewThread(() -> {
				// show only plain text
				if (msg == null || msg.severity != Message.INFO || msg.toggle || !msg.getChildren().isEmpty()) {
					close();
				} else {
					boolean open;
					synchronized (messages) {
						// Decided under the lock, so only one thread clears the lists and opens
						// the window.
						open = !more;
						if (open) {
							messages.clear();
							secondLineKeys.clear();
							more = true;
						}
						messages.add(msg.key);
						secondLineKeys.add(msg.secondLineKey);
					}
					if (open) {
						WindowsManager.getDefault().openWindow(this);
					} else {
						refresh();
					}
				}
			});
		});
	}

	@Override
	public void stop() {
	}

	@Override
	public boolean isMandatory() {
		return false;
	}
}
