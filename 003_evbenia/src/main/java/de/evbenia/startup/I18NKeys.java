/*
 * Lists the message keys of the startup, repository, persistence and update components, each
 * constant carrying a dotted key such as StartUpManager.checkLicense that getKey returns for
 * lookup. text supplies a lazily built observable string for the same message.
 */
package de.evbenia.startup;

import de.evbenia.core.logging.II18nMsg;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * The class summarizes the i18n keys used for this component.
 */
public enum I18NKeys implements II18nMsg {

	saveBackup("BackupManager.saveBackup"),
	licenseProblemCover("StartUpManager.licenseProblemCover"),
	startupRedirectProblem("StartUpManager.redirectProblem"),
	startupUrlProblem("StartUpManager.urlProblem"),
	startupLoadProblem("StartUpManager.loadProblem"),
	startupInitProblem("StartUpManager.initProblem"),
	cannotStart("StartUpManager.cannotStart"),
	startingUp("StartUpManager.startingUp"),
	checkLicense("StartUpManager.checkLicense"),
	checkForUpdates("StartUpManager.checkForUpdates"),
	initializeRepository("RepositoriesManager.initializeRepositoryTask"),
	newRepositoryName("RepositoriesManager.newRepositoryName"),
	loadingCRs("ChangeRecordPersistor.loadingCRs"),
	crSevereProblem("ChangeRecordPersistor.crSevereProblem"),
	crTempProblem("ChangeRecordPersistor.crTempProblem"),
	loadData("RepositoryPersistor.load"),
	wrongVersion("RepositoryPersistor.wrongVersion"),
	closeApplication("RepositoryPersistor.closeApplication"),
	saveChanges("RepositoryPersistor.saveChanges"),
	saveAllData("RepositoryPersistor.saveRepository"),
	pleaseWaitForSaving("RepositoryPersistor.pleaseWaitForSaving"),
	saveProblem("RepositoryPersistor.saveProblem"),
	saveLocationsProblem("RepositoryPersistor.saveLocationsProblem"),
	loadLocationsProblem("RepositoryPersistor.loadLocationsProblem"),
	updateInProgress("UpdateManager.updateInProgress"),
	updateShutdown("UpdateManager.updateShutdown");

	/** internal key */
	public final String name;

	/**
	 * The key is fixed per constant, so name and getKey always agree.
	 */
	private I18NKeys(String name) {
		this.name =name;
	}
	@Override
	public String getKey() {
		return name;
	}

	/**
	 * Null until the first call to text; since each enum constant exists once, this property is
	 * shared by every user of that constant.
	 */
	private StringProperty text;
	
	@Override
	public final StringProperty text(){
		if(text==null){
			text = new SimpleStringProperty();
			// refresh runs only when the property is first created, so later calls to text return
			// the same instance without calling it again.
			refresh();
		}
		return text;
	}

}
