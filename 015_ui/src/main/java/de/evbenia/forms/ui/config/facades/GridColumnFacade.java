package de.evbenia.forms.ui.config.facades;

import de.evbenia.views.forms.old.entities.GridColumnDescription;

/**
 * A column of a GridFacade. share is a fraction of the unlocked width, or a pixel width when
 * locked (see GridFacade.update()).
 */
public class GridColumnFacade extends GridHeaderFacade {

	/** Default width for newly inserted columns */
	public static final int DEFAULT_WIDTH = 100;
	/** Minimum number of pixel a column.*/
	public static final int MIN_WIDTH = 3;

	/**Corresponding (container) description of this facade */
	public GridColumnDescription desc;
	
	public GridColumnFacade(GridFacade grid,GridColumnDescription desc){
		super(grid);
		this.desc = desc;
	}
	
	public void refresh() {
		if (desc != null){
			// The description stores pixels. GridFacade.refresh() turns unlocked widths into
			// fractions afterwards.
			share =  desc.width;
			locked = desc.locked;
		}
	}
	
	/** Returns a copy of this column facade. No container description is set for
	 * the new facade, only the shares are the same as the original.
	 * 
	 * @param widget The widget that will be the parent of the copied facade.
	 * @return The copy of this facade.
	 */
	public GridColumnFacade getCopy(GridFacade widget) {
		GridColumnFacade copy = new GridColumnFacade(widget, null);
		copy.share = share;
		copy.locked = locked;
		return copy;
	}

	/** Updates the description of this column, creating it if necessary.
	 * The width is set by the parent grid.
	 */
	public void update() {
		// desc.width is not set here. GridFacade.update() writes it once all column widths are
		// known.
		if (desc == null) desc = new GridColumnDescription();
	 	desc.locked = locked;
	}
}
