/*
 * Turns drops on the form designer pane into new widgets. The handler from getDropHandler unwraps
 * each dropped element. The first TypeDefinition is built into a section inside a typeDropped
 * transaction and ends the drop. Otherwise property and variable definitions are collected and
 * passed to handleRuleDrop. Both build paths add a hidden LabelDesignerFigure to the pane to
 * measure text, then remove it before returning.
 */
package de.evbenia.forms.ui.config.control;

import de.evbenia.core.activities.ActivityContext;
import de.evbenia.core.facades.IDataWrapper;
import de.evbenia.core.graphics.Dimension;
import de.evbenia.core.graphics.Point;
import de.evbenia.core.graphics.Rectangle;
import de.evbenia.core.ui.dnd.IDropHandler;
import de.evbenia.core.ui.dnd.IDropTarget;
import de.evbenia.forms.ui.config.facades.LabelFacade;
import de.evbenia.forms.ui.config.facades.RuledLabelFacade;
import de.evbenia.forms.ui.config.facades.SectionFacade;
import de.evbenia.forms.ui.config.facades.WidgetFacade;
import de.evbenia.forms.ui.config.view.FormDesignerContentPane;
import de.evbenia.forms.ui.config.view.LabelDesignerFigure;
import de.evbenia.model.evaluation.entities.variables.VariableDefinition;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.views.table.entities.TableDescription;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Interface to access the DropTarget of the pane. Opens the drop hierarchy to allow
 * transactions to be opened in this context.
 *
 */
public class PropertyDropTarget implements IDropTarget
{
	/**
	 * Distance of dropped property components from mouse pointer.
	 */
	private static final Dimension DROPPED_PROP_OFFSET = new Dimension(-30,-10);

	/**
	 * Width of dropped property.
	 */
	private static final int DROPPED_PROP_WIDTH = 150;

	/**
	 * Space to be kept between two dropped properties.
	 */
	private static final int DROPPED_PROP_SPACING = 5;


	/**
	 * Reference to the editor pane.
	 */
	private FormDesignerContentPane pane;



	/**
	 * Creates a new pane drop target.
	 */
	public PropertyDropTarget(FormDesignerContentPane pane)
	{
		this.pane = pane;
	}

	/**
	 * Simply delegates further handling.
	 */
	public IDropHandler getDropHandler()
	{
		// A new handler is returned on each call and keeps no state of its own; all widget
		// creation goes through the pane's controller.
		return new IDropHandler()
		{
			public void handleDropedElements(ActivityContext sourceCtx, ActivityContext targetCtx, Point relPt, boolean copy,
											 boolean link, int pos)
			{
				List<PropertyDefinition> pds = new ArrayList<PropertyDefinition>();
				List<VariableDefinition> vars = new ArrayList<VariableDefinition>();

				for (Object o : sourceCtx.getElements())
				{
					// This check runs before unwrapping, so a TableDescription held inside an
					// IDataWrapper never reaches handleViewDrop.
					if (o instanceof TableDescription)
						handleViewDrop((TableDescription)o, relPt);

					// Wrappers may be nested, so unwrap until a non-wrapper element remains.
					while (o instanceof IDataWrapper)
						o = (((IDataWrapper)o).getElement());

					// A type drop wins over everything else: later elements are ignored, and
					// property or variable definitions collected before it are discarded.
					if (o instanceof TypeDefinition)
					{
						// Only type drops shift the point by the source's mouse offset; property
						// drops use relPt as given.
						relPt.translate(sourceCtx.mouseOffset);

						pane.controller.addTransaction(new FormChangeEvent(pane.controller.rootFacade, FormChangeEventKey.typeDropped));

						handleTypeDrop((TypeDefinition) o, relPt);

						pane.controller.commitTransaction();

						return;
					}
					else if (o instanceof PropertyDefinition)
						pds.add((PropertyDefinition)o);
					else if (o instanceof VariableDefinition)
						vars.add((VariableDefinition)o);
				}

				// Reached only when no TypeDefinition was dropped.
				handleRuleDrop(pds, vars, relPt);
			}
		};
	}

	private void handleRuleDrop(List<PropertyDefinition> pds, List<VariableDefinition> vars, Point relPt)
	{
		// Variable definitions alone still trigger ruleDropped and commitTransaction, though no
		// widgets are built for them here.
		boolean didSomething = (!pds.isEmpty() || !vars.isEmpty());

		// ruleDropped and commitTransaction run under the same condition, so they always pair.
		if (didSomething)
			pane.controller.ruleDropped();

		if (!pds.isEmpty())
			handlePropertyDrop(pds, relPt, true);

		if (didSomething)
			pane.controller.commitTransaction();
	}

	/**
	 * PropertyDefinitions being dragged onto an empty Layout default to new vertical lines.
	 * @return The total bounds of the newly created widgets.
	 */
	protected Rectangle handlePropertyDrop(List<PropertyDefinition> pds, Point loc, boolean group)
	{
		// Mutates the caller's point. With the (-30,-10) offset, a drop at (100,100) starts the
		// column at (70,90).
		loc.translate(DROPPED_PROP_OFFSET);

		// Stays empty until the first label sets it; later widgets are unioned in.
		Rectangle bnds = new Rectangle();

		Set<WidgetFacade> facades = new HashSet<WidgetFacade>();

		LabelDesignerFigure figure = new LabelDesignerFigure(null);
		figure.visible = false;
		pane.add(figure);

		while (!pds.isEmpty())
		{
			// Consumes the caller's list, which is empty on return.
			PropertyDefinition pd = pds.remove(0);

			LabelFacade label = new LabelFacade(pane.controller.rootFacade, null);

			String txt = (pd.defltHeadline != null ? pd.defltHeadline : pd.getName());

			label.resetText(txt);

			figure.prepareDefaultFigure(txt);
			Dimension size = figure.getPreferredSize();

			pane.controller.widgetCreated(label, false);
			pane.controller.rootFacade.addWidget(label);

			// The headline label ends at loc.x. A label 60 wide at loc (70,90) is placed at
			// (10,90).
			label.setBounds(new Rectangle(loc.getTranslated(-size.width, 0), size));

			facades.add(label);

			if (bnds.isEmpty())
				bnds.setBounds(label.getAbsBounds());
			else
				bnds.union(label.getAbsBounds());

			// The ruled label starts at loc, with a fixed width of 150 and the height measured for
			// the property name.
			RuledLabelFacade rLabel = new RuledLabelFacade(pane.controller.rootFacade, null);
			rLabel.setText(pd.getName());

			figure.prepareDefaultFigure(pd.getName());
			size = figure.getPreferredSize();
			size.width = DROPPED_PROP_WIDTH;

			pane.controller.widgetCreated(rLabel, false);
			pane.controller.rootFacade.addWidget(rLabel);

			rLabel.setBounds(new Rectangle(loc, size));

			facades.add(rLabel);

			bnds.union(rLabel.getAbsBounds());

			// The next row moves down by the ruled label's height plus 5. A height of 20 takes y
			// from 90 to 115.
			loc.translate(0, size.height + DROPPED_PROP_SPACING);
		}

		if (group) pane.controller.groupWidgets(facades);

		pane.remove(figure);

		return bnds;
	}

	/**
	 * TypeDefinitions being dragged onto an empty Layout default to new sections containing all
	 * immediate BaseType properties.
	 * @return The total bounds of the newly created widgets.
	 */
	protected Rectangle handleTypeDrop(TypeDefinition td, Point loc)
	{
		LabelDesignerFigure figure = new LabelDesignerFigure(null);
		figure.visible = false;
		pane.add(figure);

		SectionFacade section = new SectionFacade(pane.controller.rootFacade, null);
		section.setText(td.getName());
		pane.controller.widgetCreated(section, false);
		pane.controller.rootFacade.addWidget(section);

		Set<WidgetFacade> facades = new HashSet<WidgetFacade>();
		facades.add(section);

		Rectangle bnds = new Rectangle();
		Rectangle bndsAll = new Rectangle();

		// Columns run left to right. xOffset starts at 5 and grows by each column's width plus 5,
		// so a first column 150 wide puts the second at loc.x + 160.
		int xOffset = DROPPED_PROP_SPACING;

		for (PropertyDefinition pd : td.getPropDefs())
		{
			// Only base-type properties get a column; any others are skipped.
			if (pd.getType().isBaseType())
			{
				Point labelLoc = new Point(loc.x+xOffset, loc.y);

				LabelFacade label = new LabelFacade(pane.controller.rootFacade, null);

				String txt = (pd.defltHeadline != null ? pd.defltHeadline : pd.getName());
				label.resetText(txt);

				figure.prepareDefaultFigure(txt);
				Dimension size = figure.getPreferredSize();

				pane.controller.widgetCreated(label, false);
				pane.controller.rootFacade.addWidget(label);

				label.setBounds(new Rectangle(labelLoc, size));

				facades.add(label);

				if (bndsAll.isEmpty())
					bndsAll.setBounds(label.getAbsBounds());
				else
					bndsAll.union(label.getAbsBounds());

				// The ruled label sits one row below its headline: loc.y plus the headline height
				// plus 5.
				labelLoc = new Point(loc.x, loc.y + size.height + DROPPED_PROP_SPACING);

				// initial section bounds for the first property
				if (bnds.isEmpty()) section.setBounds(new Rectangle(labelLoc, new Dimension(1000,50)));     // size will be changed

				labelLoc.x += xOffset;

				// The ruled label's parent is the section, not the root, so it is added through
				// section.addWidget.
				RuledLabelFacade rLabel = new RuledLabelFacade(section, null);
				rLabel.setText(pd.getName());

				// The figure still holds the headline text, so this height is the headline's
				// height, not the name's.
				size = figure.getPreferredSize();
				size.width = DROPPED_PROP_WIDTH;

				// The column width is the larger of 150 and the label width, and the label is
				// resized to it so both widgets line up.
				size.width = Math.max(size.width, label.getSize().width);
				label.resetSize(size);			// also set size for the label to ensure equal size

				xOffset+= size.width + DROPPED_PROP_SPACING;

				pane.controller.widgetCreated(rLabel, false);
				section.addWidget(rLabel);
				facades.add(rLabel);

				rLabel.setBounds(new Rectangle(labelLoc, size));

				// bnds collects only the ruled labels and sets the final section bounds; bndsAll
				// also includes the headlines and is the return value.
				if (bnds.isEmpty())
					bnds.setBounds(rLabel.getAbsBounds());
				else
					bnds.union(rLabel.getAbsBounds());

				bndsAll.union(rLabel.getAbsBounds());
			}
		}

		// expand for a small section width
		bnds.expand(DROPPED_PROP_SPACING, 0);
		bndsAll.expand(DROPPED_PROP_SPACING, 0);

		// Replaces the placeholder bounds from the first property. With no base-type properties,
		// the section gets the empty rectangle after expansion.
		section.setBounds(bnds);
		pane.controller.groupWidgets(facades);

		pane.remove(figure);

		section.fireModified();

		return bndsAll;
	}

	/**
	 * Dropping views is not supported; does nothing.
	 */
	public void handleViewDrop(TableDescription t, Point loc)
	{
	}

}
