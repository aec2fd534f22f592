/*
 * Draws a form section as a framed rectangle. Once the section has a parent, it adds three sibling
 * figures to that parent: a gradient header background, a label with the section's rule text and a
 * small tag at the header's left. refresh and layout both create these siblings on demand. layout
 * places the header just above the section when it is expanded, or only the tag along the
 * section's left edge when it is collapsed, and pressing the tag flips collapsed. Moving a section
 * drags along widgets lying fully inside it: move collects them and shifts them by the same
 * offset, and registerMove then registers them and clears the collection. Drops inside the section
 * add property or type widgets and grow the section to contain them, while drops on the header set
 * the rule.
 */
package de.evbenia.forms.ui.config.view;

import de.evbenia.core.activities.ActivityContext;
import de.evbenia.core.graphics.Dimension;
import de.evbenia.core.graphics.Point;
import de.evbenia.core.graphics.Rectangle;
import de.evbenia.core.ui.dnd.IDropTarget;
import de.evbenia.core.ui.figures.Figure;
import de.evbenia.core.ui.figures.GradientFigure;
import de.evbenia.core.ui.figures.Label;
import de.evbenia.core.ui.figures.frames.MarginFrame;
import de.evbenia.core.ui.figures.frames.SimpleFrame;
import de.evbenia.core.ui.system.events.MouseEvent;
import de.evbenia.core.ui.system.events.MouseListener;
import de.evbenia.forms.ui.I18NKeys;
import de.evbenia.forms.ui.config.control.PropertyDropTarget;
import de.evbenia.forms.ui.config.control.RuleDropTarget;
import de.evbenia.forms.ui.config.facades.SectionFacade;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.ui.rule.view.NavRuleEditorPopup;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Displays a section of a Form.<br>
 * The section appears as a rectangle containing other figures and a
 * highlighted header with rule text, header can be collapsed or expanded.
 * <p>
 * Collapsed, a section is a framed rectangle with a little tag at left.</p>
 *
 */
public class SectionDesignerFigure extends AbstractDesignerFigure {

	private boolean moveAlone; // a moved section will also move nested widgets, except when moveAlone is set. Default is false.

	private GradientFigure bg;
	private GradientFigure tag;
	private Label label;

	/**
	 * Read by layout. refresh sets it once, to true when the first rule text it sees is non-empty,
	 * and the tag's press handler toggles it.
	 */
	public boolean collapsed;

	private NavRuleEditorPopup ruleEditor;
	private boolean initialized;

	public SectionDesignerFigure(SectionFacade facade) {
		// The header background exists from construction, but it, the tag and the label join the
		// parent only in addLabel.
		super(facade);
		bg = new GradientFigure(SECTION_LABEL_BG_COLOR1, SECTION_LABEL_BG_COLOR2, true);
		addFrame(new SimpleFrame(SECTION_LINE_COLOR, 2, 1));
	}


	/**
	 * Does nothing until a parent exists, then runs once. Each add at the section's own index
	 * pushes earlier entries up, so the parent ends up with bg, tag, label and then the section,
	 * in that order.
	 */
	private void addLabel() {
		if(label == null && parent != null) {
			int index = indexOf();
			parent.add(index, label = new Label(I18NKeys.defaultSectionRuleText));
			parent.add(index, tag =  new GradientFigure(SECTION_TAG_COLOR));
			parent.add(index, bg);
			label.fgColor = SECTION_LABEL_TEXT_COLOR;
			label.alignment = 1;
			label.addFrame(new MarginFrame(1,3,2,2));
			hookListeners2();
		}
	}


	@Override
	public void removeFromParent() {
		// The three header figures belong to the parent, not to this figure, so they have to be
		// removed together with the section.
		if(label != null && parent != null) {
			parent.remove(label);
			parent.remove(tag);
			parent.remove(bg);
		}
		if(parent != null) parent.remove(this);
	}


	@Override
	public AbstractDesignerFigure getCopy() {
		// The copy gets a fresh facade and only this figure's size; rule text and position are not
		// carried over.
		SectionDesignerFigure figure = new SectionDesignerFigure(new SectionFacade(null, null));
		figure.setSize(bounds.getSize());
		return figure;
	}


	@Override
	public I18NKeys getDescription() {
		return I18NKeys.sectionTooltip;
	}


	public void createNewFacade(SectionFacade container) {
		// Replaces the facade with a new one nested in the given container and refreshes it.
		facade = new SectionFacade(container, null);
		facade.refresh();
	}


	@Override
	public String[] getPropertyList() {
		return new String[]{"X", "Y", "W", "H", "Section rule",  "Locked ratio"};
	}


	@Override
	public String getPropertyString(String ptype) {
		if(ptype.equals("Section rule")) {
			// Before the label exists, this reports an empty rule.
			return label != null ? label.getText(): "";
		}
		return super.getPropertyString(ptype);
	}


	@Override
	public String getText() {
		return label.getText();
	}


	@Override
	public void refresh() {
		// addLabel runs first so the header exists once a parent has been set. collapsed is
		// derived only on the first refresh that finds the label, so later text changes keep the
		// user's toggle.
		addLabel();
		if(label != null && facade != null && tag != null) {
			String txt = ((SectionFacade)facade).getText();
			label.setText(txt);
			if(!initialized) collapsed = !txt.isEmpty();
			initialized = true;
		}
		super.refresh();
	}


	protected void layout() {
		addLabel();
		if(label != null && tag != null) {
			// changed is true when bg visibility does not yet match the new state, meaning
			// collapsed was toggled since the last layout.
			boolean changed = bg.visible == collapsed;
			bg.visible = !collapsed;
			label.visible = !collapsed;

			if(!collapsed) {
				// The header is at least 200 wide but no wider than the section, and sits just
				// above it. Example: a section at (50,100) with width 300 and a 120x18 label gives
				// header (50,82,200,18), label (56,82,194,18) and tag (50,82,6,18).
				Dimension size = label.getPreferredSize();
				size.width = Math.min(Math.max(200, size.width), bounds.width);
				Rectangle bnds = new Rectangle(bounds.getLocation().translate(0, -size.height), size);
				bg.setBounds(bnds);

				bnds.x += 6;
				bnds.width -= 6;
				label.setBounds(bnds);

				bnds.x -= 6; bnds.width = 6;
				tag.setBounds(bnds);

				// Only after a toggle are the header parts put on top in the parent, bg first,
				// then label, then tag.
				if(changed) {
					parent.putOnTop(bg);
					parent.putOnTop(label);
					parent.putOnTop(tag);
				}
			}else{ // collapsed
				// When collapsed, only a 6-pixel tag remains, spanning the section's full height
				// at its left edge; after a toggle it is added again at the section's index.
				Rectangle bnds = bounds.getCopy();
				bnds.width = 6;
				tag.setBounds(bnds);
				if(changed) {
					int index = indexOf();
					parent.add(index, tag);
				}
			}
		}
	}


	@Override
	public void setBounds(Rectangle rect) {
		super.setBounds(rect);
		// layout runs only once the header exists, so the header follows every bounds change of
		// the section.
		if(label != null && tag != null) layout();
	}


	@Override
	public void setFocusFrame() {
	}


	@Override
	public Figure getRespondingFigure(Point loc, int eventType, Collection<Figure> ignoredFigures) {
		// The label responds only to event type 3, while the tag responds to any event, so presses
		// on the tag reach its mouse listener.
		if(label != null && label.bounds.contains(loc) && eventType == 3) return label;
		if(tag != null && tag.bounds.contains(loc)) return tag;
		return super.getRespondingFigure(loc, eventType, ignoredFigures);
	}


	private void hookListeners2() {
		// Double-clicking the label opens the rule editor, which is created once and reused.
		label.addMouseListener(new MouseListener() {
			@Override
			public boolean mouseDoubleClicked(MouseEvent me) {
				if(ruleEditor == null) {
					ruleEditor = new NavRuleEditorPopup();
				}
				ruleEditor.startEditing(label, (SectionFacade)facade, me);
				return true;
			}
		});

		tag.addMouseListener(new MouseListener() {
			@Override
			public void mousePressed(MouseEvent me) {
				// Toggling collapsed and revalidating lets layout switch between the full header
				// and the tag-only view.
				collapsed = !collapsed;
				SectionDesignerFigure.this.revalidate();
				bg.repaint();
				SectionDesignerFigure.this.repaint();
			}
		});
	}

	/**
	 * Widgets fully inside the section, collected at the start of a move and cleared by
	 * registerMove; null means no collection is in progress.
	 */
	Set<AbstractDesignerFigure> innerWidgets = null;
	/**
	 * Section bounds after the previous move step, used as the base for the inner widgets' offset.
	 */
	private Rectangle lastBounds;
	private PropertyDropTarget propertyDropTarget;
	private IDropTarget labelDropTarget;

	@Override
	public void move(Rectangle rect) {
		// Each drag step shifts the inner widgets by the change since the last step, unless this
		// section is moved alone as a nested section. Only a change that keeps the size counts as
		// a move, so resizing leaves them in place, and widgets that are already selected are
		// skipped.
		if(pane != null && innerWidgets == null) collectInnerWidgets();
		if(pane != null && lastBounds != null && !moveAlone && !lastBounds.equals(rect)) {
			boolean moveInner = bounds.getSize().equals(rect.getSize());
			Dimension diff = rect.getLocation().getDifference(lastBounds.getLocation());
			if(moveInner) {
				Set<AbstractDesignerFigure> selected = pane.selectionHandler.getSelectedFigures();
				for(AbstractDesignerFigure figure: innerWidgets) {
					if(!selected.contains(figure)) figure.setLocation(figure.bounds.getLocation().translate(diff));
				}
			}
		}
		super.move(rect);
		lastBounds = bounds.getCopy();
	}


	private void collectInnerWidgets() {
		// lastBounds restarts from the current bounds. Nested sections found inside get moveAlone,
		// so they do not also shift their own contents, which this set already holds; group
		// figures are left out of the set.
		lastBounds = bounds.getCopy();
		innerWidgets = new HashSet<>();
		for(AbstractDesignerFigure figure: pane.getWidgets()) {
			if(figure != this && bounds.contains(figure.bounds)) {
				if(figure instanceof SectionDesignerFigure) ((SectionDesignerFigure)figure).moveAlone = true;
				if(!(figure instanceof GroupDesignerFigure)) innerWidgets.add(figure);
			}
		}
	}


	@Override
	public boolean registerMove(boolean follower, boolean resizing) {
		// The current bounds are compared with the facade's stored size before the superclass
		// registers the move, so moveInner here means the section was resized.
		boolean moveInner = !bounds.getSize().equals(facade.getSize());
		boolean changed = super.registerMove(follower, resizing);

		/*
		 * There are two cases here:
		 * 1) the section is only moved by rubberband, the collected innerViews have changed their relative
		 * location and therefore are registered as moved, too.
		 * 2) the section's bounds have been changed (by handles or context menu), additionally to registration
		 * of the section, the inner widgets have to be registered explicitly
		 */
		if(innerWidgets != null) {
			for(AbstractDesignerFigure figure: innerWidgets) {
				// moveAlone is released here for nested sections that move marked.
				if(figure instanceof SectionDesignerFigure) ((SectionDesignerFigure)figure).moveAlone = false;
				if(moveInner) figure.registerMove(true, resizing);
				else pane.figureMoved(figure, resizing);
			}
		}
		// Clearing the set makes the next move collect the inner widgets again.
		innerWidgets = null;
		return changed;
	}


	@Override
	public void handleDoubleClickedOnHandle(int side) {
		// Fits the edge of the double-clicked handle to the inner widgets' bounding box: bit 8
		// sets the top edge, 0x20 the bottom, 1 the left and 4 the right. Example: a section with
		// y 100 and bottom 400 around widgets from y 150 to 300 gets y 150 and height 250 for side
		// 8.
		Rectangle rect = bounds.getCopy();
		Rectangle optimal = getSurroundingBounds();
		if(optimal.isEmpty()) return;

		if((side & 8) > 0) {
			rect.height = rect.bottom() - optimal.y;
			rect.y = optimal.y;
		}else if((side & 0x20) > 0) rect.height -= rect.bottom() - optimal.bottom();

		if((side & 1) > 0) {
			rect.width = rect.right() - optimal.x;
			rect.x = optimal.x;
		}else if((side & 4) > 0) rect.width -= rect.right() - optimal.right();

		// The resize goes through move and registerMove, just as a drag does.
		move(rect);
		registerMove(false, true);
	}


	/**
	 * Collects the inner widgets again, which also resets lastBounds and marks nested sections
	 * moveAlone until registerMove clears the set. Returns their bounding box, or a zero rectangle
	 * when there are none; x1 and y1 start from the first widget, x2 and y2 from 0.
	 */
	private Rectangle getSurroundingBounds() {
		collectInnerWidgets();
		Rectangle bnds = new Rectangle(0,0,0,0);
		int x1 = 0;
		int y1 = 0;
		int x2 = 0;
		int y2 = 0;
		if(innerWidgets.size() > 0) {
			boolean started = false;
			for(AbstractDesignerFigure fig: innerWidgets) {
				if(!started) {
					x1 = fig.bounds.x;
					y1 = fig.bounds.y;
					started = true;
				}else{
					x1 = Math.min(x1, fig.bounds.x);
					y1 = Math.min(y1, fig.bounds.y);
				}
				x2 = Math.max(x2, fig.bounds.right());
				y2 = Math.max(y2, fig.bounds.bottom());
			}
			bnds.x = x1;
			bnds.y = y1;
			bnds.width = x2 - bnds.x;
			bnds.height = y2 - bnds.y;
			return bnds;
		}
		return bnds;
	}



	public IDropTarget getDropTarget(Point pt, ActivityContext ctx) {
		// Points inside the section get the property drop target, built on first use. Points on a
		// visible header label get a rule drop target bound to the facade, created on the first
		// such hit and kept afterwards.
		if(bounds.contains(pt)) {
			if(propertyDropTarget == null) propertyDropTarget = getPropertyDropTarget();
			return propertyDropTarget;
		} else {
			if(label.isShowing() && label.bounds.contains(pt) && labelDropTarget == null) {
				labelDropTarget = new RuleDropTarget((SectionFacade)facade);
			}
			return labelDropTarget;
		}
	}


	private PropertyDropTarget getPropertyDropTarget() {

		// Both drop kinds convert the point to pane coordinates, let the base target place the
		// widgets, then grow the section around the result; property drops are always placed
		// ungrouped.
		return new PropertyDropTarget(pane) {
			@Override
			protected Rectangle handlePropertyDrop(List<PropertyDefinition> pds, Point loc, boolean group) {
				adaptTargetLocation(loc);
				Rectangle bnds = super.handlePropertyDrop(pds, loc, false);
				adaptSectionBounds(bnds);
				return bnds;
			}

			@Override
			protected Rectangle handleTypeDrop(TypeDefinition td, Point loc) {
				adaptTargetLocation(loc);
				Rectangle bnds = super.handleTypeDrop(td, loc);
				adaptSectionBounds(bnds);
				return bnds;
			}


			private void adaptTargetLocation(Point loc) {

				// mouse was dropped inside the collapsed or expanded section.

				// transform location up through the parent figures' coord. systems to the pane
				SectionDesignerFigure.this.translateToParent(loc);
				for(Figure prnt = SectionDesignerFigure.this.parent; prnt != null && prnt != SectionDesignerFigure.this.pane; prnt = prnt.parent) {
					prnt.translateToParent(loc);
				}

			}


			private void adaptSectionBounds(Rectangle bnds) {

				// update the section's bounds, so that dropped widget/type are completely contained
				bnds.expand(3, 3);
				if(!SectionDesignerFigure.this.bounds.contains(bnds)) {
					// have to adapt the section's bounds
					bnds.union(SectionDesignerFigure.this.bounds);
					SectionDesignerFigure.this.setBounds(bnds);
					SectionDesignerFigure.this.pane.updateContainingSection(SectionDesignerFigure.this);
					SectionDesignerFigure.this.registerMove(false, true);
				}

				// The facade is marked modified whether or not the section grew.
				SectionDesignerFigure.this.facade.fireModified();
			}
		};
	}


}
