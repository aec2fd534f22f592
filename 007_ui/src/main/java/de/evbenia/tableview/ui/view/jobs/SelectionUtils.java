/*
 * Static helpers that turn a tree table job context's selection into model data. They read the
 * primary cell or line and the selected cells or lines, and they keep only evaluation result
 * segments whose type definition is identical to the primary one.
 */
package de.evbenia.tableview.ui.view.jobs;

import de.evbenia.core.collections.ListSet;
import de.evbenia.core.ui.controls.table.TreeTableJobContext;
import de.evbenia.model.evaluation.entities.EvaluationResultSegment;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.tableview.ui.config.facades.ColumnFacade;
import de.evbenia.tableview.ui.view.control.CellElement;
import de.evbenia.tableview.ui.view.control.LineElement;

import java.util.ArrayList;
import java.util.List;

public class SelectionUtils
{
	/**
	 * True only when a primary cell exists and its column has a path and reports itself editable.
	 */
	public static boolean isColumnEditable( TreeTableJobContext<LineElement> ctx )
	{
		CellElement prim = (CellElement) ctx.getPrimaryCell();
		ColumnFacade column = prim != null ? prim.column : null;
		if ( column != null && column.getPath() != null && column.isEditable() )
		{
			return true;
		}

		return false;
	}

	/**
	 * Fills elements and returns the primary segment. With all set, every matching segment of each
	 * selected cell is taken; otherwise only each cell's last element is taken. If nothing is
	 * collected and a primary line exists, the data of the selected lines is added instead and the
	 * primary line's data is returned.
	 */
	public static EvaluationResultSegment collectSelectedCellElements(
			TreeTableJobContext<LineElement> ctx,
			List<EvaluationResultSegment> elements, boolean all
			)
	{
		EvaluationResultSegment primary = null;
		CellElement prim = (CellElement) ctx.getPrimaryCell();

		if ( prim != null )
		{
			@SuppressWarnings("unchecked")
			List<?> cElements = prim.elements;

			if ( !cElements.isEmpty())
			{
				// For example, a primary cell holding three elements gives index 0 when all is
				// true and index 2 otherwise.
				Object chosen = cElements.get( all ? 0 : cElements.size() - 1 );
				if ( chosen instanceof EvaluationResultSegment)
				{
					primary = (EvaluationResultSegment) chosen;
					TypeDefinition td = primary.getType();

					List<Object> list = ctx.getSelectedCells(true);
					if ( list != null )
					{
						for ( Object o : list )
						{
							// Any exception while reading a cell ends the work on that cell only.
							// Examples are a failed cast or an empty element list in last-element
							// mode.
							try {
								CellElement cell = (CellElement) o;
								@SuppressWarnings("unchecked")
								List<?> cellElements = cell.elements;

								if ( all)
								{
									for ( Object element: cellElements ) {
										EvaluationResultSegment cElement = (EvaluationResultSegment) element; // NOSONAR

										// Types are compared by reference, so only the primary
										// segment's own TypeDefinition instance matches.
										if ( cElement.getType() == td )
										{
											elements.add(cElement);
										}
									}
								}
								else
								{
									EvaluationResultSegment cElement
													= (EvaluationResultSegment) cellElements.get(cellElements.size() - 1); // NOSONAR

									if ( cElement.getType() == td )
									{
										elements.add(cElement);
									}
								}
							} catch (Exception e) {
								// ignore
							}
						}
					}
				}
			}
		}

		// The line fallback runs only if elements is still empty, and that includes anything the
		// caller put in the list beforehand.
		if ( elements.isEmpty())
		{
			LineElement pline = ctx.getPrimaryLine();
			if ( pline != null )
			{
				primary = pline.getData();
				List<LineElement> list = ctx.getSelectedLines(true);

				for ( LineElement line : list )
				{
					elements.add( line.getData() );
				}

				return primary;
			}
		}

		return primary;
	}

	/**
	 * Returns the selected lines whose type is td. Lines without data are kept whatever their
	 * type.
	 */
	public static List<LineElement> getSelectedBaseLines(TreeTableJobContext<LineElement> ctx, TypeDefinition td) {
		List<LineElement> list = new ListSet<>();
		for ( LineElement line : ctx.getSelectedLines(true) )
		{
			if ( line.getData() != null && line.getTd() != td )
				continue;

			list.add( line );
		}

		return list;
	}

	/**
	 * Collects the data of selected lines whose segment type is the primary line facade's
	 * resulting type. Without a primary line the result is an empty list.
	 */
	public static List<EvaluationResultSegment> collectSelectedLineElements(TreeTableJobContext<LineElement> ctx)
	{
		List<EvaluationResultSegment> elements = new ArrayList<>();
		TypeDefinition td = null;

		LineElement pline = ctx.getPrimaryLine();
		if ( pline != null )
		{
			td = pline.facade.getResultingType();

			List<LineElement> list = ctx.getSelectedLines(true);
			for ( LineElement line : list )
			{
				EvaluationResultSegment candidate = line.getData();
				if ( candidate.getType() == td )
					elements.add( candidate );
			}

			return elements;
		}

		return elements;
	}

}
