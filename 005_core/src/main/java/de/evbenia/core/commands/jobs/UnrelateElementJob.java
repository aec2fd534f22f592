/*
 * Removes selected source elements from an owner's relation lists as an undoable transaction, then
 * shows them again on undo and hides them again on redo. execute reads the source elements and the
 * owner from a reference context and lets the owner unrelate them. It keeps the returned pairs of
 * element and list, and registers for undo only if at least one pair came back. The done flag
 * stays null unless execute gets a reference context; after that, undo acts only while it is true
 * and redo only while it is false.
 */
package de.evbenia.core.commands.jobs;

import de.evbenia.core.I18NKeys;
import de.evbenia.core.bindings.TransactionalList;
import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.IReferenceContext;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.commands.Transaction;
import de.evbenia.core.commands.elements.IManaged;
import de.evbenia.core.commands.elements.IRelatable;
import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.II18nMsg;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javafx.util.Pair;

/** Target transaction for {@link de.evbenia.core.commands.commands.UnrelateElementCommand}.<br><br>
 * 
 * Unrelates elements from an element which is internally managed in form of a list.
 * 
 */
public class UnrelateElementJob extends Transaction {	

	/** For registration as single command. */
	public static final CommandType COMMAND = new CommandType(UnrelateElementJob.class);
	
	/** A job cannot be done twice. */
	private Boolean done;
	
	/** Reference for undo/redo. */
	private IRelatable owner;
	
	/** Reference for undo/redo. */
	private List<Pair<Object,TransactionalList<?>>> elements;


	
	@Override
	public void execute( JobContext jodContext ) {
		
		if (done==null) { 
			
			if (jodContext instanceof IReferenceContext) {
				IReferenceContext ctx = (IReferenceContext) jodContext;
		
				List<?> selectedElements = ctx.getSourceElements();
				if (selectedElements != null) {
					
					if ( ctx.getOwnerElement() instanceof IRelatable) {
						
						owner =  (IRelatable) ctx.getOwnerElement();
						// Each returned pair links an unrelated element to the list it was in, so
						// undo and redo can hide or show it in that same list.
						elements = owner.unrelate(selectedElements);
						
					}
				}
				if ( elements != null && !elements.isEmpty() ) {
					registerUndo(jodContext);
				}
				// done is set even when nothing was unrelated, so a repeated execute does nothing.
				done = true;
				
			}
		}
	}

	
	@Override
	public II18nMsg getMsg() {
		Object name = "no element yet";

		// One element is named by its description, several by a shared key.
		if (elements.size() == 1) {
			name = ((IManaged) elements.get(0).getKey()).getDescription();
		} else if (elements.size() > 1) {
			name = I18NKeys.multipleElements;
		}

		return new I18NMessage(I18NKeys.unrelateElementJob, name, 
				owner instanceof IManaged ? ((IManaged)owner).getDescription() : owner.toString());
	}
	
			
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public void undo() {

		if (done!=null && done==true) {
			// The list is reversed in place on every undo and redo, so undo walks the pairs last
			// to first and the following redo walks them in their first order.
			Collections.reverse(elements);
			for (Pair<Object,TransactionalList<?>> pair : elements) {
				if (pair.getKey() instanceof IManaged) {
					((IManaged)pair.getKey()).setHidden(false,(TransactionalList) pair.getValue());
				}
			}
			
			done = false;
				
		}
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public void redo() {
		
		if (done!=null && done==false) {
			Collections.reverse(elements);
			for (Pair<Object,TransactionalList<?>> pair : elements) {
				if (pair.getKey() instanceof IManaged) {
					((IManaged)pair.getKey()).setHidden(true,(TransactionalList) pair.getValue());
				}
			}
			
			done = true;
		}
	}


	@Override
	public Object getDirtyElement() {
		// Collecting into a set reports an element only once, even if it appears in several pairs.
		return elements.stream().map(p -> p.getKey()).collect(Collectors.toSet());
	}
}
