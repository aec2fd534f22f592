package de.evbenia.forms.ui.config.view;

import de.evbenia.core.constants.RGB;
import de.evbenia.core.graphics.Point;
import de.evbenia.core.graphics.Rectangle;
import de.evbenia.core.notification.Listener;
import de.evbenia.core.notification.Notifier;
import de.evbenia.core.ui.colors.control.ColorController;
import de.evbenia.core.ui.colors.view.ColorDialog;
import de.evbenia.core.ui.system.ui.Graphics;
import de.evbenia.forms.ui.I18NKeys;
import de.evbenia.forms.ui.config.facades.SeparatorFacade;

/**
 * Separators are usually lines of varying width and color.
 * They are drawn by their main figure, have no child figure. Their
 * bounds must take their width into account, though. Thus obtaining
 * size information from the underlying facade must be more complicated.
 */
public class SeparatorDesignerFigure extends AbstractDesignerFigure {

	/** Designate horizontal or vertical orientation. */
	private boolean horizontal;

	/** Remember the width value for proper sizing. */
	private int width = 1;

	/**
	 * A null facade marks a freshly dropped separator: horizontal, 50 wide and 11 high. With a
	 * facade, orientation and size are left unset here.
	 */
	public SeparatorDesignerFigure(SeparatorFacade facade) {
		super(facade);
		if (facade == null) { // freshly dropped, set default size and orientation
			setHorizontal(true);
			setSize(50,11);
		}
	}


	@Override
	public AbstractDesignerFigure getCopy() {
		// A copy of a facade-less figure gets a new empty facade, so the copy never has a null
		// facade. Orientation and size are copied explicitly because the constructor does not set
		// them when a facade is given.
		SeparatorFacade facadeCopy = (facade != null) ? (SeparatorFacade) facade.getCopy() : new SeparatorFacade(null,null);
		SeparatorDesignerFigure figure = new SeparatorDesignerFigure(facadeCopy);
		figure.setHorizontal(isHorizontal());
		figure.setSize(bounds.getSize());
		return figure;
	}


	/** @return The i18n key with the tooltip. */
	@Override
	public I18NKeys getDescription() {
		return I18NKeys.separatorTooltip;
	}
	
	/** @return The orientation, 1 for horizontal and 2 for vertical. */
	@Override
	public int getOrientation() {
		return horizontal ? 1 : 2;
	}
	
	public void setHorizontal(boolean horizontal) {
		// XOR is true only when the orientation really flips.
		boolean changed = this.horizontal ^ horizontal;
		this.horizontal = horizontal;	
		// The band is at least 11 px thick, e.g. width 1 gives 11 and width 20 gives 20.
		int w = Math.max(11,width);
		Rectangle bnds = bounds.getCopy();
		// On a flip, the box shifts back by half the thickness (w 11 shifts by 5) so the band
		// stays centred on the old line. A zero extent means nothing is laid out yet, so there is
		// no shift.
		if (changed && horizontal && bnds.height != 0)
			bnds.translate(0,-w/2);
		else if (changed && !horizontal && bnds.width != 0)
			bnds.translate(-w/2,0);
		// Only the cross extent changes; the length keeps its value.
		if (horizontal) bnds.height = w; else bnds.width = w;
		setBounds(bnds);
	}

	
	public boolean isHorizontal() {
		return horizontal;
	}


	/**
	 * Adjust the bounds settings to take the separator line width into account.
	 * @see #getBoundsForFacade()
	 */
	@Override
	public Rectangle getBoundsFromFacade() {
		if (facade == null) return null;
		Rectangle bnds = facade.getAbsBounds();
		// The facade stores the line position itself. The figure reaches w on both sides, at least
		// 5: width 1 gives w 5 and an extent of 11, width 14 gives w 7 and an extent of 15.
		int w = Math.max(5,width/2); 
		if (isHorizontal()) {
			bnds.translate(0,-w); bnds.height = (2*w)+1; 
		}
		else {
			bnds.translate(-w,0); bnds.width = (2*w)+1;
		}
		return bnds; 
	}

	
	/** 
	 * Revert the bounds changes imposed by {@link #getBoundsFromFacade()}.
	 * @see #getBoundsFromFacade()
	 */
	@Override
	protected Rectangle getBoundsForFacade() {
		// Moves the location back onto the line by the same w used in getBoundsFromFacade. The
		// extent is not reverted.
		Rectangle bnds = super.getBoundsForFacade();
		int w = Math.max(5,width/2);
		if (isHorizontal())
			bnds.translate(0,w);
		else bnds.translate(w,0);
		return bnds;
	}
	
	
	@Override
	public String[] getPropertyList() {
		return new String[] {"X", "Y", "W", "H",  "Line color"};
	}

	@Override
	public String getPropertyString(String ptype) {
		RGB lineColor = ((SeparatorFacade)facade).lineColor;
		// The line colour is reported only when one is set; otherwise the superclass answers.
		if (ptype.equals("Line color") && lineColor != null)
			return lineColor.getColorString();
		else return super.getPropertyString(ptype);
	}

	@Override
	public void refresh() {
		SeparatorFacade separatorFacade = (SeparatorFacade) facade;
		// Width and orientation are cached before the superclass refresh, so bounds computed
		// during it use the current facade values.
		width = separatorFacade.width;
		horizontal = separatorFacade.horizontal;
		super.refresh();
	}

	@Override
	public void paint(Graphics g) {
		g.setForeground(getColor());
		g.setLineWidth(width);
		Point p1 = bounds.getLocation();
		Point p2 = null;
		// The line runs w px in from the top or left edge, which is the middle of the 2w+1 band.
		int w = Math.max(5,width/2);
		if (isHorizontal()) {
			p1.translate(0,w);
			p2 = new Point(bounds.right(), bounds.y + w);
		}
		else {
			p1.translate(w,0);
			p2 = new Point(bounds.x + w, bounds.bottom());
		}
		g.drawLine(p1, p2);
	}

	
	@Override
	public RGB getColor() {
		// A figure without a facade paints black.
		return (facade != null) ? ((SeparatorFacade)facade).lineColor : RGB.BLACK;
	}


	@Override
	public void setColor(RGB rgb) {
		((SeparatorFacade)facade).setColor(rgb);
	}


	public int getWidth() {
		return ((SeparatorFacade)facade).width;
	}
	
	public void setWidth(int width) {
		((SeparatorFacade)facade).setWidth(width);		
	}


	@Override
	public boolean registerMove(boolean follower, boolean resizing) {
		((SeparatorFacade)facade).setHorizontal(horizontal);
		return super.registerMove(follower,resizing);
	}

	
	// setup event and listener for color change
	@Override
	public void handleColorChange(boolean top) {
		// The listener is registered before the dialog opens, so the close notification is caught.
		// The colour showing at close is written into the facade.
		Notifier.addListener(new Listener(this,ColorController.CLOSED,Listener.ONETIME) {
			@Override public void handleEvent(Notifier.Notification event) {
				((SeparatorFacade)SeparatorDesignerFigure.this.facade).setColor(ColorDialog.getCurrentColor());
			}
		});
		ColorDialog.open(getColor());
	}
	

	@Override
	protected Point getLocation() {
		// The reported location is on the line itself, matching the facade coordinates rather than
		// the band's corner.
		Point loc = bounds.getLocation();
		int w = Math.max(5,width/2);
		if (isHorizontal()) {
			loc.translate(0,w);
		}
		else {
			loc.translate(w,0);
		}
		return loc;
	}
}
