package de.evbenia.core.commands.jobs;

import de.evbenia.core.bindings.TransactionalList;
import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.elements.IManaged;

import javafx.util.Pair;

/**
 * As opposed to {@link RelateElementJob relate}, this job simply deletes and undeletes elements that are related.
 * <p>
 * Use this, when moving elements from one parent to another.
 * 
 *
 */
public class RelateAsOwningJob extends RelateElementJob {

	/**
	 * Only unconnect differs from RelateElementJob. Undo deletes each related element and redo
	 * undeletes it, instead of hiding it in its source list.
	 */
	public static final CommandType COMMAND = new CommandType(RelateAsOwningJob.class);

	/** Deletes elements here.
	 * @param op
	 * @param reverse
	 */
	@Override
	protected void unconnect(Pair<Object, TransactionalList<?>> op, boolean reverse) {
		((IManaged)op.getKey()).setDeleted(!reverse);
	}

}
