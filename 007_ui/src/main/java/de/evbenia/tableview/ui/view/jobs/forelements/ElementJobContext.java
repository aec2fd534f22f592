package de.evbenia.tableview.ui.view.jobs.forelements;

import de.evbenia.core.commands.JobContext;
import de.evbenia.tableview.ui.table.TreeStructure;

/**
 * Super class for JobContext implementations with a TreeStructure member.
 *
 */
public class ElementJobContext extends JobContext {


	/**
	 * Tree model that jobs using this context read and edit. It is public and can be reassigned.
	 */
	public TreeStructure tree; //model of a ModelTreeTableView

	/**
	 * Creates a new context instance with a given TreeStructure reference.
	 * @param tree reference
	 */
	public ElementJobContext(TreeStructure tree) {
		this.tree = tree;
	}

	/**
	 * Constructs a new context instance.
	 * @param element context element
	 * @param tree reference
	 */
	public ElementJobContext(Object element, TreeStructure tree) {
		// The element is passed on to JobContext as the context element.
		super(element);
		this.tree = tree;
	}
}
