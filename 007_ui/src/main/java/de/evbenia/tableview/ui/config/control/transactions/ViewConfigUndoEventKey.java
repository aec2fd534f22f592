/*
 * Defines the undo/redo action kinds for view configuration changes, each tied to a message key
 * string. The transaction classes switch on these constants to choose what undo and redo do, and
 * return them as their II18nMsg description. text() builds a per-constant StringProperty on first
 * use and fills it through refresh().
 */
package de.evbenia.tableview.ui.config.control.transactions;

import de.evbenia.core.logging.II18nMsg;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Association between a certain action and its unchanging linguistic description.
 */
public enum ViewConfigUndoEventKey implements II18nMsg {

	/**
	 * Each argument is the message key that getKey returns.
	 */
	lineDeleted		("ViewConfigChangeEvent.lineDeleted"),
	lineMoved		("ViewConfigChangeEvent.lineMoved"),
	lineRuleChanged	("ViewConfigChangeEvent.lineRuleChanged"),
	/**
	 * The key string spells "Colour", so renaming the constant leaves the message lookup
	 * unchanged.
	 */
	lineColorChanged("ViewConfigChangeEvent.lineColourChanged"),
	lineEditabilityChanged("ViewConfigChangeEvent.lineEditabilityChanged"),
	hlCreated		("ViewConfigChangeEvent.hlCreated"),
	hlDeleted		("ViewConfigChangeEvent.hlDeleted"),
	hlNameChanged	("ViewConfigChangeEvent.hlNameChanged"),
	hlSequenceChanged("ViewConfigChangeEvent.hlSequenceChanged"),
	hlWidthChanged	("ViewConfigChangeEvent.hlWidthChanged"),
	hlFixChanged	("ViewConfigChangeEvent.hlFixChanged"),
	columnContainerChanged("ViewConfigChangeEvent.columnContainerChanged"),
	columnRuleRemoved("ViewConfigChangeEvent.columnRuleRemoved"),
	columnAlignmentChanged("ViewConfigChangeEvent.columnAlignmentChanged"),
	columnEditableChanged("ViewConfigChangeEvent.columnEditableChanged"),
	columnFormatChanged("ViewConfigChangeEvent.columnFormatChanged"),
	no0ValuesChanged("ViewConfigChangeEvent.no0ValuesChanged"),
	columnMultilineChanged("ViewConfigChangeEvent.columnMultilineChanged"),
	columnSequenceChanged("ViewConfigChangeEvent.columnSequenceChanged"),
	columnRuleChanged("ViewConfigChangeEvent.columnRuleChanged"),
	columnRuleDrop("ViewConfigChangeEvent.columnRuleDrop"),
	descriptionChanged("ViewConfigChangeEvent.descriptionChanged"),
	responsibleChanged("ViewConfigChangeEvent.responsibleChanged"),
	subviewCreated	("ViewConfigChangeEvent.subviewCreated"),
	subviewDeleted	("ViewConfigChangeEvent.subviewDeleted"),
	subviewNameChanged("ViewConfigChangeEvent.subviewNameChanged"),
	basedOnChanged("ViewConfigChangeEvent.basedOnChanged"),
	columnActionChanged("ViewConfigChangeEvent.columnActionChanged"),
	linkRuleChanged   ("ViewConfigChangeEvent.linkRuleChanged"),


	;
	
	/**
	 * This field differs from Enum.name(): lineColorChanged.name() gives "lineColorChanged", while
	 * this field gives "ViewConfigChangeEvent.lineColourChanged".
	 */
	public final String name;
	private StringProperty text;
	
	private ViewConfigUndoEventKey(String name) {
		this.name = name;
	}
	
	public String getKey() {
		return name;
	}
	
	@Override
	public final StringProperty text() {
		// The property is created and filled only on the first call. Later calls return the same
		// instance, so bindings made to it stay attached.
		if(text==null) {
			text 	= new SimpleStringProperty();
			refresh();
		}
		return text;
	}
	

}
