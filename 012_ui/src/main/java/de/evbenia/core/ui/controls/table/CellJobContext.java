package de.evbenia.core.ui.controls.table;

import de.evbenia.core.commands.IListeningJobContext;
import de.evbenia.core.commands.IReferenceContext;
import de.evbenia.core.commands.JobContext;
import de.evbenia.core.ui.jobsupport.DynamicJobContext;

import java.util.List;

import javafx.scene.Node;

/**
 * Special {@link JobContext} to handle tabular job executions, particularly providing
 * the primary line and the currently selected lines.
 *
 * @param <R> the table row type to be handled
 */
public abstract class CellJobContext<R> extends JobContext implements IReferenceContext,
        IListeningJobContext
{
    /** The job context of the owning node. */
    private final DynamicJobContext ownerCtx;

    /** The cell this context belongs to. */
    public Node cell;

    /**
     * Constructor anchoring this context to the given node.
     *
     * @param node the node used as anchor
     */
    public CellJobContext(Node node)
    {
        // The super constructor gets null, so the anchor is assigned directly afterwards.
        super(null);

        // explicit anchoring required
        anchor = node;

        // Built on the same node; getTargetElements and getOwnerElement read from it.
        ownerCtx = new DynamicJobContext(node);
    }

    /**
     * Gets the focused cell.
     * @return object to be handled
     */
    public abstract Object getPrimaryCell();

    /**
     * Delegates to {@link #getPrimaryCell()}.
     *
     * @return the focused cell
     */
    @Override
    public Object getPrimaryElement()
    {
        return getPrimaryCell();
    }

    /**
     * Gets the complete list of items that is targeted within this table view.
     *
     * @return the list to be handled
     */
    public List<R> getItemsList()
    {
        // Returns null by default. Subclasses backed by a list override this.
        return null;
    }

    /**
     * Gets all cells selected within the underlying table.
     *
     * @param checkNewElement true iff the -new element- must be excluded
     * @return the selected elements
     */
    public abstract List<Object> getSelectedCells(boolean checkNewElement);

    /**
     * Gets the selected lines.
     *
     * @param checkNewElement if to exclude the -new line- element
     * @return the selected elements
     */
    public abstract List<R> getSelectedLines(boolean checkNewElement);

    /**
     * This is the master method for all specialised methods delivering lists of objects.
     */
    @Override
    public List<Object> getElements()
    {
        // false keeps the new element among the selected cells.
        return getSelectedCells(false);
    }

    /**
     * Delegates to {@link #getElements()}.
     */
    public List<Object> getSourceElements()
    {
        return getElements();
    }

    /**
     * Delegates to the {@link #ownerCtx}.
     */
    public List<Object> getTargetElements()
    {
        return ownerCtx.getElements();
    }

    /**
     * Delegates to the owner job context.
     */
    public Object getOwnerElement()
    {
        return ownerCtx.getPrimaryElement();
    }

    /**
     * Delegates to {@link #getPrimaryElement()}.
     */
    public Object getReferenceElement()
    {
        // The reference element is the primary cell, reached through getPrimaryElement.
        return getPrimaryElement();
    }
}
