package de.evbenia.model.ui.rule.view;

import de.evbenia.core.ui.presentation.FxmlLoadHelper;
import de.evbenia.model.ruleparsing.entities.parser.RuleChain;
import de.evbenia.model.ruleparsing.entities.parser.RuleElement;

import java.util.List;

import javafx.scene.layout.Region;

/**
 * This representative of a rule filter allows the user to connect filter-conditions to the element. Such a
 * connection will let the path only take elements into account matching the stated conditions. The section can
 * be expanded and closed into a {@link FilterExpandedSection}. An empty expanded filter will be removed when
 * it is closed.
 */
public class FilterSegmentSection extends NavPathSectionBase {

	/** Element holding this filter. */
	RuleElement owner;

	/** Connected filter-term. */
	public RuleChain filter;

	/** Once this filter is expanded, this variable is connected to the expand-section. */
	private FilterExpandedSection expanded;

	/** Reference to avoid passing this element into every call. */
	final SegmentChainSection chainArea;

	/**
	 * Ctor also linking the used container.
	 * 
	 * @param chainArea reference to the used segment chain sub-area
	 */
	public FilterSegmentSection(final SegmentChainSection chainArea) {
		super(chainArea.board);
		this.chainArea = chainArea;
		node = (Region) FxmlLoadHelper.loadFxml(NavigationPathDashboard.templates.get("filterCompressed"), this);

		node.setOnMousePressed(ev -> {
			// Only single clicks toggle. The event is consumed for any click count.
			if (ev.getClickCount() == 1) {
				if (expanded == null) activateFilter();
				else {
					closeFilter();
					// After closing, selection moves to getParent(false).
					getParent(false).select();
				}
			}
			ev.consume();
		});
	}

	/**
	 * Sets the linked element having the filter element.
	 * 
	 * @param owner the element holding the filter
	 */
	public void setElement(final RuleElement owner) {
		this.owner = owner;
		filter = owner.inFilter;
		// An expanded filter is refreshed for the new owner. Otherwise a filter flagged new is
		// opened once, and its flag is cleared so later calls do not reopen it.
		if (expanded != null) expanded.refresh();
		else if (filter.isNew) {
			filter.isNew = false;
			activateFilter();
		}
	}

	@Override
	public List<NavPathSectionBase> getSections() {
		return super.getSections();
	}

	/**
	 * Returns this section itself, not the filter's content.
	 * 
	 * @see de.evbenia.model.ui.rule.view.NavPathSectionBase#getLastSegment()
	 */
	@Override
	public NavPathSectionBase getLastSegment() {
		return this;
	}

	/**
	 * Returns the super implementation's sibling of this section, ignoring the supplied reference.
	 * 
	 * @see de.evbenia.model.ui.rule.view.NavPathSectionBase#getSibling(de.evbenia.model.ui.rule.view.NavPathSectionBase,
	 *      boolean, boolean)
	 */
	@Override
	public NavPathSectionBase getSibling(final NavPathSectionBase ref, final boolean next, final boolean global) {
		return super.getSibling(this, next, global);
	}

	/**
	 * Expands this filter to showing its content and can be closed again.
	 */
	private void activateFilter() {
		// Other open sub-lines are closed first. An existing expanded area is reused without a
		// refresh.
		board.closeSublines(this);
		if (expanded == null) {
			expanded = new FilterExpandedSection(this);
			expanded.refresh();
		}
		chainArea.registerExpandSection(expanded, this);
	}

	/**
	 * Closes the expanded filter-area and removes an empty filter.
	 */
	public void closeFilter() {
		// A filter without entries is detached from its owner and the rule is rebuilt, so closing
		// an empty filter deletes it.
		if (filter.entries.isEmpty()) {
			owner.inFilter = null;
			board.controller.updateRuleFromTree();
		}
		if (expanded != null) {
			board.closeSublines(expanded);
			// Cleared so that the next press creates a fresh expanded area.
			expanded = null;
		}
	}

}
