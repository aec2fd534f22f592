package de.evbenia.model.ui.rule.view;

import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.ui.presentation.FxmlLoadHelper;

import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;

/**
 * Displays a sub tree under a expanded parameter. This is opened when the user
 * wants to see more details regarding a certain parameter/function parameter. It
 * is displayed as an extension of the parameter segment section besides the function
 * containing this parameter function.
 */
public class ParameterExpandedSection extends NavPathSectionBase {

	private NavPathSectionBase content;
	
	private ParameterSegmentSection compressed;

	public ParameterExpandedSection(ParameterSegmentSection compressed) {
		super(compressed.board);
		this.compressed = compressed;
		// The parent is the parameter segment that opened this expansion, not the function.
		setParent(compressed);
		this.node = (Region)FxmlLoadHelper.loadFxml(NavigationPathDashboard.templates.get("expandedParam"), this);
		// A click selects the deepest segment of the content. It is consumed so enclosing sections
		// do not react as well.
		node.setOnMousePressed(ev -> {
			NavPathSectionBase last = content.getLastSegment();
			if(last != null) {
				last.select();
			}
			ev.consume();
		});
	}
	
	@Override
	public boolean containsSegment(NavPathSectionBase segment) {
		if(content != null && content.containsSegment(segment)) {
			return true;
		}
		return false;
	}
	
	@Override
	public void closeSubLine() {
		// Closing goes through the parameter segment, so its reference to this expansion is
		// cleared too.
		compressed.closeParameter();
	}
	
	@Override
	public void wasExpanded() {
		if(content != null) {
			content.select();
		}
	}
	
	@Override
	public NavPathSectionBase getLastSegment() {
		return content != null ? content.getLastSegment() : null;
	}

	/**
	 * Forces a complete refresh of this section. Is called after the opener
	 * received a refresh due to a modified rule.
	 */
	public void refresh() {
		NavPathSectionBase content2 = board.refresh(content, compressed.element);
		// The node is only swapped when the board returns a different instance. The first content
		// is appended; later ones replace child 0.
		if(content2 != content) {
			boolean first = content == null;
			FXRunner.run(() -> {
				if(first) {
					((Pane)node).getChildren().add(content2.node);
				} else {
					((Pane)node).getChildren().set(0, content2.node);
				}
			});
			content = content2;
			content.setParent(this);
		}
	}

}
