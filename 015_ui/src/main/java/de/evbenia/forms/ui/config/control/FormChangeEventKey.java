/*
 * Lists the kinds of form editor change and gives each one a message key for lookup. Each constant
 * also serves as the message itself, so FormChangeEvent can return it directly. Its text property
 * is built lazily, once per constant.
 */
package de.evbenia.forms.ui.config.control;

import de.evbenia.core.logging.II18nMsg;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public enum FormChangeEventKey implements II18nMsg {
  widgetCreated("FormChangeEvent.widgetCreated.Text"),
  widgetCopied("FormChangeEvent.widgetCopied.Text"),
  widgetDeleted("FormChangeEvent.widgetDeleted.Text"),
  widgetMoved("FormChangeEvent.widgetMoved.Text"),
  widgetResized("FormChangeEvent.widgetResized.Text"),
  pageSizeChanged("FormChangeEvent.pageSizeChanged.Text"),
  labelTextChanged("FormChangeEvent.labelTextChanged.Text"),
  ruleChanged("FormChangeEvent.ruleChanged.Text"),
  /**
   * This key and those from typeDropped onward have no case in FormChangeEvent's undo or redo, so
   * for them only the base transaction's undo and redo run.
   */
  ruleDropped("FormChangeEvent.ruleDropped.Text"),
  color1Changed("FormChangeEvent.color1Changed.Text"),
  color2Changed("FormChangeEvent.color2Changed.Text"),
  orientationChanged("FormChangeEvent.orientationChanged.Text"),
  lineWidthChanged("FormChangeEvent.lineWidthChanged.Text"),
  imageCreated("FormChangeEvent.imageCreated.Text"),
  styleChanged("FormChangeEvent.styleChanged.Text"),
  heightChanged("FormChangeEvent.heightChanged.Text"),
  alignmentChanged("FormChangeEvent.alignmentChanged.Text"),
  widgetsGrouped("FormChangeEvent.widgetsGrouped.Text"),
  widgetsUngrouped("FormChangeEvent.widgetsUngrouped.Text"),
  typeDropped("FormChangeEvent.typeDropped.Text"),
  viewDropped("FormChangeEvent.viewDropped.Text"),
  columnAdded("FormChangeEvent.columnAdded.Text"),
  columnRemoved("FormChangeEvent.columnRemoved.Text"),
  columnLockChanged("FormChangeEvent.columnLockChanged.Text"),
  columnWidthChanged("FormChangeEvent.columnWidthChanged.Text"),
  lineAdded("FormChangeEvent.lineAdded.Text"),
  lineRemoved("FormChangeEvent.lineRemoved.Text"),
  lineLockChanged("FormChangeEvent.lineLockChanged.Text"),
  lineHeightChanged("FormChangeEvent.lineHeightChanged.Text"),
  marginsChanged("FormChangeEvent.marginsChanged.Text"),
  cellAlignmentChanged("FormChangeEvent.cellAlignmentChanged.Text"),
  spanned("FormChangeEvent.spanned.Text"),
  spanCleared("FormChangeEvent.spanCleared.Text"),
  widgetDocked("FormChangeEvent.widgetDocked.Text"),
  widgetUnDocked("FormChangeEvent.widgetUnDocked.Text"),
  cellColorChanged("FormChangeEvent.cellColorChanged.Text");
  /**
   * Each name follows the pattern FormChangeEvent.<constant>.Text and is what getKey returns for
   * lookup.
   */
  public final String name;
  /**
   * Belongs to the constant, so all events with the same key share it. It stays null until text()
   * is first called.
   */
  private StringProperty text;

  private FormChangeEventKey(String name) {
    this.name = name;
  }

  @Override
  public String getKey() {
    return name;
  }

  @Override
  public StringProperty text() {
    // Created on first access and filled through refresh(), so bindings stay attached.
    if (text == null) {
      text = new SimpleStringProperty();
      refresh();
    }
    // Later calls return this same property instance instead of creating a new one.
    return text;
  }
}
