/*
 * Represents a group widget that bundles other widgets of the same section into one unit.
 * Membership is a set of widget facades. refresh resolves the saved ids through the container, and
 * update stores back only the ids of members that are not hidden. Delete, undelete, group and
 * ungroup pass their effect on to the members, or set selection request codes on them and on the
 * group.
 */
package de.evbenia.forms.ui.config.facades;

import de.evbenia.core.graphics.Rectangle;
import de.evbenia.views.forms.old.entities.GroupDescription;
import de.evbenia.views.forms.old.entities.WidgetDescription;

import java.util.HashSet;
import java.util.Set;

public class GroupingFacade extends WidgetFacade
{
  public Set<WidgetFacade> containedFacades = new HashSet<>();

  public GroupingFacade(SectionFacade container, GroupDescription desc)
  {
    super(container, desc);
  }

  @Override
  public boolean isHidden()
  {
    // A group counts as hidden when it is hidden itself or when no member is visible, so an empty
    // group is hidden.
    if (super.isHidden())
      return true;
    for(WidgetFacade facade : containedFacades)
      if (!facade.isHidden())
        return false;
    return true;
  }

  public void add(WidgetFacade w)
  {
    // Null is ignored, so a null result from the container lookup in refresh adds nothing.
    if (w != null)
      containedFacades.add(w);
  }

  public void remove(WidgetFacade w)
  {
    if (w != null)
      containedFacades.remove(w);
  }

  @Override
  public void refresh()
  {
    super.refresh();
    if (desc != null)
    {
      GroupDescription desc2 = (GroupDescription) desc;
      // group ids
      for(Integer id : desc2.groupIds)
        add(container.getFacade(id));
    }    
  }
 
  @Override
  public GroupingFacade getCopy()
  {
    Set<WidgetFacade> selected = new HashSet<>();
    for(WidgetFacade widget : containedFacades)
    {
      // Members whose copy is null are left out; the new group itself is built by the controller
      // from the copied members.
      WidgetFacade copy = widget.getCopy();
      if (copy != null)
        selected.add(copy);
    }
    return getController().groupWidgets(selected);
  }

  @Override
  public void update()
  {
    if (desc == null)
      desc = getNewDescription();
    // group ids
    ((GroupDescription) desc).groupIds.clear();
    for(WidgetFacade widget : containedFacades)
      if (!widget.isHidden())  // only "visible" members
        ((GroupDescription) desc).groupIds.add(widget.id);
  }

  @Override
  protected WidgetDescription getNewDescription()
  {
    return new GroupDescription();
  }

  @Override
  public void delete(boolean deleteByParent)
  {
    super.delete(deleteByParent);
    // Each member is deleted too, flagged as deleted by its parent.
    for(WidgetFacade facade : containedFacades)
      facade.delete(true);
  }

  @Override
  public void undelete(boolean withTransaction)
  {
    super.undelete(withTransaction);
    for(WidgetFacade facade : containedFacades)
      facade.requestSelection = 0;
  }	

  public void group(Set<WidgetFacade> selected)
  {
    for(WidgetFacade facade : selected)
      add(facade);
    requestSelection = 2;
  }

  public void unGroup(boolean withTransaction)
  {
    // With a transaction the group is hidden and every member gets selection request 3; without
    // one the group is shown again and requests selection 2 itself.
    if (withTransaction)
    {
      setHidden(true);
      for(WidgetFacade facade : containedFacades)
        facade.requestSelection = 3;
    }
    else
    {
      setHidden(false);
      requestSelection = 2;
    }
  }

  @Override
  public boolean resized(Rectangle bnds, boolean withTransaction)
  {
    return true;  // always true
  }  
}
