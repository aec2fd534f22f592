/*
 * Maps message identifiers to keys in a resource bundle, one enum constant per message. Each
 * constant stores its key string and returns it through getKey for the II18nMsg contract. Each
 * constant also lazily creates one StringProperty, whose value is set by the refresh method
 * declared by that interface.
 */
package de.evbenia.importing;

import de.evbenia.core.logging.II18nMsg;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * <p>
 * This enumeration contains identifiers to access
 * messages for a certain locale from a resource bundle.
 * </p>
 * 
 */
public enum I18NKeys implements II18nMsg {
	/**
	 * Each key string starts with the name of the class that uses the message, such as
	 * ImportSchemeManager or CellStatus, followed by a dot and the message name.
	 */
	schemeFileNotFound("ImportSchemeManager.schemeFileNotFound"), //
	schemeXMLProblem("ImportSchemeManager.schemeXMLProblem"), //
	schemeSaveProblem("ImportSchemeManager.schemeSaveProblem"),
	emptyScheme("ImportSchemeManager.emptyScheme"),
	readingData ("ImportDataManager.readingData"),
	cannotOpenFile("ImportDataManager.cannotOpenFile"),
	findElements("ImportDataManager.findElements"),
	assignElements("ImportDataManager.assignElements"),
	assignRelations("ImportDataManager.assignRelations"),
	doubleMergeCriteria ("ImportDataManager.doubleMergeCriteria"),
	mergeData("ImportModelMerger.mergeData"),
	applyChanges("ImportModelMerger.applyChanges"),
	problems ("ImportModelMerger.problems"),
	importError("ImportModelMerger.importError"),
	importErrorLine("ImportModelMerger.importErrorLine"),
	cannotUnrelate("ImportModelMerger.cannotUnrelate"),
	importFailed ("ImportSchemeController.importFailed"),
	noData ("ImportSchemeController.noData"),
	lineIsSuspect("CellStatus.lineIsSuspect"),
	lineIsIgnored("CellStatus.lineIsIgnored"),
	cutFromParent("CellStatus.cutFromParent"),
	keepExisting("CellStatus.keepExisting"),
	suspectCandidate("CellStatus.suspectCandidate"),
	emptyRule("CellStatus.emptyRule"),
	emptyText("CellStatus.emptyText"),
	emptyMergeCriteria("CellStatus.emptyMergeCriteria"),
	elementWillBeCut("CellStatus.elementWillBeCut"),
	allElementsWillBeCut("CellStatus.allElementsWillBeCut"),
	allElementsAlreadyRelated("CellStatus.allElementsAlreadyRelated"),
	elementWillBeAdded("CellStatus.elementWillBeAdded"),
	newElementsWillBeIgnored("CellStatus.newElementsWillBeIgnored"),
	newElementsWillBeCreated("CellStatus.newElementsWillBeCreated"),
	dontRelate("CellStatus.dontRelate"),
	autoJoined("CellStatus.autoJoined"),
	lineElementReused("CellStatus.lineElementReused"),
	matchCandidatesNoBase("CellStatus.matchCandidatesNoBase"),
	relationWillBeReplaced("CellStatus.relationWillBeReplaced"),
	noChange("CellStatus.noChange"),
	creationOfNewIsSwitchedOff("CellStatus.creationOfNewIsSwitchedOff"),
	assignToNewlyCreatedCandidate("CellStatus.assignToNewlyCreatedCandidate"),
	assignToNewlyCreated("CellStatus.assignToNewlyCreated"),
	willOverwriteText("CellStatus.willOverwriteText"),
	matchCandidatesAvailable("CellStatus.matchCandidatesAvailable"),
	showOnlyIsSet("CellStatus.showOnlyIsSet"),
	textChangeTo("CellStatus.textChangeTo"),
	/**
	 * The bundle key ends in dontCreateRelated, not in the constant name, so the bundle must hold
	 * that string for this constant to resolve.
	 */
	dontCreateRelLabel("CellStatus.dontCreateRelated"),
	noMergeCriteriaForRelation("CellStatus.noMergeCriteriaForRelation"),
	noMatchFound("CellStatus.noMatchFound");
	
	/**
	 * Differs from the enum's built-in name() method: for schemeFileNotFound, name() returns
	 * "schemeFileNotFound" while this field holds "ImportSchemeManager.schemeFileNotFound".
	 */
	public final String name;
	/**
	 * Stays null until the first text() call; because it sits on an enum constant, every caller of
	 * that constant shares it.
	 */
	private StringProperty text;
	
	private I18NKeys(String name) {
		this.name = name;
	}
	
	@Override
	public String getKey() {
		return name;
	}
	
	@Override
    public final StringProperty text() {
		// Create and fill the property once; later calls return the same instance, so anything
		// bound to it keeps using that one property.
		if (text == null) {
		    text = new SimpleStringProperty();
			refresh();
		}
	    return text;
    }
}
