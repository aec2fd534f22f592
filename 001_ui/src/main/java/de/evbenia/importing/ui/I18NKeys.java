/*
 * Lists the importer UI's message keys, each constant holding a lookup key whose prefix groups it
 * by area: import controller dialogs, scheme transactions and preview actions. getKey returns that
 * key, and text() lazily builds one observable string per constant, then calls the refresh()
 * inherited from II18nMsg on it.
 */
package de.evbenia.importing.ui;

import de.evbenia.core.logging.II18nMsg;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public enum I18NKeys implements II18nMsg {
	previewTitle("ImportController.title"),
	loadData("ImportController.loadTask"),
	noData("ImportController.noDataOnClibboard"),
	newTypeOnTheFly("ImportController.newTypeOnTheFly"),
	renameTypeOnTheFly("ImportController.renameTypeOnTheFly"),
	newPropOnTheFly("ImportController.newPropOnTheFly"),
	renamePropOnTheFly("ImportController.renamePropOnTheFly"),
	cannotRelateExistingTypes("ImportController.cannotRelateExistingTypes"),
	confirmNewPropInExistingType("ImportController.confirmNewPropInExistingType"),
	confirmMMUpdateFromScheme("ImportController.confirmMMUpdateFromScheme"),
	overridePreview("ImportController.confirmOverriding"),
	confirmMMSaving("ImportController.confirmMMSaving"),
	 
	setType("ImportSchemeTransactions.setType"),
	renameType("ImportSchemeTransactions.renameType"),
	replaceType("ImportSchemeTransactions.replaceType"),
	newType("ImportSchemeTransactions.newType"),
	confirmType("ImportSchemeTransactions.confirmType"),
	setPropertyMapping("ImportSchemeTransactions.setPropertyMapping"),
	changeMergeCriterion("ImportSchemeTransactions.changeMergeCriterion"),
	takeoverMM("ImportSchemeTransactions.takeoverMM"),
	useFirstRowHeadings("ImportSchemeTransactions.useFirstRowHeadings"),
	createProp("ImportSchemeTransactions.createProp"),
	removeProp("ImportSchemeTransactions.removeProp"),
	setPropName("ImportSchemeTransactions.setPropName"),
	setTypeName("ImportSchemeTransactions.setTypeName"),
	
	keepElement("DMPreviewActions.keepElement"),
	undoKeep("DMPreviewActions.undoKeep"),
	newElement("DMPreviewActions.newElement"),
	selectAssignTo("DMPreviewActions.selectAssignTo"),
	assignToMulti("DMPreviewActions.assignToMulti"),
	doRelate("DMPreviewActions.doRelate"),
	donotRelate("DMPreviewActions.dontRelate"),
	unassign("DMPreviewActions.unassign"),
	dontCreateRelated("DMPreviewActions.dontCreateRelated"),
	dontCreateRelatedUndo("DMPreviewActions.dontCreateRelatedUndo"),
	showElementInRefView("DMPreviewActions.showElementInRefView"),
	showCandidateInRefView("DMPreviewActions.showCandidateInRefView"),
	selectCandidatesInRefView("DMPreviewActions.selectCandidatesInRefView"),
	activateAgain("DMPreviewActions.activateAgain"),
	ignoreLine("DMPreviewActions.ignoreLine");
	
	/**
	 * This is the lookup key, not the constant's own name: previewTitle.name() yields
	 * "previewTitle" while this field holds "ImportController.title". The suffix need not match
	 * the constant either, as donotRelate maps to a key ending in dontRelate.
	 */
	public final String name;
	
	/**
	 * Stays null until text() is first called. Each constant exists only once, so every caller of
	 * that constant shares this property.
	 */
	private StringProperty text;
	
	I18NKeys(final String name) {
		this.name = name;
	}

	@Override
	public String getKey() {
		return name;
	}

	@Override
	public final StringProperty text() {
		// text() calls refresh() only on its first call, right after creating the property. Every
		// later call returns that same instance unchanged.
		if (text == null) {
			text = new SimpleStringProperty();
			refresh();		
		}
		return text;
	}
}
