/*
 * Maps each constant to one localized-message key string, which getKey returns unchanged. Each
 * constant also owns a StringProperty that text() creates on its first call, invoking the
 * inherited refresh() at that point. Every caller of text() on the same constant then gets that
 * same property.
 */
package de.evbenia.model;

import de.evbenia.core.logging.II18nMsg;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public enum I18NKeys implements II18nMsg {

	/**
	 * Keys are dotted, and the part before the dot groups them by the area that uses them: base
	 * types, boolean labels, table change events, meta model labels, navigation rule tokens,
	 * loaders and savers, history archiving and data records.
	 */
	stringType("BaseTypeFactory.stringType"),
	integerType("BaseTypeFactory.integerType"),
	decimalType("BaseTypeFactory.decimalType"),
	booleanType("BaseTypeFactory.booleanType"),
	dateType("BaseTypeFactory.dateType"),
	imageType("BaseTypeFactory.imageType"),
	trueValue("BooleanElement.trueValue"),
	falseValue("BooleanElement.falseValue"),
	uniqueOptional("PropertyDefinition.uniqueOptional"),
	uniqueMandatory("PropertyDefinition.uniqueMandatory"),
	createElement("TableChangeEvent.createElement"),
	createMultipleElements("TableChangeEvent.createMultipleElements"),
	deleteElement("TableChangeEvent.deleteElement"),
	deleteMultipleElements("TableChangeEvent.deleteMultipleElements"),
	setValue("TableChangeEvent.setValue"),
	setMultipleValues("TableChangeEvent.setMultipleValues"),
	longTextEllipse("TableChangeEvent.longTextEllipse"),
	pasteText("TableChangeEvent.pasteText"),
	copyElement("TableChangeEvent.copyElement"),
	deepCopyElement("TableChangeEvent.deepCopyElement"),
	cutElement("TableChangeEvent.cutElement"),
	cutMultipleElements("TableChangeEvent.cutMultipleElements"),
	cutMultipleElementsFrom("TableChangeEvent.cutMultipleElementsFrom"),
	cutFromMultipleElements("TableChangeEvent.cutFromMultipleElements"),
	linkElement("TableChangeEvent.linkElement"),
	replaceElement("TableChangeEvent.replaceElement"),
	linkMultipleElements("TableChangeEvent.linkMultipleElements"),
	linkMultipleElementsTo("TableChangeEvent.linkMultipleElementsTo"),
	linkToMultipleElements("TableChangeEvent.linkToMultipleElements"),
	ifRelated("TableChangeEvent.ifRelated"),
	ifUnrelated("TableChangeEvent.ifUnrelated"),
	importData("TableChangeEvent.importData"),
	typeLabel("MetaModel.typeLabel"),
	property("MetaModel.property"),
	relation("MetaModel.relation"),
	firstType("MetaModel.firstType"),
	firstProperty("MetaModel.firstProperty"),
	/**
	 * The constant names carry a Token suffix while their keys use the bare operator name, so
	 * equalsToken maps to NavRuleTokens.equals.
	 */
	equalsToken("NavRuleTokens.equals"),
	containsToken("NavRuleTokens.contains"),
	startsWithToken("NavRuleTokens.startsWith"),
	endsWithToken("NavRuleTokens.endsWith"),
	gteToken("NavRuleTokens.gte"),
	gtToken("NavRuleTokens.gt"),
	lteToken("NavRuleTokens.lte"),
	ltToken("NavRuleTokens.lt"),
	nEqualsToken("NavRuleTokens.nEquals"),
	nContainsToken("NavRuleTokens.nContains"),
	nStartsWithToken("NavRuleTokens.nStartsWith"),
	nEndsWithToken("NavRuleTokens.nEndsWith"),
	addedTo("NavRuleTokens.addedTo"),
	subtract("NavRuleTokens.subtract"),
	divideBy("NavRuleTokens.divideBy"),
	multiplyBy("NavRuleTokens.multiplyBy"),
	andOperand("NavRuleTokens.andOperand"),
	orOperand("NavRuleTokens.orOperand"),
	notADate("DateFormatter.notADate"),
	tablesLoadTask("TablesLoader.loadTask"),
	tablesInitTask("TablesLoader.initTask"),
	filterLoadTask("ParametricFiltersLoader.loadTask"),
	saveFilterDesc("ParametricFiltersSaver.desc"),
	histLoadTask("HistoryLogLoader.loadTask"),
	histInitTask("HistoryLogLoader.initTask"),
	mmLoadTask("MetaModelLoader.loadTask"),
	mmInitTask("MetaModelLoader.initTask"),
	saveMMDesc("MetaModelSaver.desc"),
	varLoadTask("VariablesLoader.loadTask"), 
	saveVarDesc("VariablesSaver.desc"), 
	nothingToArchive("ArchiveHistoryHandler.nothingToArchive"),
	cannotWriteArchive("ArchiveHistoryHandler.cannotWriteArchive"),
	successfullySaved("ArchiveHistoryHandler.successfullySaved"),
	/**
	 * chTypeCreated and histCreated share the key DataRecord.created, and chTypeDeleted and
	 * histDeleted share DataRecord.deleted, so each pair yields the same key while remaining
	 * distinct constants with separate text properties.
	 */
	chTypeCreated("DataRecord.created"),
	chTypeDeleted("DataRecord.deleted"),
	chTypeSet("DataRecord.set"),
	chTypeLinked("DataRecord.linked"),
	chTypeCut("DataRecord.cut"),
	histCreated("DataRecord.created"),
	histDeleted("DataRecord.deleted"),
	histReplace("DataRecord.replace"),
	setCurrent("DataRecord.setCurrent"),
	histReplaceWProp("DataRecord.replaceWithProp"),
	histLink("DataRecord.link"),
	histLinkWProp("DataRecord.linkWithProp"),
	histRemove("DataRecord.remove"),
	histRemoveWProp("DataRecord.removeWithProp"),
	histInsertBefore("DataRecord.insertBefore"),
	histInsertBeforeWProp("DataRecord.insertBeforeWithProp"),
	histInsertAfter("DataRecord.insertAfter"),
	histInsertAfterWProp("DataRecord.insertAfterWithProp");

	
	/**
	 * Public and final, set once by the constructor; getKey returns exactly this string.
	 */
	public final String name;
	    
	/**
	 * Null until the first call to text(); since each enum constant exists once, all callers of
	 * text() on a constant share this one property.
	 */
	private StringProperty text;

	/** constructor for I18NKeys. */
    I18NKeys(final String name) {
        this.name = name;
    }

    /** {@inheritDoc} */
    @Override
    public String getKey() {
        return name;
    }
    
    /** {@inheritDoc} */
	@Override
	public final StringProperty text() {
    	// Only the first call creates the property and calls refresh(); later calls return the
    	// same instance without calling refresh() again from here.
    	if (text == null) {
    		text = new SimpleStringProperty();
    		refresh();
    	}
    	return text;
	}


}
