/*
 * Represents a rectangle widget filled with a gradient between a top and a bottom color, with an
 * orientation flag and an aspect-ratio lock. refresh reads these from a RectangleDescription and
 * update writes them back, saving a null color as an empty string. Color and orientation changes
 * are reported to the controller and fire a modification event.
 */
package de.evbenia.forms.ui.config.facades;

import de.evbenia.core.constants.RGB;
import de.evbenia.views.forms.old.entities.RectangleDescription;
import de.evbenia.views.forms.old.entities.WidgetDescription;
import de.evbenia.forms.ui.IImageNames;

public class RectangleFacade extends WidgetFacade implements IImageNames
{
  // default gradient colors
  public RGB topColor = RECTANGLE_INITIAL_TOP_COLOR;
  public RGB bottomColor = RECTANGLE_INITIAL_BOTTOM_COLOR;
  public boolean horizontal;
  public boolean lockedAspectRatio;

  public RectangleFacade(SectionFacade container, RectangleDescription desc)
  {
    super(container, desc);
  }

  @Override
  public void refresh()
  {
    super.refresh();
    RectangleDescription desc2 = (RectangleDescription) desc;
    if (desc2 != null)
    {
      topColor = new RGB(desc2.topColor);
      bottomColor = new RGB(desc2.bottomColor);
      horizontal = desc2.horizontal;
      lockedAspectRatio = desc2.lockedAspectRatio;
    }
  }

  @Override
  public RectangleFacade getCopy()
  {
    // The copy is placed in the root section without a description and gets its own color objects
    // through getCopy.
    RectangleFacade copy = new RectangleFacade(getController().rootFacade,null);
    copy.topColor = (topColor != null) ? topColor.getCopy() : null;
    copy.bottomColor = (bottomColor != null) ? bottomColor.getCopy() : null;
    copy.horizontal = horizontal;
    copy.lockedAspectRatio = lockedAspectRatio;
    return copy;
  }

  @Override
  public void update()
  {
    super.update();
    RectangleDescription desc2 = (RectangleDescription) desc;
    desc2.topColor = (topColor != null) ? topColor.getColorStringForSave() : "";
    desc2.bottomColor = (bottomColor != null) ? bottomColor.getColorStringForSave() : "";
    desc2.horizontal = horizontal;
    desc2.lockedAspectRatio = lockedAspectRatio;
  }
 
  @Override
  protected WidgetDescription getNewDescription()
  {
    return new RectangleDescription();
  }

  public void setColor(RGB color, boolean isTopColor)
  {
    RGB oldc;
    if (isTopColor)
    {
      oldc = topColor;
      topColor = color; 
    }
    else
    {
      oldc = bottomColor;
      bottomColor = color; 
    }
    // The controller is told only when the color differs, with null compared safely, but the
    // modification event fires every time.
    if ((color == null && oldc != null) || (color != null && !color.equals(oldc)))
      getController().colorChanged(this, isTopColor, oldc);
    fireModified();
  }

  public void swapOrientation(boolean horizontal)
  {
    this.horizontal = horizontal;
    // The controller receives the negation of the new value as the previous orientation.
    getController().orientationChanged(this, !horizontal);
    fireModified();
  }
}
