package de.evbenia.model.ui.rule.view;

import de.evbenia.core.ui.jobsupport.ContributionAdapter;
import de.evbenia.core.ui.presentation.FxmlLoadHelper;
import de.evbenia.model.ruleparsing.entities.parser.IRuleElement;

import javafx.scene.layout.Region;

/**
 * One segment of the route/segment chain that represents one parameter/segment of a
 * function. This instance of a segment is not known to create and insert/remove other
 * segments itself, but uses the function, which is the parent of this instance. But
 * it can expand a sub chain of segment states below this segment. But this tree then
 * is directly assigned to this section and not as a child of the function.
 */
public class ParameterSegmentSection extends NavPathSectionBase {
	
	/** The trunk of a sub tree that is opened in case the focused
	 * segment is part of this parameter. It is then opened besides
	 * this segment. */ 
	private ParameterExpandedSection expanded;
	
	/** The function in which this parameter is assigned. */
	FunctionSection function;
	
	/** The definition within the rule to which this segment belongs. */
	IRuleElement element;
	
	public ParameterSegmentSection(FunctionSection function) {
		super(function.board);
		this.function = function;
		setParent(function);
		this.node = (Region)FxmlLoadHelper.loadFxml(NavigationPathDashboard.templates.get("complexParam"), this);
		new ContributionAdapter(node).adaptContributions();
		// A single click toggles the parameter: it opens when closed, and when open it closes and
		// selects the owning function. The event is consumed so the function's own handler does
		// not fire too.
		node.setOnMousePressed(ev -> {
			if(ev.getClickCount() == 1) {
				if(expanded == null) {
					activateParameter();
				} else {
					closeParameter();
					function.select();
				}
			}
			ev.consume();
		});
	}

	/**
	 * Sets the element on this segment.
	 * @param element A wrapper for the type of technical element this segment represents.
	 * @param toBeOpened if set to true, the parameter view is opened directly during the
	 * 		  initialization process. Otherwise it is only opened when the user clicks on it.
	 */
	public void setElement(IRuleElement element, boolean toBeOpened) {
		this.element = element;
		// An open expansion is refreshed with the new element whatever toBeOpened says. A closed
		// one opens only when toBeOpened is set.
		if(expanded != null) {
			expanded.refresh();
		} else if(toBeOpened) {
			activateParameter();
		}
	}

	/**
	 * Activates and opens the parameter view of this segment. This includes the
	 * generation of the trunk instance (if necessary) and forwarding to the parent
	 * that it shall be displayed under control of this segment.
	 */
	private void activateParameter() {
		// Sub lines are closed through the board before the expansion is registered with the
		// function's chain area.
		board.closeSublines(this);
		// The expansion is created and filled only once while open. A repeated activation just
		// registers it again.
		if(expanded == null) {
			expanded = new ParameterExpandedSection(this);
			expanded.refresh();
		}
		function.chainArea.registerExpandSection(expanded,this);
	}
	
	/**
	 * Closes the expanded parameter tree that is displayed in context of this parameter
	 * and if necessary all segments that belonged to this parameter.
	 */
	public void closeParameter() {
		// Safe to call when already closed. Clearing the reference makes the next activation build
		// a fresh expansion.
		if(expanded != null) {
			board.closeSublines(expanded);
			expanded = null;
		}
	}

	@Override
	public NavPathSectionBase getLastSegment() {
		// A parameter counts as a leaf for last-segment lookup; an open expansion is not
		// consulted.
		return this;
	}

}
