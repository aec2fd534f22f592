/*
 * Shows the about text. The text comes from a string binding that depends on the license
 * observable and is bound to the label during initialization. It combines version, build id and
 * current year with either a not-licensed notice or the customer name and serial number.
 */
package de.evbenia.workbench.ui.view;

import de.evbenia.core.accessControl.AccessControlObservables;
import de.evbenia.core.license.ILicenseInfo;
import de.evbenia.core.logging.I18NMessages;
import de.evbenia.core.logging.Logger;
import de.evbenia.core.ui.workbench.view.WorkbenchWindow;
import de.evbenia.workbench.I18NKeys;

import java.text.SimpleDateFormat;
import java.util.Date;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.StringBinding;
import javafx.fxml.FXML;
import javafx.scene.control.Label;

public class AboutDialog extends WorkbenchWindow {

	public static boolean isSingle = true;
	
	//////////////////////////
	// FXML
	
	@FXML
	private Label aboutText;
	
	@Override
	protected void initializeContent() {
		aboutText.textProperty().bind(text);		
	}

	/**
	 * Recomputed whenever the license changes; the year is read anew at each recomputation.
	 */
	private StringBinding text = Bindings.createStringBinding(
			() -> {
			ILicenseInfo info = AccessControlObservables.license.get();
			String customerName = info != null ? info.getCustomer() : "";
			String serialNumber = info != null ? info.getSerialNumber() : "";
			String year = (new SimpleDateFormat("yyyy")).format(new Date());
			// No license, or an express edition, counts as unlicensed, so customer and serial
			// number appear only for other licenses.
			String aboutText =  
					I18NMessages.getMessage(I18NKeys.aboutDialogText, 
							Logger.VERSION_STRING, Logger.BUILD_ID, year) +
					(info == null || info.isExpressEdition() ?
							I18NMessages.getMessage(I18NKeys.aboutDialogNotLicensedText) :
							I18NMessages.getMessage(I18NKeys.aboutDialogLicensedText, customerName, serialNumber)
					);
			return aboutText; 
			},
			AccessControlObservables.license
			);
}
