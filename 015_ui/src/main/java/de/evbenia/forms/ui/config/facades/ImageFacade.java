/*
 * Represents an image widget whose picture the controller holds under the widget id. A file name
 * read from the description waits in fName until getImage finds that the controller has assigned a
 * substitute id. The facade then switches to that id and hands the name to the wrapper once.
 */
package de.evbenia.forms.ui.config.facades;

import de.evbenia.views.forms.old.entities.ImageDescription;
import de.evbenia.views.forms.old.entities.WidgetDescription;
import de.evbenia.workbench.ui.images.ImageWrapper;

public class ImageFacade extends WidgetFacade
{
	private String fName; // temporary storage for fname
	
	public ImageFacade(SectionFacade container, ImageDescription desc)
	{
		super(container,desc);
	}

	public ImageWrapper getImage()
	{
		ImageWrapper wrapper = getController().getImage(id);
		if (wrapper != null && wrapper.substitute != 0)
		{
		  id = wrapper.substitute;
      if (fName != null)
        wrapper.fileName = fName;
      fName = null;
		}
		return wrapper;
	}

  @Override
  public void refresh()
  {
    super.refresh();
    ImageDescription desc2 = (ImageDescription) desc;
    if (desc2 != null)
      fName = desc2.fName;
  }

	@Override
	public ImageFacade getCopy()
	{
	  // The copy lives in the root section, has no description and takes none of this facade's
	  // fields.
	  ImageFacade copy = new ImageFacade(getController().rootFacade,null);
	  return copy;
	}
	
	@Override
	public void update()
	{
	  super.update();
	}																																											 
	
  @Override
  protected WidgetDescription getNewDescription()
  {
    return new ImageDescription();
  }

  public void newImage(String fName)
	{
		id = getController().newImage(this,fName);
	}
}
