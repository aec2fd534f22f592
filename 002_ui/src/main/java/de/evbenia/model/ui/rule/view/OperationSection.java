package de.evbenia.model.ui.rule.view;

import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.ui.presentation.FxmlLoadHelper;
import de.evbenia.core.utils.CollectionsUtil;
import de.evbenia.model.ruleparsing.entities.constants.OperationPriorities;
import de.evbenia.model.ruleparsing.entities.parser.IRuleElement;
import de.evbenia.model.ruleparsing.entities.parser.RuleOperation;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;

/**
 * Displays a sub tree under a {@link RuleOperation} instance. A rule operation
 * is any sub section (or the complete rule path) that is composed of several operands
 * which are combined through operators of a certain priority.
 */
public class OperationSection extends NavPathSectionBase {

	@FXML
	private Pane firstOperandContainer;
	
	private NavPathSectionBase firstOperandSection;
	
	/**
	 * Holds the sections for entries 1..n-1 of the operation, so slot i shows entry i+1. The
	 * sections are reused across refreshes.
	 */
	private LinkedList<NextOperandSection> nextOperandSections = new LinkedList<>();

	public OperationSection(NavigationPathDashboard board) {
		super(board);
		this.node = (Region)FxmlLoadHelper.loadFxml(NavigationPathDashboard.templates.get("operation"), this);
	}

	@Override
	public boolean containsSegment(NavPathSectionBase segment) {
		// True if the first operand or any following operand contains the segment. Relies on
		// refresh having set the first operand section.
		if(!firstOperandSection.containsSegment(segment) && nextOperandSections.stream().filter(s -> s.containsSegment(segment)).count() <= 0) {
			return false;
		}
		return true;
	}

	@Override
	public NavPathSectionBase getLastSegment() {
		// The last operand decides the last segment. The result is null only before the first
		// refresh.
		if(!nextOperandSections.isEmpty()) {
			return nextOperandSections.getLast().getLastSegment();
		} else if(firstOperandSection != null) {
			return firstOperandSection.getLastSegment();
		}
		return null;
	}

	@Override
	public List<NavPathSectionBase> getSections() {
		List<NavPathSectionBase> sections = new LinkedList<>();
		if(firstOperandSection != null) {
			sections.add(firstOperandSection);
		}
		for(NextOperandSection next : nextOperandSections) {
			sections.add(next.operandSection);
		}
		return sections;
	}

	/**
	 * Refreshes the sub tree beginning at this section/operation.
	 * @param operation The description for this operation/sub tree.
	 */
	public void refresh(RuleOperation operation) {
		OperationPriorities prio = operation.priority;
		//display operation priority type within the operand background color
		CollectionsUtil.addIfNew(node.getStyleClass(), prio.name().toLowerCase() + "-operation-area");
		// The operation must have at least one entry, otherwise get(0) throws.
		IRuleElement firstOperation = operation.entries.get(0);
		// The previous section is passed in so the board can reuse it. The parent is set again
		// because a new instance may come back.
		firstOperandSection = board.refresh(firstOperandSection, firstOperation);
		firstOperandSection.setParent(this);
		int index = 1;
		for(; index < operation.entries.size(); ++index) {
			IRuleElement nextOperation = operation.entries.get(index);
			// Reuses slot index-1 when it exists, else appends a new section. With 3 entries and 1
			// existing section, index 1 reuses slot 0 and index 2 creates slot 1.
			NextOperandSection section = index <= nextOperandSections.size() ? nextOperandSections.get(index-1) : null;
			if(section == null) {
				section = new NextOperandSection();
				section.setParent(this);
				nextOperandSections.add(index-1,section);
			}
			section.setOperation(nextOperation, prio);
		}
		// After the loop, index equals the entry count, and surplus sections are dropped. With 2
		// entries and 4 sections, slots 1..3 go and slot 0 stays.
		if(index <= nextOperandSections.size()) {
			nextOperandSections.subList(index-1, nextOperandSections.size()).clear();
		}
		// Scene changes run through the FX runner. The first operand container is always the first
		// child, followed by the following operands in entry order.
		FXRunner.run(() -> {
			List<Node> operands = new ArrayList<>();
			operands.add(firstOperandContainer);
			operands.addAll(nextOperandSections.stream().map(o -> o.node).collect(Collectors.toList()));
			firstOperandContainer.getChildren().setAll(firstOperandSection.node);
			((Pane)node).getChildren().setAll(operands);
		});
	}

	/**
	 * Sub section of operation areas, that is placed beside one initial operand element.
	 */
	private class NextOperandSection extends NavPathSectionBase {
		
		@FXML
		private Label operatorLabel;
		
		@FXML
		private Pane operandContainer;
		
		private NavPathSectionBase operandSection;

		/**
		 * Instantiates a new section instance and creates the corresponding segment nodes.
		 */
		public NextOperandSection() {
			super(OperationSection.this.board);
			this.node = (Region)FxmlLoadHelper.loadFxml(NavigationPathDashboard.templates.get("nextOperand"), this);
			// Hovering an operator highlights the whole enclosing operation, not just this
			// operand.
			operatorLabel.setOnMouseEntered(ev -> {
				OperationSection.this.node.pseudoClassStateChanged(NavigationPathDashboard.HIGHLIGHT_STATE, true);
			});
			operatorLabel.setOnMouseExited(ev -> {
				OperationSection.this.node.pseudoClassStateChanged(NavigationPathDashboard.HIGHLIGHT_STATE, false);
			});
		}
		
		@Override
		public boolean containsSegment(NavPathSectionBase segment) {
			return operandSection.containsSegment(segment);
		}
		
		/**
		 * Sets the operation and its operand.
		 * @param operation The description for this operation/sub tree.
		 * @param prio The priority that is set for the parent of this operation/sub tree.
		 */
		public void setOperation(IRuleElement operation, OperationPriorities prio) {
			// The label is updated through the FX runner. The style class comes from the parent's
			// priority name in lower case.
			FXRunner.run(() -> {
				CollectionsUtil.addIfNew(operatorLabel.getStyleClass(), prio.name().toLowerCase() + "-operator-label");
				operatorLabel.setText(operation.getOperator().getText());
			});
			// The previous operand section is passed in for reuse, and the parent is set again in
			// case a new instance comes back.
			operandSection = board.refresh(operandSection, operation);
			operandSection.setParent(OperationSection.this);
			FXRunner.run(() -> {
				operandContainer.getChildren().setAll(operandSection.node);
			});
		}

		@Override
		public NavPathSectionBase getLastSegment() {
			return operandSection.getLastSegment();
		}
		
	}
	
}
