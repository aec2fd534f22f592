/*
 * Builds the header cell for one grid line, where a narrow "more" button opens a context menu and
 * a taller strip around it selects the whole line. The constructor stores the line's facade and
 * then runs addContent, which creates both areas, wires their mouse listeners and installs the
 * menu provider. The layout stacks both areas at the left edge, centered on the cell's height. The
 * menu is built on first request, and the lock entry is updated from the facade each time the menu
 * is asked for its entries.
 */
package de.evbenia.forms.ui.config.view;

import de.evbenia.core.activities.Activity;
import de.evbenia.core.activities.ActivityContext;
import de.evbenia.core.activities.IActivityProvider;
import de.evbenia.core.activities.MenuElementContainer;
import de.evbenia.core.graphics.Dimension;
import de.evbenia.core.ui.figures.GradientFigure;
import de.evbenia.core.ui.figures.Label;
import de.evbenia.core.ui.system.events.MouseEvent;
import de.evbenia.core.ui.system.ui.Cursor;
import de.evbenia.forms.ui.I18NKeys;
import de.evbenia.forms.ui.config.facades.GridLineFacade;
import de.evbenia.model.ui.rule.view.NavRuleEditorPopup;

/**
 * Figure representing a table cell in a line.
 */
public class GridLineCell extends GridHeadCell {

	/** label representing the lines name */
	private Label label;

	/** rule editor to change the rule behind this line */
	private NavRuleEditorPopup ruleEditor;

	/** painting object for the section backgrounds */
	private GradientFigure labelBg = new GradientFigure(SECTION_LABEL_BG_COLOR1, SECTION_LABEL_BG_COLOR2, true);

	public GridLineCell(GridLineFacade facade, GridDesignerFigure grid) {
		super(grid);
		// The facade must be assigned before addContent, because the menu provider installed there
		// reads it whenever the menu opens.
		this.facade = facade;
		addContent();
	}

	@Override
	protected void addContent() {
		super.addContent();
		// The select area only exists once super.addContent has created it, so the cursor can only
		// be set after that call.
		select.setCursor(Cursor.ARROW_RIGHT);
	}

	@Override
	public void layout() {
		// Worked example: a 24x24 button image in a cell 20 high gives 20 < 28, so the button
		// shrinks to 16x16 and sits at y = 2.
		Dimension size = moreImg.getOriginalSize();
		if (bounds.height < size.height + 4) {
			size.setSize(bounds.height - 4, bounds.height - 4);
		}
		more.setBounds(0, (bounds.height - size.height) / 2, size);
		moreImg.setSize(more.bounds.getSize());

		// The select strip has the button's width and three times its height, so in the example
		// above it is 48 high at y = -14.
		size.height *= 3;
		select.setBounds(0, (bounds.height - size.height) / 2, size);
	}

	private void startEditing(MouseEvent me) {
	}

	@Override
	protected void selectAll() {
		grid.selectCells(this);
	}

	@Override
	protected void fillContextMenu() {
		// The provider keeps its menu and lock entry across calls, so the entries are created only
		// once, when menu is still null.
		more.menuEntries = new MenuElementContainer(new IActivityProvider() {

			private MenuElementContainer menu;
			private Activity lockIcon;

			@Override
			public MenuElementContainer getEntries(ActivityContext context) {
				if (menu == null) {
					menu = new MenuElementContainer();

					Activity icon = new Activity(I18NKeys.setLineRule) {
						@Override
						public void run() {
							System.out.println("set line rule");
						}
					};
					icon.image = "grid_add_line";
					menu.addElement(icon);

					icon = new Activity(I18NKeys.setLineVars) {
						@Override
						public void run() {
							System.out.println("open variables dialog");
						}
					};
					icon.image = "line_variables_sm";
					menu.addElement(icon);

					lockIcon = new Activity(I18NKeys.lockLine) {
						@Override
						public void run() {
							// The lock is toggled through the grid with this line's facade, so the
							// cast assumes the cell was built with a GridLineFacade.
							grid.switchLineLock((GridLineFacade) facade);
						}
					};
					lockIcon.image = "grid_unlocked";
					menu.addElement(lockIcon);
				}

				// These two lines run on every request, outside the null check, so the text and
				// icon always match the facade's current locked state.
				lockIcon.setMsg(facade.locked ? I18NKeys.unlockLine : I18NKeys.lockLine);
				lockIcon.image = facade.locked ? "grid_locked" : "grid_unlocked";

				return menu;
			}

		});

	}
}
