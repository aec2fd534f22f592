/*
 * Turns logged messages into a modal alert or confirmation window. The listener in start stores
 * each message in msg, sets the title and button text by severity, and calls doOpenDialog, which
 * opens the window on a new thread. For waiting severities the listener's thread then blocks on
 * this object's monitor until aboutToClose or a failed open calls notifyAll, or until 60 seconds
 * pass. refresh runs on the FX thread, binds the labels and builds the button bar from msg. The
 * user's choice is written back into msg's userDecision, canceled and dontShowAgain fields.
 */
package de.evbenia.core.ui.dialogs;

import de.evbenia.core.jobs.ExecutionEngine;
import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.logging.I18NMessages;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.logging.Logger;
import de.evbenia.core.logging.Message;
import de.evbenia.core.services.IApplicationService;
import de.evbenia.core.ui.I18NKeys;
import de.evbenia.core.ui.workbench.control.WindowKey;
import de.evbenia.core.ui.workbench.control.WindowsManager;
import de.evbenia.core.ui.workbench.view.WorkbenchWindow;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.HBox;
import javafx.stage.WindowEvent;

/**
 * Dialog to show alerts to the user.
 */
public class ErrorDialog extends WorkbenchWindow implements IApplicationService {

	/**
	 * One key per class, built from the simple class name and returned by getKey.
	 */
	private static final WindowKey KEY = new WindowKey(ErrorDialog.class.getSimpleName());

	@Override
	public WindowKey getKey() {
		return KEY;
	};

	@FXML
	private Label msgLabel;
	@FXML
	private Label secondLineLabel;
	@FXML
	private Hyperlink dontShowAgain;
	@FXML
	private Hyperlink detailsLink;
	@FXML
	private ScrollPane detailsFigure;
	@FXML
	private Label detailsContent;
	@FXML
	private HBox buttonBar;
	@FXML
	private Button button;

	/**
	 * Set by the listener in start before doOpenDialog; read by refresh, the button handlers and
	 * the close-request handler.
	 */
	private Message msg;
	/**
	 * Child messages gathered by every doOpenDialog call, so messages that arrive while the window
	 * is open add up; aboutToClose clears the list.
	 */
	private List<Message> details = new ArrayList<>();
	/**
	 * The listener resets this to false for each message; only CONFIRM sets it to true.
	 */
	protected boolean confirmButtons;
	/**
	 * Set by a waiting open so that the next close request checks msg.canCancel once.
	 */
	private boolean considerCanCancel;
	/**
	 * Stops a second open thread from starting while one is still running; the finally block
	 * resets it.
	 */
	private boolean opening;

	@Override
	public void initializeContent() {
		setTitle(I18NKeys.msgTitle);
		hookListeners();
	}

	@Override
	public void refresh() {
		super.refresh();

		FXRunner.run(() -> {
			// Bound rather than set, so the label follows the key's text property.
			msgLabel.textProperty().bind(msg.key.text());
			// Managed and visible change together, so a hidden second line takes no layout space.
			secondLineLabel.setManaged(msg.secondLineKey != null);
			secondLineLabel.setVisible(msg.secondLineKey != null);
			if (msg.secondLineKey != null) {
				secondLineLabel.textProperty().bind(msg.secondLineKey.text());
			} else {
				// Unbind comes first because JavaFX throws when a bound property is set.
				secondLineLabel.textProperty().unbind();
				secondLineLabel.setText("");
			}
			if (confirmButtons) {
				exchangeConfirmButtons();
			} else {
				// Puts the single FXML button back after a CONFIRM message replaced it.
				buttonBar.getChildren().setAll(button);
			}
			// Each refresh starts collapsed; the details link shows only when child messages
			// exist.
			collapseDetails();
			showDontShowAgain(msg.toggle);
			if (detailsLink.isManaged()) {
				detailsLink.requestFocus();
			} else {
				setFocusToFirstButton();
			}
			getPane().requestLayout();
		});
	}

	private void setButtonText(II18nMsg key) {
		button.textProperty().bind(key.text());
	}

	private void setDetails(String text) {
		if (text.length() != 0)
			detailsContent.setText(text);
	}

	private void expandDetails() {
		updateDetails();
		detailsFigure.setManaged(true);
		detailsFigure.setVisible(true);
		detailsLink.setManaged(false);
		detailsLink.setVisible(false);
		setFocusToFirstButton();
		getWindow().sizeToScene();
	}

	private void collapseDetails() {
		detailsFigure.setManaged(false);
		detailsFigure.setVisible(false);
		boolean showLink = !details.isEmpty();
		detailsLink.setManaged(showLink);
		detailsLink.setVisible(showLink);
	}

	private void setFocusToFirstButton() {
		try {
			List<Node> list = buttonBar.getChildren();
			// Focuses the last child: with the yes/no bar (size 2) that is index 1, the no button.
			// On an empty bar get throws and the catch ignores it.
			list.get(list.size() - 1).requestFocus();
		} catch (Exception e) {
		}
	}

	private void updateDetails() {
		StringBuffer buf = new StringBuffer();
		for (Message msg : details) {
			setDetails(buf, msg);
		}
		// The closing hint is added only at ERROR severity or above, and only when some detail
		// text was produced.
		if (msg.severity >= Message.ERROR && buf.length() > 0) {
			buf.append(I18NMessages.getMessage(I18NKeys.forMoreInfo));
		}
		setDetails(buf.toString());
	}

	private void setDetails(StringBuffer buf, Message msg) {
		int level = msg.getLevel();
		// Indents two spaces per level above 1; level 3 gives four spaces. A level-0 message adds
		// no line of its own, but its children are still walked.
		for (int i = 1; i < level; i++) {
			buf.append("  ");
		}
		if (level > 0) {
			buf.append(I18NMessages.getMessage(msg.key) + "\n");
		}
		for (Message child : msg.getChildren()) {
			setDetails(buf, child);
		}
	}

	/**
	 * show the ErrorDialog window. The window is only opened if it is not already
	 * open. If you call wait==true, then the alert message will reside until the
	 * dialog window is closed again. This should only be called in the Background!
	 *
	 * @param msg
	 *            also containing details and confirmation button texts
	 * @param wait
	 *            whether to wait for the user to close the window (else use async)
	 */
	private synchronized void doOpenDialog(final Message msg, final boolean wait) {
		details.addAll(msg.getChildren());
		// Waiting on the FX thread would block the thread that has to close the window.
		if (wait && Platform.isFxApplicationThread()) {
			throw new RuntimeException("Programming error: Confirm messages should not be called from UI thread.");
		}
		if (!opening) {
			opening = true;
			// On failure notifyAll releases any caller already blocked in the wait below.
			ExecutionEngine.runInNewThread(() -> {
				try {
					WindowsManager.getDefault().openWindow(this);
				} catch (Exception e) {
					Logger.logInternalError(this, "Cannot open ErrorDialog", e);
					synchronized (this) {
						this.notifyAll();
					}
				} finally {
					opening = false;
				}
			});
		}

		if (wait) {
			synchronized (this) {
				try {
					considerCanCancel = true;
					// Waits at most 60 * 1000 ms and releases the monitor meanwhile. After a
					// timeout the caller closes a still-visible window itself.
					this.wait(60 * 1000);
					if (isVisible()) {
						close();
					}
				} catch (InterruptedException e) {
				}
			}
		}
	}

	@Override
	protected void aboutToClose() {
		// Clears the details before waking blocked callers, so the next message starts with an
		// empty list.
		details.clear();
		synchronized (this) {
			this.notifyAll();
		}
	}

	private void hookListeners() {
		detailsLink.setOnAction(e -> {
			expandDetails();
		});
		dontShowAgain.setOnAction(e -> {
			msg.dontShowAgain = true;
			close();
		});
	}

	@Override
	protected EventHandler<WindowEvent> getOnCloseRequestHandler() {
		// The event is always consumed and the decision runs on a new thread. Example: with
		// considerCanCancel true and canCancel false the flag is cleared and the window stays
		// open; a second request then closes it.
		return event -> {
			ExecutionEngine.runInNewThread(() -> {
				if (considerCanCancel) {
					considerCanCancel = false;
					if (!msg.canCancel) {
						return;
					}
					msg.canceled = true;
				}
				close();
			});
			event.consume();
		};
	}

	private void exchangeConfirmButtons() {
		List<Node> buttons = new ArrayList<>();
		Button button = null;
		buttons.add(button = new Button(""));
		// Falls back to the default yes label when the message has no yesText.
		button.textProperty().bind((msg.yesText != null ? msg.yesText : I18NKeys.confirmYes).text());
		// Copies the FXML button's style classes so the new buttons look the same.
		button.getStyleClass().addAll(this.button.getStyleClass());
		button.setOnMousePressed(e -> {
			msg.userDecision = true;
			close();
		});

		buttons.add(button = new Button(""));
		button.textProperty().bind((msg.noText != null ? msg.noText : I18NKeys.confirmNo).text());
		button.getStyleClass().addAll(this.button.getStyleClass());
		button.setOnMousePressed(e -> {
			msg.userDecision = false;
			close();
		});

		// Replaces the whole bar, including the FXML button.
		buttonBar.getChildren().setAll(buttons);
	}

	private void showDontShowAgain(boolean show) {
		dontShowAgain.setManaged(show);
		dontShowAgain.setVisible(show);
	}

	/**
	 * Re-entrancy guard: a message logged while the listener is still running is ignored.
	 */
	boolean showing = false;

	@Override
	public void start() {
		Logger.message.addListener((o, w, msg) -> {
			if (showing)
				return;
			try {
				showing = true;
				getNode();
				confirmButtons = false;
				// Null messages and those whose text starts with "Uncaught exception" are skipped.
				if (msg == null || msg.key.getText().startsWith("Uncaught exception")) {
					return;
				}
				this.msg = msg;
				if (msg.severity == Message.SHOW_ERROR) {
					setTitle(I18NKeys.errorTitle);
					setButtonText(I18NKeys.errorConfirm);
					doOpenDialog(msg, false);
				} else if (msg.severity == Message.CANCEL) {
					setTitle(I18NKeys.severeError);
					setButtonText(I18NKeys.severeErrorConfirm);
					doOpenDialog(msg, true);
				} else if (msg.severity == Message.RESTART) {
					setTitle(I18NKeys.msgTitle);
					setButtonText(I18NKeys.infoConfirm);
					doOpenDialog(msg, true);
				} else if (msg.severity == Message.INFO && (msg.toggle || !msg.getChildren().isEmpty())) {
					setTitle(I18NKeys.msgTitle);
					setButtonText(I18NKeys.infoConfirm);
					doOpenDialog(msg, msg.toggle);
				} else if (msg.severity == Message.CONFIRM) {
					setTitle(I18NKeys.confirmTitle);
					confirmButtons = true;
					doOpenDialog(msg, true);
				}
			} catch (Exception e) {
				// Exceptions whose message contains this text are dropped; all others are rethrown
				// after the finally block resets showing.
				if (e.getMessage() != null && e.getMessage().contains("The URL cannot be resolved.")) {
					return;
				}
				throw e;
			} finally {
				showing = false;
			}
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
