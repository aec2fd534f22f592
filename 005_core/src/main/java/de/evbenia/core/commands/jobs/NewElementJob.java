/*
 * Creates one element through the creator function of a TransactionalList.NewElementContext and
 * marks it as newly created. Undo and redo toggle the element's deleted flag. setMsg can swap the
 * message key before getMsg formats it with the element's description.
 */
package de.evbenia.core.commands.jobs;

import de.evbenia.core.I18NKeys;
import de.evbenia.core.bindings.TransactionalList;
import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.commands.Transaction;
import de.evbenia.core.commands.elements.IManaged;
import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.II18nMsg;

/**
 * Special job in the context of a TreeView when "New" is issued via context menu or the STANDARD_NEW command.
 * 
 *
 */
public class NewElementJob extends Transaction{

	public static final CommandType COMMAND = new CommandType(NewElementJob.class);

	public IManaged element;
	private Boolean done;
	private II18nMsg msg = I18NKeys.newElementJob;

	@Override
	public void execute(JobContext jobCtx) {
		// Only the first execute that receives a NewElementContext takes effect. A repeated call,
		// or a context of any other type, returns at once.
		if (done != null || !(jobCtx instanceof TransactionalList.NewElementContext)) return;
		TransactionalList.NewElementContext ctx = (TransactionalList.NewElementContext) jobCtx;
		element = ctx.creator.apply(ctx);
		element.setNewlyCreated(true);
		done = true;
	}


	@Override
	public II18nMsg getMsg() {
		return new I18NMessage(msg, element.getDescription());	
	}

	public void setMsg(II18nMsg msg) {
		this.msg = msg;
	}

	@Override
	public void undo() {
		if (done != null && done) {
			element.setDeleted(true);
		} else {
			return;
		}
		done = false;
	}

	@Override
	public void redo() {
		if (done != null && !done) {
			element.setDeleted(false);
		} else {
			return;
		}
		
		done = true;
	}

	@Override
	public Object getDirtyElement() {
		return element;
	}

}
