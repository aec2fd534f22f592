package de.evbenia.core.ui.controls.table;

import de.evbenia.core.ui.controls.ICellEditor;

import javafx.geometry.Point2D;
import javafx.scene.Node;

/**
 * Creating table cells customising their graphical appearance
 * and interaction.
 *
 * @param <E> the data element stored within the cell
 */
public interface ICellTemplate<E>
{
    /**
     * Gets the node of this template.
     *
     * @return the cell node
     */
    public Node getNode();

    /**
     * Stores the data object prior to showing the table at this
     * cell within this {@link #getNode() template}.
     *
     * @param value the data element associated with this cell
     */
    public void setItem(E value);

    /**
     * Gets a general {@link ICellEditor} or null if not available.
     * @return the editor instance
     */
    default ICellEditor getCellEditor()
    {
        // Null means the cell offers no editor.
        return null;
    }

    /**
     * Gets the recent click within this {@link #getNode() template}.
     * @return the last click location
     */
    default Point2D getLastClick()
    {
        // Null when no click has been recorded for this template.
        return null;
    }
}
