package de.evbenia.model.ui.rule.view;

import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.ui.presentation.FxmlLoadHelper;
import de.evbenia.core.utils.CollectionsUtil;
import de.evbenia.model.ruleparsing.entities.constants.OperationPriorities;
import de.evbenia.model.ruleparsing.entities.parser.IRuleElement;
import de.evbenia.model.ruleparsing.entities.parser.Placeholder;
import de.evbenia.model.ruleparsing.entities.parser.RuleOperation;

import java.util.Arrays;
import java.util.List;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;

/**
 * This type of section represents two sides joined and separated via an operator (e.g. = or >).
 */
public class EquationSection extends NavPathSectionBase {

	/** Container for the left side section. */
	@FXML
	private Pane leftSideContainer;

	/** Operator between the elements of the equation. */
	@FXML
	private Label operatorLabel;

	/** Container for the right side section. */
	@FXML
	private Pane rightSideContainer;

	/** This area equals the left part of the path before the operator. */
	NavPathSectionBase leftSideSection;

	/** This area equals the right part of the path after the operator. */
	NavPathSectionBase rightSideSection;

	public EquationSection(final NavigationPathDashboard board) {
		super(board);
		// Loading the template injects the @FXML fields, so operatorLabel can only be used after
		// this line.
		node = (Region) FxmlLoadHelper.loadFxml(NavigationPathDashboard.templates.get("equation"), this);

		// Hovering the operator highlights the whole equation node, not only the label.
		operatorLabel.setOnMouseEntered(
				ev -> node.pseudoClassStateChanged(NavigationPathDashboard.HIGHLIGHT_STATE, true));
		operatorLabel.setOnMouseExited(
				ev -> node.pseudoClassStateChanged(NavigationPathDashboard.HIGHLIGHT_STATE, false));
	}

	@Override
	public boolean containsSegment(final NavPathSectionBase segment) {
		// This assumes refresh has run, so that both sides exist.
		if (leftSideSection.containsSegment(segment) || rightSideSection.containsSegment(segment)) return true;
		return false;
	}

	@Override
	public NavPathSectionBase getLastSegment() {
		// The right side holds the equation's last segment.
		return rightSideSection.getLastSegment();
	}

	@Override
	public List<NavPathSectionBase> getSections() {
		return Arrays.asList(leftSideSection, rightSideSection);
	}

	/**
	 * Refreshes both sub-sections using {@link NavigationPathDashboard#refresh(NavPathSectionBase, Object)}
	 * respectively.
	 * 
	 * @param operation being the data to show
	 */
	public void refresh(final RuleOperation operation) {
		assert operation.priority == OperationPriorities.EQUATION;
		CollectionsUtil.addIfNew(node.getStyleClass(), "equation-area");
		final IRuleElement leftOperation = operation.entries.get(0);
		// This is evaluated before leftSideSection is assigned below. It is true only on the first
		// refresh, when the left entry is a placeholder.
		final boolean toSelect = (leftOperation instanceof Placeholder && leftSideSection == null);
		leftSideSection = board.refresh(leftSideSection, leftOperation);
		leftSideSection.setParent(this);

		// An operation with a single entry gets a null right side and an empty operator label.
		final IRuleElement rightOperation = operation.entries.size() > 1 ? operation.entries.get(1)
				: null;
		rightSideSection = board.refresh(rightSideSection, rightOperation);
		rightSideSection.setParent(this);

		// Scene-graph changes go through FXRunner. Building the sections stays on the calling
		// thread.
		FXRunner.run(() -> {
			leftSideContainer.getChildren().setAll(leftSideSection.node);
			CollectionsUtil.addIfNew(operatorLabel.getStyleClass(), "equation-label");
			operatorLabel.setText(rightOperation != null ? rightOperation.getOperator().getText() : "");
			rightSideContainer.getChildren().setAll(rightSideSection.node);
		});
		// The cast requires the placeholder's section to be a SegmentChainSection with at least
		// one section.
		if (toSelect) ((SegmentChainSection) leftSideSection).sections.get(0).select();
	}
}
