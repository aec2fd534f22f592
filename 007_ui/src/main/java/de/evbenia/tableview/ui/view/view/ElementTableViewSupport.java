package de.evbenia.tableview.ui.view.view;

import de.evbenia.core.contributions.ContributionManager;
import de.evbenia.core.contributions.DndContribution;
import de.evbenia.core.jobs.ExecutionEngine;
import de.evbenia.core.logging.Logger;
import de.evbenia.core.logging.Message;
import de.evbenia.core.ui.controls.FixValueEditor;
import de.evbenia.core.ui.controls.FreeTextEditor;
import de.evbenia.core.ui.controls.table.InsertLineSupport;
import de.evbenia.core.ui.controls.table.TreeTableViewSupport;
import de.evbenia.core.ui.jobsupport.ContextIconMenuSupport;
import de.evbenia.core.ui.jobsupport.DNDSupport;
import de.evbenia.core.ui.jobsupport.DropContext;
import de.evbenia.core.ui.treetable.FixableTreeTableView;
import de.evbenia.model.evaluation.entities.EditabilityCheckResult;
import de.evbenia.tableview.ui.table.TreeStructure;
import de.evbenia.tableview.ui.view.control.CellElement;
import de.evbenia.tableview.ui.view.control.LineElement;
import de.evbenia.tableview.ui.view.jobs.forelements.DropElementsJob;

import java.util.List;

import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableCell;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.util.Callback;

/**
 * Cell support for the element table of a {@link ModelTreeTableArea}. The cells show the text,
 * alignment and colors of their {@link CellElement}; an edited text is handed to the tree's change
 * handler, which changes (or, on the new line, creates) the elements.
 */
public class ElementTableViewSupport {

	private final TreeStructure tree;

	private final FixableTreeTableView<LineElement> table;

	/**
	 * Prepares the rows of the table: click commands, context menus and drops as contributed for
	 * the table's id.
	 */
	public ElementTableViewSupport(TreeStructure tree, FixableTreeTableView<LineElement> table) {
		this.tree = tree;
		this.table = table;
		TreeTableViewSupport.prepareRowFactory(table);
	}

	/**
	 * @return the factory for the cells of every element column
	 */
	public Callback<TreeTableColumn<LineElement, CellElement>, TreeTableCell<LineElement, CellElement>> getCellFactory() {
		DndContribution dnd = ContributionManager.getDefault().dnds.get(table.getId());
		InsertLineSupport insertLine = dnd != null ? new InsertLineSupport() : null;
		return column -> {
			ElementCell cell = new ElementCell();
			ContextIconMenuSupport.addContextMenuHandler(cell, table.getId());
			if (dnd != null) {
				// Lines are dragged by their cells and dropped into a cell, or above or below its line.
				String[] types = dnd.getTypes();
				DNDSupport.addDragSupport(cell, types[0], (ref, df) -> new DropContext(table), table);
				DNDSupport support = DNDSupport.addDropSupport(cell, table, types[1], (ref, ctx) -> {
					List<?> sourceLines = ctx.getSourceLineElements();
					// A drop with no source lines does nothing.
					if (sourceLines.isEmpty())
						return;
					ctx.setTargetNode(table, cell.getItem());
					DropElementsJob.DropContext drop = new DropElementsJob.DropContext(
							(List<LineElement>) sourceLines, ctx.getTargetElements());
					drop.tree = tree;
					drop.cell = cell;
					drop.copy = ctx.copy;
					drop.replace = ctx.replace;
					drop.pos = insertLine.getDropPosition();
					insertLine.removeInsertLine();
					dnd.getCommand().execute(drop);
				});
				insertLine.setupInsertionLine(cell, support);
			}
			return cell;
		};
	}

	/**
	 * Hands the text to the change handler off the FX thread and shows the problems it reports.
	 * The line's cells are refreshed afterwards.
	 */
	void sendValue(TreeItem<LineElement> treeLine, CellElement cell, String text) {
		LineElement line = treeLine != null ? treeLine.getValue() : null;
		if (line == null || cell == null) return;
		ExecutionEngine.runInNewThread(() -> {
			Message problems = tree.changer.setValue(line, cell, text != null ? text : "");
			if (problems != null && !problems.isEmpty()) Logger.showEditingProblems(problems);
			tree.finishEditing(treeLine);
		});
	}

	/**
	 * Styles for the cell's own colors, empty when both come from the CSS. A cell without a
	 * background of its own takes the color of its line's rule.
	 */
	static String getColorStyle(CellElement cell) {
		StringBuilder sb = new StringBuilder();
		Color bg = cell.getBgColor();
		if (bg == null && cell.line != null) bg = cell.line.facade.getBGColor();
		if (bg != null) sb.append("-fx-background-color: ").append(toWeb(bg)).append(';');
		Color fg = cell.getFgColor();
		if (fg != null) sb.append("-fx-text-fill: ").append(toWeb(fg)).append(';');
		return sb.toString();
	}

	private static String toWeb(Color c) {
		return String.format("rgba(%d,%d,%d,%s)", Math.round(c.getRed() * 255), Math.round(c.getGreen() * 255),
				Math.round(c.getBlue() * 255), Double.toString(c.getOpacity()));
	}

	/**
	 * A cell of an element column. Its item is the same {@link CellElement} on every invalidation of
	 * the cell's observable, so each update repaints.
	 */
	class ElementCell extends TreeTableCell<LineElement, CellElement> {

		private CellElement connected;

		private Point2D lastClick;

		ElementCell() {
			addEventHandler(MouseEvent.MOUSE_PRESSED, e -> lastClick = new Point2D(e.getScreenX(), e.getScreenY()));
		}

		@Override
		protected boolean isItemChanged(CellElement oldItem, CellElement newItem) {
			return true;
		}

		@Override
		protected void updateItem(CellElement item, boolean empty) {
			super.updateItem(item, empty);
			// The cell element listens to its column only while it is shown in this cell.
			if (connected != item || empty) {
				if (connected != null) connected.disConnected();
				connected = empty ? null : item;
				if (connected != null) connected.connected();
			}
			if (empty || item == null) {
				setText(null);
				setStyle("");
				return;
			}
			setText(item.toString());
			if (item.column != null) setAlignment(Pos.values()[item.column.getAlignmentIndex()]);
			setStyle(getColorStyle(item));
		}

		@Override
		public void startEdit() {
			if (isEditing() || isEmpty()) return;
			CellElement cell = getItem();
			TreeItem<LineElement> treeLine = getTableRow() != null ? getTableRow().getTreeItem() : null;
			LineElement line = treeLine != null ? treeLine.getValue() : null;
			if (cell == null || line == null) return;
			EditabilityCheckResult editability = tree.changer.confirmEditability(line, cell);
			if (editability == null) return;
			if (!editability.isEditable()) {
				Logger.showEditingProblems(editability.getErrorMessage());
				return;
			}
			super.startEdit();

			// Relations by an if() condition and choices are picked from their values, everything
			// else is typed.
			if (editability.type == 1 || editability.type == 3) {
				FixValueEditor<LineElement, String> editor = new FixValueEditor<>(
						l -> tree.changer.getFixValues(l, cell.column), null);
				editor.onCommit = value -> {
					if (isEditing()) {
						sendValue(treeLine, cell, value);
						cancelEdit();
					}
				};
				editor.onHide = o -> cancelEdit();
				if (!editor.show(this, line, getText())) cancelEdit();
			} else {
				FreeTextEditor editor = new FreeTextEditor();
				editor.setOnCommit(text -> {
					if (isEditing()) {
						sendValue(treeLine, cell, text != null ? text.toString() : "");
						cancelEdit();
					}
				});
				editor.setOnHide(o -> cancelEdit());
				editor.show(this, getText(), lastClick);
			}
		}
	}
}
