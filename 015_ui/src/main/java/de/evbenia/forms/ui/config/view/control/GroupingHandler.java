package de.evbenia.forms.ui.config.view.control;

import de.evbenia.core.graphics.Dimension;
import de.evbenia.core.graphics.Point;
import de.evbenia.core.ui.system.events.MouseEvent;
import de.evbenia.forms.ui.config.facades.GroupingFacade;
import de.evbenia.forms.ui.config.facades.WidgetFacade;
import de.evbenia.forms.ui.config.view.AbstractDesignerFigure;
import de.evbenia.forms.ui.config.view.FormDesignerContentPane;
import de.evbenia.forms.ui.config.view.GroupDesignerFigure;
import de.evbenia.forms.ui.config.view.support.MarkerFrame;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** 
 * Helper class that encapsulates grouping functionality for figures in the designer.
 * It operates within the design canvas space ({@link FormDesignerContentPane}). Contrary
 * to these pane class, instances of this class will not register any listeners themselves.
 * This implementation nicely encapsulates all grouping aspects in a single class. It is fully
 * dependent on the content pane in which it was instantiated.
 * 
 * @see de.evbenia.forms.ui.config.facades.GroupingFacade
 */
public class GroupingHandler {

	
	/** 
	 * This reference to the parent GUI element is only used in places where the 
	 * functionality needs to iterate over the contained designer figures.
	 */
	private FormDesignerContentPane pane;

	
	public GroupingHandler(FormDesignerContentPane pane) {
		this.pane = pane;
	}

	
	/**
	 * Select the group containing the given widget and allow it to move.
	 * This method handles both cases, invisible groups are also considered.
	 * @param widget The widget figure in the (normally invisible group).
	 * @param me The event with the mouse location; it is made relative to the resulting marker.
	 * @param multi Indicate if another widget is already selected. This will then be handled like a
	 * ctrl key press, i.e. the group is also added to the list of selected widgets.
	 * @return <tt>true</tt> If the containing group was selected.
	 */
	public boolean selectGroupedWidget(AbstractDesignerFigure widget, MouseEvent me, boolean multi) {
		// check if this is grouped
		GroupingFacade group = pane.controller.getGroup(widget.facade);
		// Only a widget whose group has a figure is handled. Otherwise false is returned and the
		// caller treats it as an ungrouped widget.
		GroupDesignerFigure groupFig = 
				(GroupDesignerFigure) ((group != null) ? pane.getWidget(group) : null);
		if (groupFig == null) return false;
		
		Point loc = me.getLocation();
		MarkerFrame marker = null;
		// if invisible, try selecting by means of the group
		groupFig.internalMoves = groupFig.visible;
		if (!groupFig.visible) {
			groupFig.visible = true;
			widget = groupFig;
		}
		else { // already visible, try to allow internal moves: select all widgets in functional group
			if (!multi) {
				// Without multi, markers other than the group and the clicked widget are disposed.
				for (MarkerFrame frame : pane.selectionHandler.getSelection())
					if (frame.widget != groupFig && frame.widget != widget) frame.dispose();
			}
			multi = true; // indicate multiselect even without ctrl pressed (groups are in selection anyway)
		}
		// crucial: shifts a move operation to the innards of the group
		Dimension offset = widget.bounds.getLocation().getDifference(loc);			
		marker = pane.selectionHandler.selectWidget(widget,offset,multi);
		// Later event handling uses coordinates relative to the new marker.
		me.makeRelative(marker);
		return true;
	}

	
	/** 
	 * Handle events on group markers. If inner moves are active on a group figure, the
	 * markers of its contained figures are removed and inner moves are switched off.
	 * @param widget The group figure currently operated on. 
	 */
	public void handleGroupSelection(AbstractDesignerFigure widget) {
		if (widget instanceof GroupDesignerFigure) {
			// Removing the member markers leaves only the group marker, so a following drag moves
			// the whole group.
			if (((GroupDesignerFigure)widget).internalMoves) {
				// return to group markers only, remove all
				// overlapping individual ones
				List<AbstractDesignerFigure> contained = 
						((GroupDesignerFigure)widget).getContainedFigures();
				for (MarkerFrame frame : pane.selectionHandler.getSelection())
					if (contained.contains(frame.widget))
						pane.selectionHandler.removeSelection(frame);					
				((GroupDesignerFigure)widget).internalMoves = false;
			}
		}
	}

	
	/**
	 * Was the widget clicked on a group figure, which indicated that corresponding
	 * markers have been selected so that an inner move triggered the event?
	 * @param widget The widget that was clicked on.
	 * @return Indicate if inner moves are activated in the widget.
	 */
	public boolean checkForInnerMove(AbstractDesignerFigure widget) {
		if (widget instanceof GroupDesignerFigure && ((GroupDesignerFigure)widget).internalMoves)
			return true;
		return false;
	}

	
	/** 
	 * Group the active figures represented in the current selection.
	 * Group figures with active inner moves are skipped.
	 * @return <tt>true</tt> If enough widgets were selected.
	 */
	public boolean groupActiveFigures() {
		Set<WidgetFacade> facades = new HashSet<>();
		for (AbstractDesignerFigure widget : pane.selectionHandler.getSelectedFigures()) {
			// A group in inner-move mode is skipped; its selected members are grouped instead.
			if (widget instanceof GroupDesignerFigure && ((GroupDesignerFigure)widget).internalMoves)
				continue;
			facades.add(widget.facade);
		}
		// The facades are collected in a set, so a duplicate counts once. Fewer than two distinct
		// facades leaves everything unchanged.
		boolean doit = facades.size() > 1;
		if (doit) 
			pane.controller.groupWidgets(facades);
		return doit;
	}
	
	/** 
	 * Ungroup all active figures represented in the current selection. 
	 * No internal selection takes place. The method does not change the figures, it
	 * delegates to the underlying controller operations for change propagation.
	 */
	public void ungroupActiveFigures() {
		Set<WidgetFacade> facades = new HashSet<>();
		for (AbstractDesignerFigure widget : pane.selectionHandler.getSelectedFigures())
			facades.add(widget.facade);
		// No minimum count is checked here; an empty selection is passed on as an empty set.
		pane.controller.ungroupWidgets(facades);
	}

	
	/** 
	 * Remeber all widgets that must be re-ordered. Selected groups are replaced by their contained widgets.
	 * @param widgets Set of widgets to be re-ordered.
	 * @param selected Consider this list of widget selections.
	 */
	public void addRelevantWidgets(Set<AbstractDesignerFigure> widgets, List<MarkerFrame> selected) {
		for (MarkerFrame frame : selected) {
			AbstractDesignerFigure figure = frame.widget;
			// A group contributes its members but not itself, and the caller's set removes
			// duplicates.
			if (figure instanceof GroupDesignerFigure) {
				for (AbstractDesignerFigure inner : ((GroupDesignerFigure)figure).getContainedFigures())
					widgets.add(inner);
			}
			else widgets.add(figure);
		}
	}


	/**
	 * Helper method that extracts contained widget facades in groups. This method is used in the
	 * selection handler to determine positions of the selected widgets. These includes non-selected
	 * widgets which, however, might be contained in groups included in the selection.
	 * @param frames List of selected markers, determine if groups are included.
	 * @return All widgets that need to be included in the position alignment process as they are
	 * included in any as of now selected group.
	 */
	public List<AbstractDesignerFigure> getFiguresWithoutGroups(List<MarkerFrame> frames) {
		List<AbstractDesignerFigure> figures = new ArrayList<>();
		for (MarkerFrame frame : frames) {
			AbstractDesignerFigure figure = frame.widget;
			if (figure instanceof GroupDesignerFigure) {
				// A group in inner-move mode adds neither itself nor its members. Other groups add
				// all members found through their facades, selected or not.
				if (!((GroupDesignerFigure)figure).internalMoves) {
					for (WidgetFacade inner : ((GroupingFacade)figure.facade).containedFacades)
						figures.add(pane.getWidget(inner));
				}
			}
			else // regular handling of plain widget, just append it
				figures.add(figure);
		}
		return figures;
	}
}
