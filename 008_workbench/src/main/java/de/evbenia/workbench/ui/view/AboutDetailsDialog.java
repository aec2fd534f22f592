/*
 * Shows the details of the current license in FXML labels. One invalidation listener is attached
 * to the license observable and to the localized "unlimited" text. When either changes, it reloads
 * the license info inside FXRunner.runLater and writes the heading and each detail value. adjust
 * turns raw detail values into display text.
 */
package de.evbenia.workbench.ui.view;

import de.evbenia.core.accessControl.AccessControlObservables;
import de.evbenia.core.bindings.BindUtils;
import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.license.ILicenseInfo;
import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.I18NMessages;
import de.evbenia.core.ui.workbench.view.WorkbenchWindow;
import de.evbenia.workbench.I18NKeys;

import java.util.Map;
import java.util.function.Supplier;

import javafx.beans.InvalidationListener;
import javafx.beans.binding.BooleanExpression;
import javafx.fxml.FXML;
import javafx.scene.control.Label;

/**
 * Dialog to show license details.
 */
public class AboutDetailsDialog extends WorkbenchWindow {

	public static boolean isSingle = true;
	
	/**
	 * The dialog's enablement follows the regularLicense observable.
	 */
	public static final Supplier<BooleanExpression> enablement = () ->
		AccessControlObservables.regularLicense;
	
	//////////////////////////
	// FXML
	
	@FXML
	private Label editionText;
	
	@FXML
	private Label maxRepField;
	
	@FXML
	private Label maxSizeField;
	
	@FXML
	private Label allowUpdatesField;
	
	@FXML
	private Label enableCloudField;
	
	@FXML
	private Label enableMergerField;
	
	@FXML
	private Label validForField;
	
	@FXML
	private Label activeSinceField;
	
	//////////////////////////
	
	private ILicenseInfo info;
	
	@Override
	protected void initializeContent() {
		// Also runs the listener at once, so the labels are filled on opening when a license
		// already exists; the second registration refreshes them when the localized text changes.
		BindUtils.addAndRunListener(AccessControlObservables.license, listener);
		I18NKeys.licenseDetailsUnlimited.text().addListener(listener);
	}
	
	private InvalidationListener listener = o -> {
		FXRunner.runLater(() -> {
			info = AccessControlObservables.license.get();
			// With no license the labels keep whatever text they had.
			if(info != null) {
				editionText.setText(I18NMessages.getMessage(
						new I18NMessage(I18NKeys.licenseDetailsHeading, 
								info.getProductName(), info.getDescription())
						));
	
				Map<String,String> map = info.getLicenseDetails();
				maxRepField.setText(adjust("maxRepos", map));
				maxSizeField.setText(adjust("maxSize", map));
				allowUpdatesField.setText(adjust("update", map));
				enableCloudField.setText(adjust("webstorage", map));
				enableMergerField.setText(adjust("dataMerger", map));
				validForField.setText(adjust("useable", map));
				activeSinceField.setText(adjust("activated", map));
			}
		});
	};
	
	/**
	 * "unlimited", "yes" and "no" become localized words, and any other value is kept as is. For
	 * the "useable" key the localized day unit is appended, so "30" becomes "30 " followed by that
	 * unit text.
	 */
	private String adjust(String key, Map<String,String> map) {
		String txt = map.get(key);
		if("unlimited".equals(txt))
			txt = I18NMessages.getMessage(I18NKeys.licenseDetailsUnlimited);
		else if("yes".equals(txt))
			txt = I18NMessages.getMessage(I18NKeys.licenseDetailsYes);
		else if("no".equals(txt))
			txt = I18NMessages.getMessage(I18NKeys.licenseDetailsNo);
		else if("useable".equals(key))
			txt += " "+I18NMessages.getMessage(I18NKeys.licenseDetailsUseableDays);
		return txt;
	}
	
}
