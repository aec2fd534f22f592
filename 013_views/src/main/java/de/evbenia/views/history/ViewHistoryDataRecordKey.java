package de.evbenia.views.history;

/** List of possible changes of table descriptions.
 *
 */
public enum ViewHistoryDataRecordKey {
	/**
	 * Ordinals are persisted, and legacy codes map to them, so only append new constants.
	 */
	sectionCreated,
	sectionDeleted,
	sectionRenamed,
	viewCreated,
	viewDeleted,
	viewRenamed,
	viewMoved,
	lineRuleChanged,
	columnRuleChanged,
	variablesChanged,
	layoutChanged,
	subviewAdded,
	subviewRemoved,
	subviewRenamed
}
