/*
 * Base of the form widget facades. It holds the description, the container section, an id and
 * bounds relative to the container. refresh copies bounds and id from the description, and update
 * writes them back, creating a description on the first save. Absolute bounds are found by adding
 * each ancestor's location, and setBounds takes absolute bounds and converts them back. Deleting
 * only hides a facade so that it can be undeleted. getController delegates to the container, so
 * every call that reaches the controller needs a non-null container.
 */
package de.evbenia.forms.ui.config.facades;

import de.evbenia.core.facades.IFacade;
import de.evbenia.core.graphics.Dimension;
import de.evbenia.core.graphics.Point;
import de.evbenia.core.graphics.Rectangle;
import de.evbenia.views.forms.old.entities.WidgetDescription;
import de.evbenia.forms.ui.config.control.FormController;

public abstract class WidgetFacade implements IFacade<WidgetDescription> {
	   
	protected WidgetDescription desc;
	public SectionFacade container;
	public SectionFacade oldContainer;
	public int id;
	
	protected Rectangle bounds = new Rectangle();
	/* the bounds relative to the container section */
	private boolean hidden = false;   		// "deleted", in order to use undelete if needed
	
	public boolean isNew;
	/**
	 * Cleared to 0 when hidden, and set by undelete when the facade is not in a group.
	 */
	public int requestSelection;
		

	public WidgetFacade(SectionFacade container, WidgetDescription desc) {
		this.container = container;
		this.desc = desc;
	}
	
	protected FormController getController() {
		return container.getController();
	}
	
	public WidgetDescription getElement() {
		return desc;
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
		if (hidden) {
			this.requestSelection = 0;
		}
	}

    public Rectangle getRelBounds() {
		// Returns a copy, so callers cannot change the stored bounds.
		return bounds.getCopy();
	}
	
	
	public Point getLocation() {
		return bounds.getLocation();
	}
	
	public Dimension getSize() {
		return bounds.getSize();
	}

	/**
	 * Example: a widget at (5,5) in a section at (10,20) inside a root at (0,0) gives (15,25).
	 */
	public Rectangle getAbsBounds() {

		Rectangle bnds = bounds.getCopy();
		SectionFacade prnt = container;
		while (prnt != null) {
			bnds.translate(prnt.bounds.getLocation());
			prnt = prnt.container;
		}
		return bnds;
	}

	/**
	 * Changes the given rectangle in place.
	 */
	private void makeRelative(Rectangle bnds) {
		SectionFacade prnt = container;
		// Subtracts the location of every ancestor, the root included, as the inverse of
		// getAbsBounds.
		while (prnt != null) {
			Point ptGlobal = prnt.bounds.getLocation();
			Point ptRelative = ptGlobal.negate();
			bnds.translate(ptRelative);
			prnt = prnt.container;
		}
	}
    //----------------------------------------------
    //----- persistence ----------------------------
    //----------------------------------------------
	public void refresh() {
		if (desc != null) {
			bounds.setBounds(desc.x, desc.y, desc.w, desc.h);
			id = desc.id;
		}
	}
    
	public void update() {
		if (desc == null) {
			// A new or copied facade gets its description on the first save.
			desc = getNewDescription();
		}	
		desc.setBounds(bounds);
		desc.id = id;
	}
	
	public abstract WidgetFacade getCopy();

	protected abstract WidgetDescription getNewDescription();

    public void delete(boolean follower) {
		// The facade stays in its container's list, but hidden facades are skipped when
		// descriptions are written.
		setHidden(true);
		getController().figureDeleted(this, follower);
	}

	public void undelete(boolean undo) {
		// undelete(true) shows the facade again, and undelete(false) hides it again.
		setHidden(!undo);
		if (undo && getController().getGroup(this) == null)  {
			requestSelection = 3;
		}
	}
    
    
    /**
     * bnds is in absolute coordinates and is changed in place by makeRelative; the controller is
     * told only when the bounds actually differ.
     */
    public boolean resized(Rectangle bnds, boolean follower) {
    	Rectangle oldBnds = bounds.getCopy();
    	setBounds(bnds);
    	boolean changed = !(bounds.equals(oldBnds));
    	if (changed) {
    		getController().figureResized(this, oldBnds, follower);
       	}
    	return changed;
    }

	public void setBounds(Rectangle bnds) {
		makeRelative(bnds);
		bounds.setBounds(bnds);
	}
    
    /**
     * The reset methods set relative values directly, with no conversion and no controller record.
     */
    public void resetLocation(Point loc) {
    	bounds.setLocation(loc);
    }

    public void resetSize(Dimension size) {
    	bounds.setSize(size);
    }

	public void resetBounds(Rectangle bnds) {
		bounds.setBounds(bnds != null ? bnds : new Rectangle());
	}

	public void rememberOldContainer() {
		oldContainer = container;
	}

	public void commitTransaction() {
		getController().commitTransaction();
	}
	
	public void fireModified() {
		getController().fireModified();
	}
}
