package de.evbenia.model.ui.rule.view;

import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.ui.presentation.FxmlLoadHelper;

import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;

/**
 * This section wraps the contents of a filter whose compressed form is the {@link FilterSegmentSection}. This
 * view-element is attached to the filter-section if the latter was expanded. It is thus connected to the
 * filter-section and shows the filter-operation. All sub-items of the filter will be linked under this area.
 */
public class FilterExpandedSection extends NavPathSectionBase {

	/**
	 * This area shows the single segments in the path (besides possible list items for filters).
	 */
	NavPathSectionBase content;

	/** Un-expanded filter section connected to this area. */
	private FilterSegmentSection compressed;

	/**
	 * Ctor initializing the supplied compressed variant, which is set as parent as well.
	 * 
	 * @param compressed the pendant to the newly created section
	 */
	public FilterExpandedSection(final FilterSegmentSection compressed) {
		super(compressed.board);
		this.compressed = compressed;
		// The compressed filter section becomes this area's parent.
		setParent(compressed);

		node = (Region) FxmlLoadHelper.loadFxml(NavigationPathDashboard.templates.get("expandedFilter"), this);
		// This requires content to have been set by refresh. The event is consumed so enclosing
		// sections do not react to the press.
		node.setOnMousePressed(ev -> {
			final NavPathSectionBase last = content.getLastSegment();
			if (last != null) last.select();
			ev.consume();
		});
	}

	@Override
	public boolean containsSegment(final NavPathSectionBase segment) {
		if (content != null && content.containsSegment(segment)) return true;
		return false;
	}

	/**
	 * Closes this area via closing the parent filter.
	 * 
	 * @see de.evbenia.model.ui.rule.view.NavPathSectionBase#closeSubLine()
	 */
	@Override
	public void closeSubLine() {
		// Closing goes through the filter, so an empty filter is removed as well.
		compressed.closeFilter();
	}

	@Override
	public void wasExpanded() {
		if (content != null) content.select();
	}

	@Override
	public NavPathSectionBase getLastSegment() {
		return content != null ? content.getLastSegment() : null;
	}

	/**
	 * This refreshes the {@link #content}.
	 */
	public void refresh() {
		NavPathSectionBase content2 = board.refresh(content, compressed.filter.operation);
		// When board.refresh returns the same instance, the children are left untouched.
		if (content2 != content) {
			final boolean first = content == null;
			FXRunner.run(() -> {
				// The first content is appended, and later contents replace child 0.
				if (first) ((Pane) node).getChildren().add(content2.node);
				else ((Pane) node).getChildren().set(0, content2.node);
			});
			content = content2;
			content.setParent(this);
		}

	}

}
