/*
 * Marks the primary line and every other selected IManaged as deleted, all in one transaction, and
 * remembers them in the order they were deleted. Undo and redo flip the deleted flag over that
 * list. Each of them reverses the list before its pass, so each pass runs opposite to the one
 * before. The done flag moves from null to true to false, as in the other element jobs.
 */
package de.evbenia.core.commands.jobs;

import de.evbenia.core.I18NKeys;
import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.commands.Transaction;
import de.evbenia.core.commands.elements.IManaged;
import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.II18nMsg;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

/**
 * Special job in the context of a TreeView when multiple elements have been selected
 * and the DELETE command is issued.
 * 
 *
 */
public class DeleteElementJob extends Transaction {

	public  DeleteElementJob() {
		sameThread = false;
	}

	public static final CommandType COMMAND = new CommandType(DeleteElementJob.class) {
		
		@Override
		public void initializeContext(JobContext ctx) {
			Object ref = ctx.getPrimaryElement();	
			if (ref instanceof IManaged && ((IManaged) ref).isNew()) {
				//nothing to do for new elements
			} else {
				super.initializeContext(ctx);
			}
		}
	};

	/** The deleted elements in order of deletion. */
	public List<IManaged> elements = new LinkedList<>();
	private Boolean done;

	@Override
	public void execute(JobContext ctx) {
		Object prim = ctx.getPrimaryLine();
		// Runs only once, and only when the primary line is an IManaged.
		if (done != null || !(prim instanceof IManaged)) return;

		// The loop iterates this snapshot of the selection, taken before any element is deleted.
		List<Object> selectedElements = new LinkedList<>(ctx.getElements());//shallow copy keeps order

		doDelete(prim, ctx);
		for (Object o  :selectedElements) {
			// The primary line was already deleted first, so it is skipped here and cannot be
			// recorded twice.
			if (o instanceof IManaged && o != prim) {
				doDelete(o, ctx);
			}
		}
		registerUndo(ctx);
		done = true;
	}

	private void doDelete(Object o, JobContext ctx) {
		// An element is flagged and recorded only while the context is enabled; otherwise it is
		// left untouched.
		if (ctx.isEnabled()) {
			((IManaged) o).setDeleted(true);
			elements.add((IManaged) o);
		}
	}

	@Override
	public II18nMsg getMsg() {
		Object name = "no element yet";

		// One element yields its own description, two or more yield a fixed plural text, and none
		// keeps the default.
		if (elements.size() == 1) {
			name = elements.get(0).getDescription();
		} else if (elements.size() > 1) {
			name = "multiple elements";
		}
		return new I18NMessage(I18NKeys.deleteElementJob, name);
	}

	@Override
	public void undo() {	
		if (done != null && done) {
			Collections.reverse(elements);
			for (IManaged e  :elements) {
				e.setDeleted(false);
			}
		} else {
			return;
		}
		done = false;
	}

	@Override
	public void redo() {
		if (done != null && !done) {
			Collections.reverse(elements);
			for (IManaged e : elements) {
				e.setDeleted(true);
			}
		} else {
			return;
		}
		done = true;
	}

	@Override
	public Object getDirtyElement() {
		return new HashSet<>(elements);
	}

}
