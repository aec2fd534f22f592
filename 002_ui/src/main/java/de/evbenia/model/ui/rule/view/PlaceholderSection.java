package de.evbenia.model.ui.rule.view;

import de.evbenia.core.ui.jobsupport.ContributionAdapter;
import de.evbenia.core.ui.presentation.FxmlLoadHelper;
import de.evbenia.model.ruleparsing.entities.parser.Placeholder;

import javafx.scene.layout.Region;

/**
 * This class is part of the designer friendly **Segment chain view**
 * and belongs to a {@link SegmentChainSection} instance. It represents one segment
 * of a complete parametrized path description under the condition that this segment
 * contains an unresolved {@link Placeholder} instance that opens the opportunity
 * for user input.
 */
public class PlaceholderSection extends NavPathSectionBase {

	private final SegmentChainSection chainArea;

	/** The path analyzing element. */
	public Placeholder marker;

	/** The index of this segments representation in the path. */
	private int index;

	/**
	 * Instantiates a new segment section.
	 *
	 * @param index hierarchy level of this element within the path description.
	 * @param controller The designer friendly **Segment chain view** instance.
	 */
	public PlaceholderSection(int index, SegmentChainSection controller) {
		// The node stays null until setRuleElement is first called.
		super(controller.board);
		this.index = index;
		this.chainArea = controller;
	}

	/**
	 * Sets/updates the path info represented by this segment.
	 * @param marker A wrapper for the placeholder and other parameter attributes at a unique
	 *               textual location within the rule definition. Other occurrences of the same
	 *               placeholder use corresponding wrapper instances.
	 * @param index hierarchy level of this element within the path description.
	 */
	public void setRuleElement(Placeholder marker, int index) {
		// The node is rebuilt only on the first call or when the type tester changes. A new marker
		// with the same tester keeps the existing node.
		if(this.marker == null || this.marker.typeTester != marker.typeTester) {
			// Testers map to template families: string-like, boolean, numeric, date, and the type,
			// relation and any kinds, which share one template.
			switch (marker.typeTester) {
				case String:
				case StringOrParent:
				case Text:
					this.node = (Region)FxmlLoadHelper.loadFxml(NavigationPathDashboard.templates.get("stringPlaceholder"), this);
					break;
				case Boolean:
				case BooleanOrParent:
					this.node = (Region)FxmlLoadHelper.loadFxml(NavigationPathDashboard.templates.get("booleanPlaceholder"), this);
					break;
				case Numeric:
				case NumOrParent:
				case Integer:
				case Decimal:
					this.node = (Region)FxmlLoadHelper.loadFxml(NavigationPathDashboard.templates.get("numPlaceholder"), this);
					break;
				case Date:
				case DateOrParent:
					this.node = (Region)FxmlLoadHelper.loadFxml(NavigationPathDashboard.templates.get("datePlaceholder"), this);
					break;
				case Type:
				case RelProp:
				case Relation:
				case TypeRelOrParent:
				case TypeRelPropOrParent:
				case Any:
				case AnyOrParent:
					this.node = (Region)FxmlLoadHelper.loadFxml(NavigationPathDashboard.templates.get("anyPlaceholder"), this);
					break;
				default:
					assert false : "unknown ParamDefinition provided. Add a case section here!";
					this.node = null;
			}
			new ContributionAdapter(node).adaptContributions();
			node.setOnMousePressed(ev -> {
				select();
				ev.consume();
			});
		}
		// The marker and index are always updated, even when the node is kept.
		this.marker = marker;
		this.index = index;
		// Reapplies the selection so the chain refers to this section's current node and marker.
		if(chainArea.isSelected(index)) {
			select();
		}
	}

	@Override
	public void select() {
		chainArea.select(node, index, marker);
	}

	@Override
	public NavPathSectionBase getLastSegment() {
		return this;
	}

}
