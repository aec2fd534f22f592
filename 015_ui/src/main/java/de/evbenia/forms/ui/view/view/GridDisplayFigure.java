package de.evbenia.forms.ui.view.view;

import de.evbenia.core.constants.RGB;
import de.evbenia.core.graphics.Insets;
import de.evbenia.core.ui.figures.Figure;
import de.evbenia.core.ui.figures.FigureGrid;
import de.evbenia.core.ui.figures.GridData;
import de.evbenia.core.ui.figures.frames.SimpleFrame;
import de.evbenia.forms.ui.config.facades.GridCellFacade;
import de.evbenia.forms.ui.config.facades.GridColumnFacade;
import de.evbenia.forms.ui.config.facades.GridFacade;
import de.evbenia.forms.ui.config.facades.GridLineFacade;
import de.evbenia.forms.ui.config.facades.WidgetFacade;
import de.evbenia.forms.ui.view.control.FormSection;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A pure {@link FigureGrid} enriched with a frame. The implementation allows
 * to show empty cells and contain refreshing capabilities for items from a 
 * {@link FormDisplayContentPane} which are actually provided by their controller
 * and not by the viewer. This way their part of the facade models can also be
 * shown.
 */
public class GridDisplayFigure extends AbstractDisplayFigure {

	private FigureGrid grid;

	/**
	 * Constructor performs initialization.
	 */
	public GridDisplayFigure(WidgetFacade facade) {
		super(facade);
		
		add(grid = new FigureGrid());
		// No spacing, so neighbouring cell frames touch.
		grid.horizontalSpacing = 0;
		grid.verticalSpacing = 0;
		addFrame(new SimpleFrame(new RGB(200, 200, 200)));
	}

	/*
	 * (non-Javadoc)
	 * @see de.evbenia.forms.ui.view.view.AbstractDisplayFigure#refresh()
	 */
	public void refresh() {
		// Shares the lock with validate, so a layout pass never sees a half-rebuilt grid.
		synchronized (this) {
			
			revalidate();

			GridFacade gridFacade = (GridFacade)facade;
			grid.numColumns = gridFacade.getColumnCount();

			grid.removeAll();
			// Assumes the grid is a direct child of the content pane, whose captured map supplies
			// the cell widgets.
			FormDisplayContentPane pane = (FormDisplayContentPane)parent;
			
			List<GridColumnFacade> columns = gridFacade.getVisibleColumns();
			for (GridLineFacade line : gridFacade.getVisibleLines()) {
				for (GridColumnFacade column : columns) {
					GridCellFacade cell = line.getCell(column);
					try {
						WidgetFacade wFacade = pane.captured.get(cell.widgetId);
						Figure figure = null;
						// A cell without a captured facade gets an empty figure, so every cell
						// fills one slot in row-major order, as removeHiddenFigures expects. It takes
						// its cell's grid data too; without it, its column and line would keep no size.
						if (wFacade != null) {
							figure = pane.getInstance(wFacade);
							((AbstractDisplayFigure)figure).refresh(); // inits widget content, too
						} else {
							figure = new Figure();
						}
						setGridData(figure, cell);
						figure.addFrame(new SimpleFrame(new RGB(200, 200, 200)));
						grid.add(figure);
						
					} catch (Exception e) {
						e.printStackTrace();
						// Keep the cell's slot so later cells stay in row-major order.
						Figure placeholder = new Figure();
						setGridData(placeholder, cell);
						placeholder.addFrame(new SimpleFrame(new RGB(200, 200, 200)));
						grid.add(placeholder);
					}
				}
			}
	
			removeHiddenFigures();
			
			// Placed at the facade's relative bounds only after the content is rebuilt.
			setBounds(facade.getRelBounds());
		}
	}
	
	/**
	 * Gives the rule-based figures in the cells their field data of the shown section, as the
	 * content pane does for the figures outside a grid.
	 */
	public void setContent(FormSection data) {
		for (Figure child : grid.children) {
			if (child instanceof IRuleBasedDisplayFigure) {
				IRuleBasedDisplayFigure figure = (IRuleBasedDisplayFigure)child;
				figure.setContent(data.getField(figure.getFacade()));
			}
		}
	}
	
	private void setGridData(Figure figure, GridCellFacade facade) {
		
		if (figure.layoutData == null) {
			figure.layoutData = new GridData();
		}

		figure.layoutData.hAlign = facade.hAlign;
		figure.layoutData.vAlign = facade.vAlign;
		figure.layoutData.vgrab = true;		
		figure.layoutData.margins = new Insets(facade.margins);
		figure.layoutData.hSpan = facade.hSpan;
		figure.layoutData.vSpan = facade.vSpan;
		figure.layoutData.canWrap = figure instanceof AbstractDisplayFigure && ((AbstractDisplayFigure)figure).canWrap();

		GridColumnFacade column = facade.getColumn();
		boolean notlocked;
		// An unlocked column grabs extra width in proportion to share. A locked one uses share,
		// rounded, as its minimum width, e.g. 80.4 gives 80. Lines work the same way for height.
		figure.layoutData.hgrab = notlocked = !column.locked;
		if (notlocked) {
			figure.layoutData.hShare = column.share;
		} else {
			figure.layoutData.minimumWidth = (int)Math.round(column.share);
		}
		
		figure.layoutData.vgrab = notlocked = !facade.line.locked;
		if (notlocked) {
			figure.layoutData.vShare = facade.line.share;
		} else {
			figure.layoutData.minimumHeight = (int)Math.round(facade.line.share);
		}
	}
	
	/**
	 * Removes the cells covered by another cell's span. With numColumns per row, cell i covers i +
	 * x + y * numColumns. With 3 columns, cell 1 spanning 2 by 2 hides cells 2, 4 and 5. They are
	 * collected first so the indices stay valid and a cell hidden twice is removed once.
	 */
	private void removeHiddenFigures() {
		Set<Figure> hiddenCells = new HashSet<>();
		GridFacade gridFacade = (GridFacade)facade;
		
		int index = 0;
		List<GridColumnFacade> columns = gridFacade.getVisibleColumns();
		for (GridLineFacade line : gridFacade.getVisibleLines()) {
			for (GridColumnFacade column : columns) {
				GridCellFacade cell = line.getCell(column);
				for (int y = 0; y < cell.vSpan; y++) {
					for (int x = 0; x < cell.hSpan; x++) {
						if (x == 0 && y == 0) continue;
						hiddenCells.add(grid.children.get(index + x + y * grid.numColumns));

					}
				}
				index++;
			}
		}
		
		for (Figure figure : hiddenCells) {
			grid.remove(figure);
		}
	}
	
	@Override
	public void validate() {
		synchronized (this) {
			super.validate();
		}
	}

	protected void layout() {
		grid.setSize(bounds.getSize());
	}

}
