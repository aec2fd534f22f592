/*
 * Draws a framed rectangle that stretches between a fixed anchor corner and a point passed to
 * adaptSize.
 */
package de.evbenia.forms.ui.config.view.support;

import de.evbenia.core.graphics.Dimension;
import de.evbenia.core.graphics.Point;
import de.evbenia.core.ui.figures.Figure;
import de.evbenia.core.ui.figures.frames.SimpleFrame;
import de.evbenia.forms.ui.IImageNames;

public class SelectionBox extends Figure implements IImageNames {
	
	/**
	 * Which corner is the fixed anchor: bit 0 set means the right edge, bit 1 set the bottom edge.
	 */
	public int corner=0;

	public SelectionBox(Point loc) {
		super();
		this.setLocation(loc);
		this.addFrame(new SimpleFrame(SELECTIONBOX_COLOR,2,1));
	}
	
	public void adaptSize(Point loc) {
		// When the point crosses the anchor on an axis, that axis's bit flips, so the size stays
		// positive. Example: a zero-size box at 100,100 with corner 0 and point 60,130 gives
		// corner 1 and bounds 60,100,40,30.
		Point fp=new Point(bounds.x+this.bounds.width*(corner%2), bounds.y+(corner>1?1:0)*this.bounds.height);
		Dimension diff=loc.getDifference(fp);
		switch (this.corner) {
			case 0 : if (diff.width<0) { this.corner=1; }
			  	     if (diff.height<0) { this.corner^=2; }
				     break;
			case 1 : if (diff.width>0) { this.corner=0; }
			         if (diff.height<0) { this.corner^=2; }
				     break;
			case 2 : if (diff.width<0) { this.corner=3; }
            		 if (diff.height>0) { this.corner^=2; }
				     break;
			case 3 : if (diff.width>0) { this.corner=2; }
		    	     if (diff.height>0) { this.corner^=2; }
			         break;
		}		
		Point np=new Point(fp.x+diff.width*(this.corner%2),
				 		   fp.y+diff.height*(this.corner>1?1:0));
		this.setBounds(np.x,np.y,Math.abs(diff.width),Math.abs(diff.height));
	}

}
