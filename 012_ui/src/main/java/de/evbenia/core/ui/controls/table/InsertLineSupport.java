package de.evbenia.core.ui.controls.table;

import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.ui.jobsupport.DNDSupport;
import de.evbenia.core.ui.jobsupport.DropContext;
import de.evbenia.core.ui.presentation.AbstractPresenter;

import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.SkinBase;
import javafx.scene.control.TreeTableCell;
import javafx.scene.control.TreeTableRow;
import javafx.scene.input.DragEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.shape.Line;

/**
 * A manager used to plugin insertion line behaviour for draggable/droppable {@link javafx.scene.control.TreeTableRow}s.
 */
public class InsertLineSupport
{
    /** An event filter disabling the {@link InsertLine#getNode() line} when not hovering. */
    private class LineChecker implements EventHandler<MouseEvent>
    {
        /* the cell the filter is added to */
        private TreeTableCell<?, ?> cell;

        /** Ensures that the line gets removed whenever the mouse moves over the {@link #cell}. */
        public LineChecker(TreeTableCell<?,?> cell)
        {
            super();
            this.cell = cell;
        }

        /**
         * The first mouse move over the cell removes the line and unplugs this filter, so each
         * instance handles one event.
         */
        @Override
        public void handle(MouseEvent me)
        {
            // no dragging anymore
            removeInsertLine();

            // unplug filter
            cell.removeEventFilter(MouseEvent.MOUSE_MOVED, this);
        }
    }

    /** The insertion line representation. */
    private InsertLine insertLine;

    /** The position in a line where the insertion is to be done. */
    private int pos = DropContext.SELECT;

    /**
     * Simple constructor allocating an {@link InsertLine} object.
     */
    public InsertLineSupport()
    {
        insertLine = new InsertLine();
    }

    /**
     * Gets the position where a dropping is to be expected.
     *
     * @return the position
     */
    public int getDropPosition()
    {
        // 2 means the upper third, 4 the lower third, and 1 the middle or no line shown.
        return pos;
    }

    /**
     * Public accessible entry point from all templates representing
     * cells acting as potential drop targets.
     *
     * @param cell the template for a specific cell
     * @param support all situations regarding drag and drop events
     */
    public void setupInsertionLine(TreeTableCell<?,?> cell, DNDSupport support)
    {
        // Drag-over for this cell is routed through the given support; drag-exit always removes
        // the line.
        support.setDragOver(e -> handleDragOver(cell, e));

        // listen also for drag exit
        support.setDragExit(e -> removeInsertLine());
    }

    /**
     * Handles insertion line changes by updating the {@link #pos position}, ensuring all
     * graphical changes to happen if the location has changed.
     *
     * @param cell the template for a specific cell
     * @param e	the original drag event
     */
    private void handleDragOver(TreeTableCell<?, ?> cell, DragEvent e)
    {
        // Example with h = 30: y < 10 gives 2, y > 20 gives 4, and anything from 10 to 20 gives 1.
        double h = cell.getLayoutBounds().getHeight();
        int oldPos = pos;

        // marking the three tiers of the cell
        pos = e.getY() < h / 3 ? DropContext.INSERT_BEFORE : e.getY() > (2 * h / 3) ? DropContext.INSERT_AFTER : DropContext.SELECT;

        // changed => graphical update
        if(pos != oldPos)
        {
            // add the line filling the width
            Line line = (Line) insertLine.getNode();

            // y is half the line height rounded up, e.g. height 3 gives y = 2, so the lower line
            // is drawn at h - 2.
            double y = Math.ceil(line.getLayoutBounds().getHeight() / 2),
                   w = cell.getTreeTableRow().getLayoutBounds().getWidth();

            // Only a change of third gets here; moving within the same third redraws nothing.
            if(pos == DropContext.INSERT_BEFORE)
            {
                addInsertLine(cell.getTreeTableRow(), cell);

                line.setEndX(w);
                line.setStartY(y);
                line.setEndY(y);
            }
            else if(pos == DropContext.INSERT_AFTER)
            {
                addInsertLine(cell.getTreeTableRow(), cell);

                line.setEndX(w);
                line.setStartY(h - y);
                line.setEndY(h - y);
            }
            else
                removeInsertLine();
        }
    }

    /**
     * Handles the addition of a {@link InsertLine} onto the {@link TreeTableRow}
     * a {@link TreeTableCell} belongs to. This is done directly on the {@link javafx.scene.control.SkinBase}
     * and only if not done already.
     *
     * @param row the parent row containing the cell
     * @param cell the cell as drop target
     */
    private void addInsertLine(TreeTableRow<?> row, TreeTableCell<?, ?> cell)
    {
        // empty rows do not accommodate drop support
        if(!row.isEmpty())
        {
            // SkinBase is a standard children container type
            ObservableList<Node> children = ((SkinBase<?>) row.getSkin()).getChildren();
            Node line = insertLine.getNode();

            // One line node serves all rows. In JavaFX, adding it to another row's children
            // detaches it from the previous row.
            if(!children.contains(line))
            {
                children.add(line);

                // re-add the line later if it has been detached in the meantime
                FXRunner.runLater(() ->
                {
                    // Re-added only if the line has no parent at that point.
                    if(line.getParent() == null)
                        children.add(line);
                });

                // get rid of the line when the mouse moves
                cell.addEventFilter(MouseEvent.MOUSE_MOVED, new LineChecker(cell));
            }
        }
    }

    /**
     * Forces the removal of the {@link InsertLine#getNode() insertion line}, e.g.
     * by {@link LineChecker}.
     */
    public void removeInsertLine()
    {
        // Reset to 1 so the next drag into an upper or lower third counts as a change and redraws.
        pos = DropContext.SELECT;

        try
        {
            // Without a parent, row is null and the exception is swallowed, so removing an absent
            // line does nothing.
            TreeTableRow<?> row = (TreeTableRow<?>) insertLine.getNode().getParent();

            ((SkinBase<?>) row.getSkin()).getChildren().remove(insertLine.getNode());
        }
        // the line has no parent row
        catch(NullPointerException e)
        {
        }
    }

    /**
     * Presenter providing the insertion line node.
     */
    private static class InsertLine extends AbstractPresenter
    {
        public InsertLine()
        {
            super("fxml/general/insert-line-marker.fxml");
        }

        /**
         * Mouse transparency lets drag and mouse events pass through the line to the cells below.
         */
        @Override
        protected void initializeContent()
        {
            // mouse events shall 'fall-through' this line node
            getNode().setMouseTransparent(true);
        }
    }
}
