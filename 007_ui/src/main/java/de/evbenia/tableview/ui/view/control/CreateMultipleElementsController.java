/*
 * Gathers the element types that can be created under a chosen tree line, then runs a job that
 * creates a given number of new elements of the selected type. initialize must be called first: it
 * fixes the parent element and fills types from the keys of a type-to-operand map. setSelected
 * picks one key, and createNewElements passes that key's operand, the parent element and amount to
 * the creation job.
 */
package de.evbenia.tableview.ui.view.control;

import de.evbenia.core.bindings.TransactionalList;
import de.evbenia.core.collections.ListSortedMap;
import de.evbenia.model.evaluation.entities.EvaluationResultSegment;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.tableview.ui.table.TreeLine;
import de.evbenia.tableview.ui.table.TreeStructure;
import de.evbenia.tableview.ui.view.jobs.forelements.NewDataElementsJob;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;

public class CreateMultipleElementsController
{

    public final TransactionalList<TypeDefinition> types = new TransactionalList<>();

    public final IntegerProperty amount = new SimpleIntegerProperty(1);

    private TreeStructure tree;

    private TreeLine treeLine;

    private EvaluationResultSegment element;

    private ListSortedMap<TypeDefinition, IOperand> map;

    private TypeDefinition selected;

    public boolean initialize(TreeLine treeLine, TreeStructure tree)
    {
        this.treeLine = treeLine;
        this.tree = tree;

        final LineElement line = treeLine.getValue();
        this.element = line != null ? line.getData() : null;

        boolean subview = false;
        // A line with no value or no data falls back to the tree's base element, and the types are
        // then collected in subview mode.
        if (element == null) {
            element = tree.connector.getBaseElement();
            subview = true;
        }
        this.map = tree.changer.collectNewElementTypes(element, subview);
        types.setAll(map.keyList());

        return true;
    }

    public void setSelected(TypeDefinition td)
    {
        this.selected = td;
    }

    public void createNewElements()
    {
        // Until initialize has run, treeLine is null and nothing is created.
        if (treeLine != null) {
            final NewDataElementsJob.NewElementContext context = new NewDataElementsJob.NewElementContext(
                    map.get(selected), element, tree, amount.get(), treeLine);
            NewDataElementsJob.CreateElementsJob.COMMAND.execute(context);
        }
    }
}
