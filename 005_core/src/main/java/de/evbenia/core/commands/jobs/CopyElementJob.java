/*
 * Copies the context's primary element through its element manager and records the copy as one
 * transaction. Undo and redo toggle the copy's deleted flag. The done flag stays null until a copy
 * succeeds, is true while the copy is applied and false after undo. Because of this, a second
 * execute does nothing, and so does an undo or redo that does not match the current state.
 */
package de.evbenia.core.commands.jobs;

import de.evbenia.core.I18NKeys;
import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.commands.Transaction;
import de.evbenia.core.commands.elements.IElementManager;
import de.evbenia.core.commands.elements.IManaged;
import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.II18nMsg;

/**
 * Special job in the context of a TreeView when only a single element is selected
 * and the COPY command is issued.
 * 
 *
 */
public class CopyElementJob extends Transaction{

	/**
	 * Skips the base context setup when the primary element is an IManaged that is still marked
	 * new.
	 */
	public static final CommandType COMMAND = new CommandType(CopyElementJob.class) {
		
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

	public IManaged element;
	private Boolean done;

	public CopyElementJob() {
		sameThread = false;
	}

	@Override
	public void execute(JobContext ctx) {
		if (done == null) {
			Object ref = ctx.getPrimaryElement();
			IElementManager mgr = ctx.getElementManager();
			if (mgr != null && ref instanceof IManaged) {	
				
				// A null copy, which is what IElementManager returns by default, leaves done null,
				// so nothing is registered and undo and redo stay inert.
				element = mgr.copyElement((IManaged) ref);
				if (element != null) {
					registerUndo(ctx);
					element.setNewlyCreated(true);
					done = true;
				}
			}
		}
	}

	@Override
	public II18nMsg getMsg() {
		return new I18NMessage(I18NKeys.copyElementJob, element != null ? element : "[no element yet]");
	}

	@Override
	public void undo() {
		if (done != null && done) {
			element.setDeleted(true);
			done = false;
		}
	}

	@Override
	public void redo() {
		if (done != null && !done) {
			element.setDeleted(false);
			done = true;
		}
	}

	@Override
	public IManaged  getDirtyElement() {
		return element;
	}

}
