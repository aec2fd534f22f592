/*
 * Enumerates the text keys of this module. Each constant holds a dotted key grouped by screen or
 * dialog and exposes its text through the II18nMsg contract as a StringProperty that is created on
 * first use.
 */
package de.evbenia.model.ui;

import de.evbenia.core.logging.II18nMsg;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/****************************************************************************************
 * Class for all i18-Keys from the model.ui project.
 * 
 * Contains all keys for context-specific texts too.
 * 
 *****************************************************************************************/

public enum I18NKeys  implements II18nMsg
{
	/** Tab MetaModel Editor */
	columnCopyNo						("TabMM.columnCopyNo"),							// 0
	columnCopyYes						("TabMM.columnCopyYes"),						// 1
	columnHistoryNo						("TabMM.columnHistoryNo"),
	columnHistoryYes					("TabMM.columnHistoryYes"),
	columnHistoryLast					("TabMM.columnHistoryLast"),

	/** Model History Dialog */
	loadHistoryTask						("ModelHistoryDialog.loadingHistory"),

	/** MetaModel Modifier */
	activateRulesTask					("MetaModelModifier.activateRules"),
	implementChangesTask				("MetaModelModifier.implementChanges"),
	removeUserTypeTask					("MetaModelModifier.removeUserType"),
	convertPropertyTypeTask				("MetaModelModifier.convertPropertyType"),
	
	/** Meta Model Controller */
	multiUser							("MMEditorController.multiUser"),
	newTypeName							("MMEditorController.newTypeName"),
	confirmMMChanges					("MMEditorController.confirmMMChanges"),
	denyMMChanges						("MMEditorController.denyMMChanges"),
	
	/** Navigation Rules */
	navRuleAllTypesTitle				("NavRuleProposalDialog.allTypesTitle"),
	/** Navigation Rules Dashboard Labels */
	undoText							("NavRuleDashboard.undoText"),
	/** Assistant */
	assistant							("NavRuleAssistant"),
	errorPattern						("NavRuleAssistant.errorPattern");
		


	/**
	 * Stays null until text() is first called, then lives as long as the constant. Each enum
	 * constant exists once, so every caller of text() on it shares this one property.
	 */
	private StringProperty text;
	/**
	 * Holds the dotted key, not the constant name: name() on columnCopyNo returns columnCopyNo,
	 * while this field holds TabMM.columnCopyNo.
	 */
	public final String name;
		
	I18NKeys(String name) 
	{
		this.name = name;
	}

    public String getKey() 
	{
        return name;
    }

	@Override
	public final StringProperty text() 
	{
        // refresh() runs only when the property is first created, and later calls hand back the
        // same instance without calling it again.
        if (text == null) 
        {
            text = new SimpleStringProperty();
            refresh();
        }
        return text;
    }
}
