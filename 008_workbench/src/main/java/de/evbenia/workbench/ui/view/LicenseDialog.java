/*
 * Shows the license order-key form and keeps it in step with the license held in
 * AccessControlObservables.license. A listener rebuilds the title, labels, prefilled key and
 * button text each time the license or the new-title text changes, with one layout for express
 * editions and another for the rest. Status messages go through the shared licenseMsg observable:
 * setMessage writes it together with licenseReadyToGo, and a listener rebinds messageField to
 * whatever message is current.
 */
package de.evbenia.workbench.ui.view;

import de.evbenia.core.accessControl.AccessControlObservables;
import de.evbenia.core.bindings.BindUtils;
import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.license.ILicenseInfo;
import de.evbenia.core.license.LicenseErrors;
import de.evbenia.core.license.LicenseException;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.ui.workbench.view.WorkbenchWindow;
import de.evbenia.workbench.I18NKeys;

import javafx.beans.InvalidationListener;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;

public class LicenseDialog extends WorkbenchWindow {

	public static boolean isSingle = true;

	@FXML
	private Label orderKeyLabel;

	@FXML
	private TextField orderKeyField;

	@FXML
	private Label messageField;

	@FXML
	private Button continueWithButton;

	/**
	 * Cached by the listener; stays null until a license is present, so the key handlers fall back
	 * to an empty serial number.
	 */
	private ILicenseInfo info;


	public StringProperty titleKey = new SimpleStringProperty("");

	/**
	 * The whole update is queued through FXRunner.runLater and does nothing while no license is
	 * set.
	 */
	private InvalidationListener listener = o -> FXRunner.runLater(() -> {
		info = AccessControlObservables.license.get();
		if ( info != null ) {
			boolean available = !info.isExpressEdition();
			titleKey.set((!available
					? I18NKeys.licenseDialogNewTitle
							: I18NKeys.licenseDialogExistsTitle).getText());
			if ( available ) {
				orderKeyLabel.textProperty().bind(I18NKeys.licenseDialogEnterKeyLabel2.text());
				orderKeyField.setText(info.getSerialNumber());
				// A bound JavaFX property throws on setText, so the binding from the express
				// layout or a message must be removed first.
				messageField.textProperty().unbind();
				messageField.setText("");
				continueWithButton.textProperty().bind(I18NKeys.licenseDialogButtonContinue2.text());
				try {
					// If the check passes, the message is cleared and readyToGo stays false until
					// a key is typed.
					info.checkOutdated();
					setMessage(null, false);
				} catch ( LicenseException e ) {
					// The two OUTDATED size errors leave the layout unchanged; any other license
					// error switches to the enter-key label and the no-longer-valid message.
					if ( !e.isError(LicenseErrors.OUTDATED_75_SIZE)
							&& !e.isError(LicenseErrors.OUTDATED_90_SIZE)) {
						orderKeyLabel.textProperty().bind(I18NKeys.licenseDialogEnterKeyLabel.text());
						setMessage(I18NKeys.licenseDialogLicenseNoLongerValid, false);
					}
				}
			} else {
				orderKeyLabel.textProperty().bind(I18NKeys.licenseDialogEnterKeyLabel.text());
				orderKeyField.setText("");
				messageField.textProperty().bind(I18NKeys.licenseDialogOrderKeyFormat.text());
				continueWithButton.textProperty().bind(I18NKeys.licenseDialogButtonContinue.text());
			}
		}
	});

	protected void initializeContent() {
		BindUtils.addAndRunListener(AccessControlObservables.license, listener);
		// Re-running on title text changes keeps titleKey, which holds resolved text rather than a
		// binding, current when that text changes.
		I18NKeys.licenseDialogNewTitle.text().addListener(listener);

		// A previous message is unbound and cleared before the new one is bound, so messageField
		// is blank when the message becomes null.
		AccessControlObservables.licenseMsg.addListener((o,old,msg) -> FXRunner.runLater(() -> {
			if (old != null) {
				messageField.textProperty().unbind();
				messageField.setText("");
			}
			if ( msg != null ) {
				messageField.textProperty().bind(msg.text());
			}
		} ));

		hookListeners();
	}

	private void setMessage( II18nMsg msg, boolean enabled ) {
		AccessControlObservables.licenseMsg.set(msg);
		AccessControlObservables.licenseReadyToGo.set(enabled);
	}

	private void hookListeners() {
		orderKeyField.setOnKeyPressed(e -> {
			if (  e.getCode() == KeyCode.ESCAPE ) {
				String sNo = info != null 
						? info.getSerialNumber()
								: "";
				orderKeyField.setText(sNo);
			}
		} );

		orderKeyField.textProperty().addListener(e ->  {
			String txt = orderKeyField.getText();
			// an order key is complete at 15 characters
			if ( txt.length() == 15 ) {
				String sNo = info != null ? info.getSerialNumber()
						: "";
				if ( txt.equals(sNo)) {
					setMessage(null, true);
				} else {
					setMessage(I18NKeys.licenseDialogOrderKeyFormat, true);
				}
			} else {
				setMessage(I18NKeys.licenseDialogOrderKeyError, false);
			}
		});

	}

}
