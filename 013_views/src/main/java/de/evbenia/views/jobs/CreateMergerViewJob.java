/*
 * Creates a merger table view for a type definition and records the creation as an undoable
 * transaction. execute reads the type definition and column names from the job context and asks
 * the table views manager to build the view. It then publishes the view as primary element and
 * commits this job to the views' undo manager. Undo and redo then only toggle the view's deleted
 * flag.
 */
package de.evbenia.views.jobs;

import de.evbenia.core.commands.CommandType;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.commands.Transaction;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.startup.StartUpManager;
import de.evbenia.startup.environment.Environment;
import de.evbenia.views.I18NKeys;
import de.evbenia.views.table.entities.TableDescription;
import de.evbenia.views.table.process.TableDescriptionManager;

import java.util.LinkedList;
import java.util.List;

/**
 * This {@link Job} encapsulates the creation of a Merger View for a TypeDefinition
 * and the corresponding undo/redo procedures.
 */
public class CreateMergerViewJob extends Transaction {

	public static final CommandType COMMAND = new CommandType(CreateMergerViewJob.class);

	private TableDescription desc;

	public synchronized void execute(JobContext ctx) {

		Environment env = StartUpManager.getDefault().getEnv();

		if (env != null) {

			TableDescriptionManager mgr = (TableDescriptionManager) env.getComponent("TableViewsManager");

			// first element is the type definition, the remaining ones are column names
			List<Object> elements = ctx.getElements();
			TypeDefinition td = (TypeDefinition)elements.get(0);
			// Element 0 must be a TypeDefinition and every later element a String, or the casts
			// throw ClassCastException; with a single element the column list stays empty.
			List<String> cols = new LinkedList<String>();
			for(int i=1; i<elements.size(); i++)
				cols.add((String)elements.get(i));

			desc = mgr.createMergerView(env,td,cols);
			if(ctx!=null)
				ctx.setPrimaryElement(desc);
			
			// Committed only after desc is set, because undo and redo act on that field.
			mgr.vMgr.undoMgr.addAndCommitTransaction(this);
		}
	}

	@Override
	public II18nMsg getMsg() {
		return  I18NKeys.newViewCreated;
	}

	@Override
	public void undo() {
		desc.setDeleted(true);
	}

	@Override
	public void redo() {
		desc.setDeleted(false);
	}

}
