/*
 * Starts editing for whatever the job context points at. A list, tree, table or tree-table cell
 * carried by a cell context starts its own inline edit. A table column header whose primary
 * element offers an editable string property gets a floating text editor instead. A committed text
 * is written back through SetValueJob. Any other anchor only prints the element stored under the
 * dynamic-context key.
 */
package de.evbenia.core.ui.jobs;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.Job;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.commands.elements.IEditablePropertyOwner;
import de.evbenia.core.commands.jobs.ISetValueTrigger;
import de.evbenia.core.commands.jobs.SetValueJob;
import de.evbenia.core.ui.controls.FreeTextEditor;
import de.evbenia.core.ui.controls.table.CellJobContext;
import de.evbenia.core.ui.jobsupport.DynamicJobContext;

import javafx.beans.property.StringProperty;
import javafx.scene.Node;
import javafx.scene.control.ListCell;
import javafx.scene.control.TableCell;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeTableCell;
import javafx.scene.control.skin.TableColumnHeader;
import javafx.scene.layout.Region;

/**
 * Triggers an editing on dedicated cells or node that support that. 
 *
 */
public class StartEditJob extends Job implements ISetValueTrigger {

	public static final CommandType COMMAND = new CommandType(StartEditJob.class);
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public void execute(JobContext ctx) {
		// Only a cell context carries a cell; any other context falls through to the checks on the
		// anchor.
		Node cell = (ctx instanceof CellJobContext) ? ((CellJobContext) ctx).cell : null;
		if (cell instanceof TreeCell) {
			((TreeCell) cell).startEdit();
		} else if (cell instanceof ListCell) {
			((ListCell) cell).startEdit();
		} else if (cell instanceof TableCell) {
			((TableCell) cell).startEdit();
		} else if (cell instanceof TreeTableCell) {
			((TreeTableCell) cell).startEdit();
		} else if (ctx.anchor instanceof TableColumnHeader) {	// special edit, use an external, very free editor for editing
			Object hl = ctx.getPrimaryElement();
			if (ctx.anchor instanceof Region && hl instanceof IEditablePropertyOwner) {
				StringProperty property = ((IEditablePropertyOwner) hl).getEditableProperty();
				FreeTextEditor editor = new FreeTextEditor();
				
				editor.setOnCommit(txt -> {
					// A null commit clears the property to an empty string rather than being
					// ignored.
					if (txt == null) txt = "";
					if (txt instanceof String) {
						SetValueJob.SetValueContext<String> valueCtx = new SetValueJob.SetValueContext(hl);
						valueCtx.prop = property;
						valueCtx.value = (String) txt;
						valueCtx.msg = ((IEditablePropertyOwner) hl).getEditMsg();
						valueCtx.anchor = ctx.anchor;
						
						// The property, new value, edit message and anchor all travel in the
						// context, so SetValueJob performs the actual write.
						SetValueJob.COMMAND.execute(valueCtx);
					}
				});
				// The editor opens at the header, starting with the property's current text.
				editor.show((Region) ctx.anchor, property.get(), null);
			}
		} else {
			if (ctx.anchor != null) {
				Object ref = ctx.anchor.getProperties().get(DynamicJobContext.ELEMENT_KEY);
				System.out.println("StartEditJob not implemented yet for normal nodes, here: "+ref);
			}
		}
	}
}
