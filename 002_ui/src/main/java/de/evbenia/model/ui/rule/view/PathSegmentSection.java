package de.evbenia.model.ui.rule.view;

import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.ui.jobsupport.EditSupport;
import de.evbenia.core.ui.presentation.FxmlLoadHelper;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.ruleparsing.entities.parser.RuleElement;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.Region;

/**
 * One segment of the designer friendly **Segment chain view**. It represents one
 * path element of the rule and is displayed as a property, type or relation segment.
 */
public class PathSegmentSection extends NavPathSectionBase {

	/** The label that displays the name of this segment. */
	@FXML
	private Label textLabel;

	@FXML
	Label filterCompressed;

	/** The path analyzing element. */
	public RuleElement element;

	/** The index of this segments representation in the path. */
	private int index;

	/** The segment chain this segment belongs to. */
	private final SegmentChainSection chainArea;
	
	/**
	 * Instantiates a new segment section.
	 * @param index hierarchy level of this element within the path description.
	 * @param controller The designer friendly **Segment chain view** instance.
	 */
	public PathSegmentSection(int index, SegmentChainSection controller) {
		// No node is built here. setRuleElement must run before the node is shown or selected.
		super(controller.board);
		this.chainArea = controller;
		this.index = index;
	}

	/**
	 * Sets/updates the path info represented by this segment.
	 * @param element representates the technical function structure
	 * 		  that is represented within this segment
	 * @param index hierarchy level of this element within the path description.
	 */
	public void setRuleElement(RuleElement element, int index) {
		// Compares references. The node is rebuilt only when the element instance or the index
		// changes, while the selection check below runs on every call.
		boolean changed = this.element != element || this.index != index;
		this.element = element;
		this.index = index;
		if(changed) {
			// A type segment gives "type", a non-base segment type gives "relation", and
			// everything else, including no analyzed operand, gives "property".
			String template = "property";
			IOperand path = element.getAnalyzed();
			if(path != null && path.isTypeSegment()) {
				template = "type";
			} else if(path != null && path.getSegmentType() != null && !path.getSegmentType().isBaseType()) {
				template = "relation";
			}
			// Loading a template replaces the node and rebinds textLabel, so the click handler
			// must be attached to the new node.
			node = (Region)FxmlLoadHelper.loadFxml(NavigationPathDashboard.templates.get(template), this);
			node.setOnMousePressed(ev -> {
				select();
				ev.consume();
			});
			II18nMsg msg = element.getOverallError();
			// An element with an error gets a "! " prefix, an underline and an error tooltip.
			// Otherwise the underline and tooltip are removed.
			String error = msg != null ? "! " : "";
			FXRunner.run(() -> {
				textLabel.setText(error + element.name);
				if(msg != null) {
					textLabel.setUnderline(true);
					Tooltip.install(textLabel, EditSupport.createTooltip(msg));
				} else {
					textLabel.setUnderline(false);
					Tooltip.uninstall(textLabel, null);
				}
			});
		}
		// Reselects after a rebuild so the chain's selection points at the current node.
		if(chainArea.isSelected(index)) {
			select();
		}
	}

	@Override
	public void select() {
		chainArea.select(node, index, element);
	}
	
	@Override
	public NavPathSectionBase getLastSegment() {
		return this;
	}
	
}
