package de.evbenia.tableview.ui.config.jobs;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.ConditionalCommandType;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.commands.Transaction;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.tableview.ui.config.control.TableConfigController;
import de.evbenia.tableview.ui.config.control.transactions.ViewConfigUndoEventKey;
import de.evbenia.tableview.ui.config.facades.LineFacade;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javafx.scene.control.ColorPicker;
import javafx.scene.paint.Color;

/**
 * Handles a line color change event.
 * The user can change the color of a line (and also of lines with the same type).
 * The job sets the color immediately.
 *
 */
public class HandleLineColorChangeJob extends Transaction {
	
	/**
	 * The command type.
	 */
	@SuppressWarnings("unchecked")
	public static final CommandType COMMAND = new ConditionalCommandType(
				HandleLineColorChangeJob.class, 
				(ctx) -> ConfigViewJobSupport.getEditableProperty(ctx));
	
    /**
     * There are two redo operations for this transaction: that in {@link #changeColor(JobContext)} and {@link #redo()}. 
     * This field helps to decide if the change is necessary.
     */
	private Boolean done;
	
	{
		// Each line whose color actually changed contributes one ChangeColor. A HashSet has no
		// defined order, so undo and redo visit them in no fixed order.
		transactions = new HashSet<>();
	}
	
	/**
	 * Set of all {@link ChangeColor} transactions performed by this job.
	 */
	private Set<ChangeColor> transactions;
	
	public synchronized void execute(JobContext ctx) {		
		// The anchor is the ColorPicker that triggered the job. It runs the job when it closes, so
		// its value is the color chosen for the lines.
		changeColor(ctx);
	}
	
	/**
	 * Tries to change the line color.
	 * The change should be done immediately.
	 * @param ctx current job context.
	 */
	private void changeColor(JobContext ctx) {
		// The color change is applied at most once. Later changes go through undo and redo.
		if (done == null || !done) {
			Object prim = ctx.getPrimaryElement();
			List<?> lines = ctx.getElements();
			List<LineFacade> rowLines = prim instanceof LineFacade ? null : ConfigViewJobSupport.linesOfClickedRow(ctx);
			if (rowLines != null) {
				lines = rowLines;
				if (!lines.isEmpty())
					prim = lines.get(0);
			}
			LineFacade line = prim instanceof LineFacade ? (LineFacade) prim : null;
			ColorPicker cp = (ColorPicker)ctx.anchor;
			TableConfigController controller = ConfigViewJobSupport.getController(ctx);
			if (controller != null && line != null) {
				Color color = cp.getValue();
				for (Object o : lines) {
					if (o instanceof LineFacade) {
						ChangeColor tr = new ChangeColor();
						if (tr.changeColor((LineFacade)o, color)) {
							transactions.add(tr);
						}
					}
				}
				
				// If nothing changed, done stays unset and the job is not recorded, so a later
				// pick can still apply.
				if (transactions.isEmpty()) {
					return;
				}
				
				line.getUndoManager().addAndCommitTransaction(this);
			}
			// done is also set when no controller or line was found, which blocks further
			// attempts.
			done = true;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public II18nMsg getMsg() {
		return ViewConfigUndoEventKey.lineColorChanged;
	}
	
	/** 
	 * {@inheritDoc}
	 */
	@Override
	public void undo() {
		if (done != null && done) {
			for (ChangeColor tr : transactions) {
				tr.undo();
			}
			done = false;
		}
	}

	/** 
	 * {@inheritDoc}
	 */
	@Override
	public void redo() {
		if (done != null && !done) {
			for (ChangeColor tr : transactions) {
				tr.redo();
			}
			done = true;
		}
	}
	
	/**
	 * A {@link Transaction} changing the color of one line (and possibly of lines with the same type).
	 *
	 */
	private static class ChangeColor extends Transaction {
		
		/**
		 * Color of the line before the color change.
		 */
		private Color color;
		
		/**
		 * List of lines to be changed (focused line first).
		 */
		private List<LineFacade> facades;
		
		{
			facades = new LinkedList<>();
		}		

	    /**
	     * Marks whether the color change is currently applied.
	     */
		private Boolean done;
		
		/**
		 * Sets the color to the line immediately.
		 * If the line had no color and its type has no common color, all other lines 
		 * with the same type get the color too.
		 * @param line focused line.
		 * @param color chosen color.
		 * @return true if anything has changed.
		 */
		public boolean changeColor(LineFacade line, Color color) {
			if (done == null || !done) {
				Color old = line.getBGColor();
				// Picking the line's current color again changes nothing and returns false.
				if (!Objects.equals(old, color)) {
					facades.clear();
					facades.add(line);
					line.setBGColor(color);
					
					TypeDefinition td = line.getResultingType();
					Color common = line.controller.colorsByType.get(td);
					// The color spreads to other lines only when this line had no color and its
					// type has no common color yet. For example, with three uncolored lines of one
					// type, picking red on one colors all three and records all three.
					if (old == null && common == null) {
						//Set color to all other lines with the same type
						for (LineFacade other : line.controller.lineRules) {
							if (other != line && td == other.getResultingType()) {
								other.setBGColor(line.getBGColor());
								facades.add(other);
							}
						}
					}
					// Type colors are recomputed after all affected lines have been updated.
					line.controller.adaptColorsByType();
					
					
					if (!facades.isEmpty()) {
						// Only the focused line's previous color is stored.
						this.color = old;
						done = true;
					}
					return true;
				}
			}
			return false;
		}
		
		/**
		 * {@inheritDoc}
		 */
		public II18nMsg getMsg() {
			return ViewConfigUndoEventKey.lineColorChanged;
		}
		
		/** 
		 * {@inheritDoc}
		 */
		@Override
		public void undo() {
			if (done != null && done) {
				boolean first = true;
				Color target = color;
				for (LineFacade line : facades) {
					Color old = line.getBGColor();
					line.setBGColor(target);
					if (first) {
						color = old;
						first = false;
					}
				}
				done = false;
			}
		}

		/** 
		 * {@inheritDoc}
		 */
		@Override
		public void redo() {
			if (done != null && !done) {
				boolean first = true;
				Color target = color;
				for (LineFacade line : facades) {
					Color old = line.getBGColor();
					line.setBGColor(target);
					if (first) {
						color = old;
						first = false;
					}
				}
				done = true;
			}
		}
	}
}
