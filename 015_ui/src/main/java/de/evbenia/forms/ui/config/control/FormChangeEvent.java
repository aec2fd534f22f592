/*
 * Records one editor change to a widget facade so that it can be reversed and applied again. Each
 * constructor fixes the key and captures the old value or values. The public fields newValue,
 * newValue2, container and name are not set by any constructor. undo() first reads the facade's
 * current state into the new-value fields and then writes the old values back, so that a later
 * redo() has something to restore. redo() then writes those new values. Both methods dispatch on
 * key, and a key without a case reaches only the base class call. getMsg() and toString() turn the
 * key into a displayable message.
 */
package de.evbenia.forms.ui.config.control;

import de.evbenia.core.constants.RGB;
import de.evbenia.core.graphics.Dimension;
import de.evbenia.core.graphics.Rectangle;
import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.I18NMessages;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.undo.AbstractTransaction;
import de.evbenia.forms.ui.config.facades.GroupingFacade;
import de.evbenia.forms.ui.config.facades.IFormattedFacade;
import de.evbenia.forms.ui.config.facades.ImageFacade;
import de.evbenia.forms.ui.config.facades.LabelFacade;
import de.evbenia.forms.ui.config.facades.RectangleFacade;
import de.evbenia.forms.ui.config.facades.RootSectionFacade;
import de.evbenia.forms.ui.config.facades.RuledWidgetFacade;
import de.evbenia.forms.ui.config.facades.SectionFacade;
import de.evbenia.forms.ui.config.facades.SeparatorFacade;
import de.evbenia.forms.ui.config.facades.WidgetFacade;

/**
 * Datatype, which stores changes of the editor.<br>
 */
public class FormChangeEvent extends AbstractTransaction {

  /**
   * The widget which's properties have changed.<br>
   * @see #container
   */
  public WidgetFacade facade;

  /**
   * During a move or resize, this holds the container the facade is not currently in. undo and
   * redo swap it with facade.container, so each call moves the widget across to the other
   * container.
   */
  public SectionFacade container;

  /** The key for the TranslationService.<br> */
  public final FormChangeEventKey key;

  /**
   * The old value of the changed property.<br>
   *
   * @see #newValue
   */
  private Object oldValue;
  /** Change properties new value.<br> */
  public Object newValue;
  /**
   * The second old value of the changed property.<br>
   *
   * @see #newValue2
   */
  private Object oldValue2;
  /** Change properties second new value.<br> */
  public Object newValue2;

  /**
   * Set only by the three-argument constructor for a resized separator, copied from the
   * separator's own flipped flag. When true, undo and redo of a move or resize invert the
   * separator's horizontal flag.
   */
  public boolean flipped;

  /**
   * Swapped with the root section's sizeName on each undo and redo of pageSizeChanged, so it holds
   * the size name the page is not currently using.
   */
  public String name;

  /**
   * Leaves facade null, so facade must be assigned before undo or redo is called for any key that
   * has a case there.
   */
  public FormChangeEvent(FormChangeEventKey key) {
    this.key = key;
  }


  /**
   * Constructor for a {@link FormChangeEvent} which represents a change of a Widget.<br>
   *
   * @param facade the widget which's properties have been changed.
   * @param key see {@link #key}.
   */
  public FormChangeEvent(WidgetFacade facade, FormChangeEventKey key) {
    this(key);
    this.facade = facade;
  }


  /**
   * Constructor for a {@link FormChangeEvent} which represents a change of a Widget with one old value.<br>
   *
   * @param facade the widget which's properties have been changed.
   * @param key see {@link #key}.
   * @param oldValue see {@link #oldValue}.
   */
  public FormChangeEvent(WidgetFacade facade, FormChangeEventKey key, Object oldValue) {
    this(facade, key);
    this.oldValue = oldValue;
    // Only a resize of a separator records flipped; for widgetMoved or any other key it stays
    // false.
    if (key == FormChangeEventKey.widgetResized) {
      if (facade instanceof SeparatorFacade) {
        flipped = ((SeparatorFacade) facade).flipped;
      }
    }
  }


  /**
   * Constructor for a {@link FormChangeEvent} which represents a change of a Widget with two old values.<br>
   *
   * @param facade the widget which's properties have been changed.
   * @param key see {@link #key}.
   * @param oldValue see {@link #oldValue}.
   * @param oldValue2 see {@link #oldValue2}.
   */
  public FormChangeEvent(WidgetFacade facade, FormChangeEventKey key, Object oldValue, Object oldValue2) {
    this(facade, key);
    this.oldValue = oldValue;
    this.oldValue2 = oldValue2;
  }


  /**
   * @return <code>true</code> The event represents a change of a facades. (Which can be undone)
   */
  public boolean hasEvents() {
    // Returns true for every instance, whatever the key.
    return true;
  }


  @Override
  public void undo() {
    // Each case reads the facade's present value into newValue before restoring oldValue, so redo
    // can replay what undo replaced. Example: a label changed from "A" to "B" ends with newValue
    // "B" and the label showing "A" again.
    switch (key) {

      case widgetCreated:
      case widgetCopied:
        // A created or copied widget is hidden rather than removed, so redo can show the same
        // object again.
        facade.setHidden(true);
        break;

      case widgetDeleted:
        facade.undelete(true);
        break;

      case widgetMoved:
      case widgetResized:
        SectionFacade oldContainer = container;
        // Trades places: container takes the facade's current parent and the facade goes back to
        // the stored one.
        container = facade.container;
        facade.container = oldContainer;
        // The current bounds are captured before resetBounds overwrites them; they are the ones
        // redo restores.
        newValue = facade.getRelBounds();

        if (facade instanceof SeparatorFacade) {
          if (flipped) {
            boolean oldHori = ((SeparatorFacade) facade).horizontal;
            ((SeparatorFacade) facade).horizontal = !oldHori;

            facade.requestSelection = 4;
          }
        }

        // For move and resize, oldValue must be a Rectangle, or this cast throws.
        facade.resetBounds((Rectangle) oldValue);
        break;

      case labelTextChanged:
        newValue = ((LabelFacade) facade).text;
        ((LabelFacade) facade).resetText((String) oldValue);
        break;

      case pageSizeChanged:
        newValue = facade.getSize();
        ((RootSectionFacade) facade).resetPageSize((Dimension) oldValue);
        // Swapped through a local variable, so name and sizeName trade values; the same three
        // lines in redo swap them back.
        String name = this.name;
        this.name = ((RootSectionFacade) facade).sizeName;
        ((RootSectionFacade) facade).sizeName = name;
        break;

      case ruleChanged:
        newValue = ((RuledWidgetFacade) facade).getRuleManager().getText();
        ((RuledWidgetFacade) facade).setText((String) oldValue);
        break;

      case color1Changed:
        // The facade's concrete type decides what color1 means: the top colour of a rectangle, the
        // line colour of a separator, or the foreground of a formatted facade. Any other type is
        // left unchanged, and newValue keeps its earlier content.
        if (facade instanceof RectangleFacade) {
          newValue = ((RectangleFacade) facade).topColor;
          ((RectangleFacade) facade).topColor = (RGB) oldValue;
        } else if (facade instanceof SeparatorFacade) {
          newValue = ((SeparatorFacade) facade).lineColor;
          ((SeparatorFacade) facade).lineColor = (RGB) oldValue;
        } else if (facade instanceof IFormattedFacade) {
          newValue = ((IFormattedFacade) facade).getFgColor();
          ((IFormattedFacade) facade).setColor((RGB) oldValue, true, false);
        }
        break;

      case color2Changed:
        if (facade instanceof RectangleFacade) {
          newValue = ((RectangleFacade) facade).bottomColor;
          ((RectangleFacade) facade).bottomColor = (RGB) oldValue;
        } else if (facade instanceof IFormattedFacade) {
          newValue = ((IFormattedFacade) facade).getBgColor();
          ((IFormattedFacade) facade).setColor((RGB) oldValue, false, false);
        }
        break;

      case orientationChanged:
        newValue = ((RectangleFacade) facade).horizontal;
        ((RectangleFacade) facade).horizontal = (Boolean) oldValue;
        break;

      case lineWidthChanged:
        newValue = ((SeparatorFacade) facade).width;
        ((SeparatorFacade) facade).width = (Integer) oldValue;
        break;

      case imageCreated:
        newValue = ((ImageFacade) facade).id;
        ((ImageFacade) facade).id = (Integer) oldValue;
        break;

      case styleChanged:
        newValue = ((IFormattedFacade) facade).getStyle();
        ((IFormattedFacade) facade).setStyle((Integer) oldValue);
        break;

      case heightChanged:
        newValue = ((IFormattedFacade) facade).getCharHeight();
        ((IFormattedFacade) facade).setCharHeight((Integer) oldValue, false);
        break;

      case alignmentChanged:
        // Horizontal and vertical alignment are saved as a pair and restored from oldValue and
        // oldValue2, which only the four-argument constructor sets.
        newValue = ((IFormattedFacade) facade).getHAlignment();
        newValue2 = ((IFormattedFacade) facade).getVAlignment();
        ((IFormattedFacade) facade).setAlignment((Integer) oldValue, (Integer) oldValue2, false, false);
        break;

      // Undoing a grouping calls unGroup(true) and undoing an ungrouping calls unGroup(false);
      // redo uses the opposite flags.
      case widgetsGrouped:
        ((GroupingFacade) facade).unGroup(true);
        break;

      case widgetsUngrouped:
        ((GroupingFacade) facade).unGroup(false);
        break;
    }

    // The base class undo runs after the facade is restored; redo calls the base class first,
    // mirroring this order.
    super.undo();
  }


  @Override
  public void redo() {
    super.redo();
    switch (key) {

      case widgetCreated:
      case widgetCopied:
        facade.setHidden(false);
        break;

      case widgetDeleted:
        facade.undelete(false);
        break;

      case widgetMoved:
      case widgetResized:

        // Here the separator is flipped before the container swap, the reverse of the order in
        // undo. The bounds come from newValue as captured by the last undo.
        if (facade instanceof SeparatorFacade) {
          if (flipped) {
            boolean oldHori = ((SeparatorFacade) facade).horizontal;
            ((SeparatorFacade) facade).horizontal = !oldHori;

            facade.requestSelection = 4;
          }
        }

        SectionFacade oldContainer = container;
        container = facade.container;
        facade.container = oldContainer;

        facade.resetBounds((Rectangle) newValue);
        break;

      case labelTextChanged:
        ((LabelFacade) facade).resetText((String) newValue);
        break;

      case pageSizeChanged:
        ((RootSectionFacade) facade).resetPageSize((Dimension) newValue);
        String name = this.name;
        this.name = ((RootSectionFacade) facade).sizeName;
        ((RootSectionFacade) facade).sizeName = name;
        break;

      case ruleChanged:
        ((RuledWidgetFacade) facade).setText((String) newValue);
        break;

      case color1Changed:
        if (facade instanceof RectangleFacade) {
          ((RectangleFacade) facade).topColor = (RGB) newValue;
        } else if (facade instanceof SeparatorFacade) {
          ((SeparatorFacade) facade).lineColor = (RGB) newValue;
        } else if (facade instanceof IFormattedFacade) {
          ((IFormattedFacade) facade).setColor((RGB) newValue, true, false);
        }

        break;

      case color2Changed:
        if (facade instanceof RectangleFacade) {
          ((RectangleFacade) facade).bottomColor = (RGB) newValue;
        } else if (facade instanceof IFormattedFacade) {
          ((IFormattedFacade) facade).setColor((RGB) newValue, false, false);
        }
        break;

      case orientationChanged:
        ((RectangleFacade) facade).horizontal = (Boolean) newValue;
        break;

      case lineWidthChanged:
        ((SeparatorFacade) facade).width = (Integer) newValue;
        break;

      case imageCreated:
        ((ImageFacade) facade).id = (Integer) newValue;
        break;

      case styleChanged:
        ((IFormattedFacade) facade).setStyle((Integer) newValue);
        break;

      case heightChanged:
        ((IFormattedFacade) facade).setCharHeight((Integer) newValue, false);
        break;

      case alignmentChanged:
        ((IFormattedFacade) facade).setAlignment((Integer) newValue, (Integer) newValue2, false, false);
        break;

      case widgetsGrouped:
        ((GroupingFacade) facade).unGroup(false);
        break;

      case widgetsUngrouped:
        ((GroupingFacade) facade).unGroup(true);
        break;
    }
  }


  public II18nMsg getMsg() {
    switch (key) {

      case ruleChanged:
        // Only ruleChanged gets a message with an argument. The rule text is read from the facade
        // when the message is built, not when the change happened.
        return new I18NMessage(key, new Object[] {((RuledWidgetFacade) facade).getText()});

      default:
        // Every other key is its own message, since the enum implements II18nMsg.
        return key;
    }
  }


  @Override
  public String toString() {
    // Resolved through I18NMessages on every call, so the text follows the facade's current rule
    // text.
    return I18NMessages.getMessage(getMsg());
  }
}
