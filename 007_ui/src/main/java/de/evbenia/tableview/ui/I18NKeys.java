/*
 * Each constant carries a dotted message key, a dialog or view name then an entry name, and
 * implements II18nMsg. getKey returns that key, and text() hands out one lazily created
 * StringProperty per constant, filled by the interface's refresh() the first time it is requested.
 */
package de.evbenia.tableview.ui;

import de.evbenia.core.logging.II18nMsg;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * <p>Keys for messages</p>
 *
 */
public enum I18NKeys implements II18nMsg {
    importView("ViewImport.importView"),
    deleteView("ViewExplorer.deleteView"),
    copyView("ViewExplorer.copyView"),
    tempColumnName("ColumnConfig.tempColumnName"),
    lineTitle("LineRule.title"),
    noEdit("LinePermissionPopup.noEdit"),
    existing("LinePermissionPopup.existing"),
    alsoNew("LinePermissionPopup.alsoNew"),
    filterSaveConfirm("FilterDialog.filterSaveConfirm"),
    filterGroupingOr("FilterDialog.OR"),
    filterGroupingAnd("FilterDialog.AND"),
    filterCascadeTypeIntermediates("FilterDialog.filterCascadeTypeIntermediates"),
    filterCascadeTypeFull("FilterDialog.filterCascadeTypeFull"),
    hiddenText("ModelTreeTableView.hidden"),
    errorText("ModelTreeTableView.error"),
    statusText("ModelTreeTableView.statusText"),
    viewActionDelete("TableViewActions.delete"),
    viewActionCutParent("TableViewActions.cutFromLineAbove"),
    viewActionCut("TableViewActions.cut"),
    viewActionCopy("TableViewActions.viewActionCopy"),
    viewActionLink("TableViewActions.viewActionLink"),
    viewActionLinkSibling("TableViewActions.viewActionLinkSibling"),
    viewActionLinkReplace("TableViewActions.viewActionLinkReplace"),
    exportViewSaveProblem("TableViewActions.exportViewSaveProblem"),
    importViewLoadProblem("TableViewActions.importViewLoadProblem"),
    importViewNoLoader("TableViewActions.importViewNoLoader"),
    multiple("NewDataElementsJob.multiple"),
    exportDialogSuccess("ExportDataDialog.success")
    ;

    /**
     * Public final key string, set once by the constructor; getKey returns it unchanged.
     */
    public final String name;
    /**
     * Stays null until the first text() call; because enum constants are single instances, every
     * caller of text() shares this one property.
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
        if (text == null) {
            text = new SimpleStringProperty();
            refresh();
        }
        return text;
    }
}
