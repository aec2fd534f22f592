/*
 * Shows a frame around a group of designer figures and moves them together. The group stays
 * invisible until its focus frame is set. Its bounds are the bounding box of the figures that the
 * pane resolves from the GroupingFacade's contained facades, widened by a margin on each side.
 * refresh keeps a move listener registered on exactly those figures, so a move of any member
 * recalculates the group's bounds. Moving the group shifts every member by the same offset.
 */
package de.evbenia.forms.ui.config.view;

import de.evbenia.core.graphics.Dimension;
import de.evbenia.core.graphics.Rectangle;
import de.evbenia.core.ui.figures.Figure;
import de.evbenia.core.ui.figures.frames.SimpleFrame;
import de.evbenia.core.ui.system.events.IFigureMoveListener;
import de.evbenia.forms.ui.I18NKeys;
import de.evbenia.forms.ui.config.facades.GroupingFacade;
import de.evbenia.forms.ui.config.facades.SectionFacade;
import de.evbenia.forms.ui.config.facades.WidgetFacade;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Figure grouping other figures.
 */
public class GroupDesignerFigure extends AbstractDesignerFigure {

	/** margin between this group to contained elements */
	public int margin = 10;

	/**
	 * Holds the figures that currently carry moveListener; refresh keeps it in step with the
	 * facade, and removeFromParent empties it.
	 */
	private List<AbstractDesignerFigure> containedFigures = new ArrayList<>();

	/**
	 * set while this figure is moving all contained elements and not
	 * registering them
	 */
	public boolean internalMoves = false;

	public GroupDesignerFigure(GroupingFacade facade) {
		super(facade);
		visible = false;
	}

	@Override
	public void setFocusFrame() {
		// Bounds are recalculated before the frame is shown, so the frame encloses where the
		// members are now.
		recalculateBounds();
		if (focusFrame == null) {
			focusFrame = new SimpleFrame(FOCUS_FRAME_COLOR, 1, 0);
		}
		// The check keeps repeated focus calls from stacking the same frame twice.
		if (!frames.contains(focusFrame)) {
			addFrame(focusFrame);
		}
		visible = true;
	}

	@Override
	public void removeFocusFrame() {
		// Nothing is hidden or reset unless a focus frame was created earlier.
		if (focusFrame != null) {
			removeFrame(focusFrame);
			internalMoves = false;
			visible = false;
		}
	}

	@Override
	public AbstractDesignerFigure getCopy() {
		return null;
	}

	@Override
	public I18NKeys getDescription() {
		return null;
	}

	public void createNewFacade(SectionFacade container) {
		facade = new GroupingFacade(container, null);
		facade.refresh();
	}

	@Override
	public void refresh() {
		// update contained figure listeners
		List<AbstractDesignerFigure> newContained = getContainedFigures();
		// First the listener is dropped from figures that are no longer contained; then it is
		// added only to new figures, so no figure is registered twice.
		Iterator<AbstractDesignerFigure> it = containedFigures.iterator();
		while (it.hasNext()) {
			AbstractDesignerFigure widget = it.next();
			if (!newContained.contains(widget)) {
				widget.removeFigureMoveListener(moveListener);
				it.remove();
			}
		}
		for (AbstractDesignerFigure widget : newContained) {
			if (!containedFigures.contains(widget)) {
				widget.addFigureMoveListener(moveListener);
				containedFigures.add(widget);
			}
		}

		recalculateBounds();
	}

	@Override
	public void removeFromParent() {
		for (AbstractDesignerFigure widget : containedFigures) {
			widget.removeFigureMoveListener(moveListener);
		}
		containedFigures.clear();
		super.removeFromParent();
	}

	@Override
	public String[] getPropertyList() {
		// A group offers only its position and size as properties.
		return new String[] { "X", "Y", "W", "H" };
	}

	/**
	 * @return a list of all contained figures
	 */
	public List<AbstractDesignerFigure> getContainedFigures() {
		List<AbstractDesignerFigure> contained = new ArrayList<>();
		for (WidgetFacade containedFacade : ((GroupingFacade) facade).containedFacades) {
			// Without a pane no facade resolves to a figure, and facades without a figure are
			// skipped, so the list can be empty.
			AbstractDesignerFigure widget = pane != null ? pane.getWidget(containedFacade) : null;
			if (widget != null) {
				contained.add(widget);
			}
		}
		return contained;
	}

	IFigureMoveListener moveListener = new IFigureMoveListener() {

		@Override
		public void coordinateSystemChanged(Figure reference) {
			// Any coordinate change of a member refits the group around it.
			recalculateBounds();
		}
	};

	private void recalculateBounds() {
		Rectangle bnds = new Rectangle(0, 0, 0, 0);
		int x1 = 0;
		int y1 = 0;
		int x2 = 0;
		int y2 = 0;
		List<AbstractDesignerFigure> contained = getContainedFigures();
		// With no members, the bounds stay an empty rectangle at the origin.
		if (contained.size() > 0) {
			x1 = contained.get(0).bounds.x;
			y1 = contained.get(0).bounds.y;

			for (AbstractDesignerFigure fig : contained) {
				x1 = Math.min(x1, fig.bounds.x);
				y1 = Math.min(y1, fig.bounds.y);
				x2 = Math.max(x2, fig.bounds.x + fig.bounds.width);
				y2 = Math.max(y2, fig.bounds.y + fig.bounds.height);
			}
			// Worked example: members at (10,20,30x40) and (50,10,20x20) give x1 = 10, y1 = 10, x2
			// = 70 and y2 = 60; with a margin of 10 the group becomes (0,0,80x70).
			bnds.x = x1 - margin;
			bnds.y = y1 - margin;
			bnds.width = x2 - bnds.x + margin;
			bnds.height = y2 - bnds.y + margin;
		}
		setBounds(bnds);
	}

	@Override
	public void move(Rectangle rect) {
		if (!internalMoves) {
			// The offset between the requested location and the current one is applied to each
			// member, and the group's own bounds are not set here.
			Dimension diff = rect.getLocation().getDifference(bounds.getLocation());
			for (AbstractDesignerFigure figure : getContainedFigures()) {
				figure.move(figure.bounds.getTranslated(diff));
			}
		}
	}

	@Override
	public boolean registerMove(boolean follower, boolean resizing) {
		// It returns false without calling super, so moves of the group itself are never
		// registered.
		return false;
	}
}
