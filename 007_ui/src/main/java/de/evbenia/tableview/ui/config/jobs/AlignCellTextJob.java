package de.evbenia.tableview.ui.config.jobs;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.commands.ListeningCommandType;
import de.evbenia.core.commands.Transaction;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.ui.menu.view.ContextIconMenu;
import de.evbenia.tableview.ui.config.control.transactions.ViewConfigUndoEventKey;
import de.evbenia.tableview.ui.config.facades.ColumnFacade;
import de.evbenia.tableview.ui.config.view.CellAlignmentPopup;

import java.util.HashMap;
import java.util.Map;

import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.stage.Window;

/**
 * Command enables context menu task "Change alignment" for
 * the cell text of columns.
 *
 */
public class AlignCellTextJob extends Transaction {

	/**
	 * Offered only when the primary element is a column facade. The editability check runs on
	 * every evaluation.
	 */
	public static final CommandType COMMAND = new ListeningCommandType(AlignCellTextJob.class, (ctx, prim) -> {
		
		ConfigViewJobSupport.checkEditable(ctx);
		
		return (prim instanceof ColumnFacade);
	});
	
	/**
	 * Alignment of each column before the change, holding only columns whose alignment actually
	 * changed.
	 */
	Map<ColumnFacade, Integer> columns = new HashMap<>();
	
	/**
	 * Newly selected alignment setting.
	 */
	private int selected;

	/**
	 * Enables CellAlignmentPopup.
	 * All changes are summarized in one transaction.
	 */
	@Override
	public synchronized void execute(JobContext ctx) {
		
		ColumnFacade facade = (ColumnFacade) ctx.getPrimaryElement();
		if (facade == null)
			return;
		
		
		/*
		 * Store position information of the anchor before the popup is shown.
		 */
		final Node ownerNode = ctx.anchor;
		final CellAlignmentPopup popup = new CellAlignmentPopup();
		final Window window = ownerNode.getScene().getWindow();
		// Screen bounds of the anchor are taken before the popup is shown, because the popup is
		// placed by them.
		final Bounds bounds = ownerNode.localToScreen(ownerNode.getBoundsInLocal());
		// when opened from a context icon menu, the popup is owned by the menu's owner node
		final Node node = window instanceof ContextIconMenu ? ((ContextIconMenu) window).getOwnerNode() : ownerNode;
		popup.show(node, facade, bounds);
		
		// The selection is applied when the popup hides, so execute returns before anything
		// changes. The alignment goes to every selected column facade, not only the primary one.
		popup.setOnHide(e -> {
			
			selected = popup.getSelectedIndex();
			ColumnFacade lastChanged = null;
			
			for (Object o : ctx.getElements()) {
				if (o instanceof ColumnFacade) {
					ColumnFacade columnFacade = (ColumnFacade) o;
					int old = columnFacade.getAlignmentIndex();
					if (columnFacade.setAlignmentIndex(selected)) {
						columns.put(columnFacade, old);
						lastChanged = columnFacade;
					}
				}
			}
			
			if (lastChanged != null) {
				// The transaction is registered once, through the undo manager of the last changed
				// column, and only if at least one column changed.
				lastChanged.getUndoManager().addAndCommitTransaction(this);
			}
			
		});

	}

	@Override
	public II18nMsg getMsg() {
		return ViewConfigUndoEventKey.columnAlignmentChanged;
	}

	/**
	 * Resets old alignments to facades.
	 */
	@Override
	public void undo() {
		
		for (Map.Entry<ColumnFacade, Integer> e : columns.entrySet()) {
			e.getKey().setAlignmentIndex(e.getValue());
		}
	}

	/**
	 * Sets new alignment to facades.
	 */
	@Override
	public void redo() {
		for (Map.Entry<ColumnFacade, Integer> e : columns.entrySet()) {
			// Redo applies the single selected alignment to all recorded columns.
			e.getKey().setAlignmentIndex(selected);
		}
	}

}
