/*
 * Represents the top section of a form. It owns the form controller and keeps the page format
 * name, with the page size held in its bounds. Every size setter goes through pageSizeChanged,
 * which resizes the bounds and notifies the controller only when the size differs. Group widgets
 * are kept in their own list, registered in the inherited map so that refresh and update handle
 * them with the shared facade helpers.
 */
package de.evbenia.forms.ui.config.facades;

import de.evbenia.core.graphics.Dimension;
import de.evbenia.views.forms.old.entities.ReportDescription;
import de.evbenia.views.forms.old.entities.WidgetDescription;
import de.evbenia.forms.ui.config.control.FormController;

import java.util.ArrayList;
import java.util.List;

public class RootSectionFacade extends SectionFacade
{
  // controller
  public final FormController controller;
  
  // page format data
  public String sizeName;

  // facade collections
  public List<WidgetFacade> groups = new ArrayList<>();
  
  public RootSectionFacade(FormController controller, ReportDescription desc)
  {
    // Passes no container; the controller is held in this class and returned by getController.
    super(null, desc);
    this.controller = controller;
    // build map
    map.put(GroupingFacade.class, groups);
  }
  
  @Override
  public FormController getController()
  {
    return controller;
  }

  @Override
  protected WidgetDescription getNewDescription()
  {
    return new ReportDescription();
  }

  public void setA4Portrait()
  {
    String oldName = sizeName;
    sizeName = "portrait";
    Dimension size = new Dimension(761, 1077);
    pageSizeChanged(size,oldName);
    fireModified();
  }

  public void setA4Landscape()
  {
    String oldName = sizeName;
    sizeName = "landscape";
    Dimension size = new Dimension(1077, 761);
    pageSizeChanged(size,oldName);
    fireModified();
  }

  public void setWindowSize()
  {
    String oldName = sizeName;
    sizeName = "window";
    // The window format uses a default-constructed Dimension instead of a fixed page size.
    Dimension size = new Dimension();
    pageSizeChanged(size,oldName);
    fireModified();
  }
  
  public void setPageSize(String name, double w, double h)
  {
    String oldName = sizeName;
    sizeName = name;
    // Width and height are scaled by this factor and rounded; for example w = 100 gives
    // round(127.899) = 128.
    double scale = 1.2789915966386554;
    Dimension size = new Dimension();
    size.width = (int) Math.round(scale*w); 
    size.height = (int) Math.round(scale*h);
    pageSizeChanged(size,oldName);
    fireModified();
  }

  private void pageSizeChanged(Dimension size, String oldName)
  {
    // compare with old size
    Dimension oldSize = bounds.getSize();
    // sizeName has already changed even when the size is equal and no controller call is made.
    if (!size.equals(oldSize))
    {
      bounds.setSize(size);
      getController().pageSizeChanged(this,oldSize,oldName);
    }
  }
  
  public void resetPageSize(Dimension oldValue)
  {
    // Restores the size without notifying the controller; null falls back to a default Dimension.
    bounds.setSize((oldValue != null) ? oldValue : new Dimension());
  }

  @Override
  public void refresh()
  {
    ReportDescription desc2 = (ReportDescription) desc;
    // The format name is read before super.refresh runs.
    this.sizeName = desc2.format;
    super.refresh();
    // build groups
    refreshFacades(groups,desc2.groups,GroupingFacade.class);   
  }
  
  @Override
  public void update()
  {
    super.update();
    ReportDescription desc2 = (ReportDescription) desc;
    // page format
    desc2.format = sizeName;
    // collections
    updateDescriptions(groups,desc2.groups);
  }
}
