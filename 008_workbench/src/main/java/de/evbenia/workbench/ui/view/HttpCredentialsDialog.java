/*
 * Asks the user for HTTP credentials whenever the HTTP resource manager requests them. start
 * registers a listener that stores the request's Auth, opens this window from a new thread and
 * blocks the notifying thread on the KEY monitor. aboutToClose writes the entered values into that
 * Auth and calls notifyAll on KEY, releasing the waiting thread. refresh fills the fields from the
 * stored Auth.
 */
package de.evbenia.workbench.ui.view;

import de.evbenia.core.jobs.ExecutionEngine;
import de.evbenia.core.services.IApplicationService;
import de.evbenia.core.ui.workbench.control.WindowKey;
import de.evbenia.core.ui.workbench.control.WindowsManager;
import de.evbenia.core.ui.workbench.view.WorkbenchWindow;
import de.evbenia.persistence.entities.Auth;
import de.evbenia.persistence.process.http.HttpResourceManager;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;

/**
 * Dialog requesting credentials for HTTP resources.
 *
 */
public class HttpCredentialsDialog extends WorkbenchWindow implements IApplicationService {

	private static final WindowKey KEY = new WindowKey(HttpCredentialsDialog.class.getSimpleName());

	protected Auth auth;

	@FXML
	private Label websitePathLabel;
	
	@FXML
	private Label realmLabel;
	
	@FXML
	private TextField userIdField;
	
	@FXML
	private PasswordField passwordField;

	@Override
	protected void aboutToClose() {
		synchronized (KEY) {
			String txt = userIdField.getText();
			String pw = passwordField.getText();
			// A blank user name or password clears the authority instead of storing credentials;
			// otherwise both values are set and marked as tested.
			if(txt == null || txt.isBlank() || pw == null || pw.isBlank()) {
				auth.setAuthority(null);
			} else {
				auth.setUserName(txt);
				auth.setPassword(pw);
				auth.tested = true;
			}
			KEY.notifyAll();
		}
	}

	@Override
	public void refresh() {
		super.refresh();
		// Requires auth, which start assigns before the window is opened.
		websitePathLabel.setText(auth.getAuthority());
		realmLabel.setText(auth.getRealm());
		userIdField.setText(auth.getUserName());
		passwordField.setText(auth.getPassword());
	}

	@Override
	public void start() {
		HttpResourceManager.requireCredentials.addListener((c) -> {
			auth = c.getData();
			ExecutionEngine.runInNewThread(() ->
				WindowsManager.getDefault().openWindow(this)
			);
			synchronized(KEY) {
				try {
					// The listener's thread waits here until aboutToClose notifies KEY.
					KEY.wait();
				} catch (InterruptedException e) {}
			}
		});
	}

	@Override
	public void stop() {}

	@Override
	public boolean isMandatory() {
		return false;
	}
}
