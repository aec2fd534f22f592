/*
 * Lays a translated "add a new entry" block over whichever TableRow, ListCell or TreeTableRow
 * currently shows the value of a new-element property. Each adaptNewLine variant is meant to run
 * on every cell update and tracks at most one row in newLineRow. When that row is reused for
 * another item, it removes the block and, on a later FX run, searches the row's siblings for the
 * one now holding the new element. If a row has no skin yet, a one-shot skin listener delays
 * insertion; once the block is in, a height listener keeps it sized to the row.
 */
package de.evbenia.core.ui.controls.table;

import de.evbenia.core.bindings.BindUtils;
import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.ui.presentation.AbstractPresenter;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.property.ObjectProperty;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.SkinBase;
import javafx.scene.control.TableRow;
import javafx.scene.control.TreeTableRow;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

/**
 * Provides the special "add a new entry" line for the new element row of a TableView,
 * TreeTableView or ListView. The line is only an overlay on that row and is transparent for mouse
 * events.
 */
public class NewLineSupport<E> {
    /** the master NewLineBlock FXML node */
    private NewLineBlock newLineBox;
    /** the last Cell we placed that block into */
    private Control newLineRow;
    /** the property holding the new element's value */
    private ObjectProperty<E> newElement;
    
    /**
     * A new line support for the given observableList being a {@link INewLineList}, and the element
     * observableList's {@link INewLineList#newElementProperty()} being the template to hold.
     * @param msg
     *            The translatable string of the message to display.
     */
    public NewLineSupport(final II18nMsg msg, ObjectProperty<E> newElement) {
        // The property is read on each adaptNewLine call, so a changed new element is picked up
        // only at the next cell update.
        this.newElement = newElement;
        // One FXML block per support instance, moved from row to row; as a scene-graph node it has
        // at most one parent at a time.
        newLineBox = new NewLineBlock(msg);
    }
    
    /** listen for skin setup */
    private InvalidationListener skinListener = new InvalidationListener() {
        @Override
        public void invalidated(final Observable o) {
            // The listener removes itself after its first invalidation whether or not the skin was
            // used, so each registration fires once.
            final SkinBase<?> skin = (SkinBase<?>) ((ObjectProperty<?>) o).get();
            // Only insert if the registering row is still the tracked one; a row abandoned while
            // waiting for its skin must not get the block.
            if (newLineRow != null && newLineRow.skinProperty() == o) {
                addText(skin);
            }
            o.removeListener(this);
        }
    };
    
    /** listen for row height changes */
    private InvalidationListener heightListener = new InvalidationListener() {
        @Override
        public void invalidated(final Observable o) {
            final Control row = newLineRow;
            if (row != null) {
                final double width = row.getWidth();
                final double height = row.getHeight();
                final Pane block = newLineBox.getPane();
                // The layoutX binding must be released first, because resizeRelocate sets layoutX
                // and a bound property cannot be set.
                block.layoutXProperty().unbind();
                block.resizeRelocate(0, 0, width, height);
                try {
                    // Moves the block by the negated layoutX of the row's grandparent, following
                    // that container's horizontal offset; if an ancestor is missing, the block
                    // stays unbound at x 0.
                    block.layoutXProperty()
                            .bind(row.getParent().getParent().layoutXProperty().negate());
                } catch (final NullPointerException npe) {
                    // if the grid-content region already doesn't exist
                }
            }
        }
    };
    
    /** called for TableView items */
    public void adaptNewLine(final TableRow<?> row) {
        // Without a new element the call does nothing at all.
        final E newEl = newElement.get();
        if (newEl == null) {
            return;
        }
        final SkinBase<?> skin = (SkinBase<?>) (row.getSkin());
        // Identity check: a row counts as the new line only if it holds exactly the new element
        // object, not an equal one.
        if (row.isEmpty() || row.getItem() != newEl) {
                // Only the tracked row needs cleanup; other rows without the new element are left
                // alone.
                if (newLineRow == row) {
                    if (skin != null) {
                        final ObservableList<Node> children = skin.getChildren();
                        // The height listener is attached only together with the block, so it is
                        // detached only if the block was really a child.
                        if (children.remove(newLineBox.getNode())) {
                            row.heightProperty().removeListener(heightListener);
                        }
                    } else {
                        // With no skin the block was never inserted, so the pending skin listener
                        // is all there is to remove.
                        row.skinProperty().removeListener(skinListener);
                    }
                    // Deferred so the siblings carry their updated items; e.g. if the new element
                    // moved from row A to row B, A is cleared now and this scan later finds B.
                    FXRunner.runLater(() -> {
                        final Parent parent = row.getParent();
                        if (parent != null) {
                            for (final Node node : parent.getChildrenUnmodifiable()) {
                                final TableRow<?> newRow = (TableRow<?>) node;
                                if (newRow.getItem() == newEl) {
                                    adaptNewLine(newRow);
                                    break;
                                }
                            }
                        }
                    });
                    // Cleared at once so the deferred adaptNewLine on the found row sees a
                    // different tracked row and takes the attach path.
                    newLineRow = null;
                }
                return;
            }
        // Repeated updates of the tracked row change nothing; the block is already there or
        // waiting for the skin.
        if (newLineRow != row) {
            if (newLineRow != null) {
                // Only the old listener is detached; adding the block to the new skin moves the
                // node away from the old row.
                newLineRow.heightProperty().removeListener(heightListener);
            }
            newLineRow = row;
            // The skin may not exist yet, so insertion waits for skinProperty to change.
            if (skin == null) {
                row.skinProperty().addListener(skinListener);
                return;
            }
            addText(skin);
        }
    }
    
    /** called for ListView cells */
    public void adaptNewLine(final ListCell<?> row) {
        // Same steps as the TableRow variant; ListViewSupport calls this one from each cell's
        // updateItem.
        final E newEl = newElement.get();
        if (newEl == null) {
            return;
        }
        final SkinBase<?> skin = (SkinBase<?>) row.getSkin();
        if (row.isEmpty() || row.getItem() != newEl) {
                if (newLineRow == row) {
                    if (skin != null) {
                        final ObservableList<Node> children = skin.getChildren();
                        if (children.remove(newLineBox.getNode())) {
                            row.heightProperty().removeListener(heightListener);
                        }
                    } else {
                        row.skinProperty().removeListener(skinListener);
                    }
                    FXRunner.runLater(() -> {
                        final Parent parent = row.getParent();
                        if (parent != null) {
                            for (final Node node : parent.getChildrenUnmodifiable()) {
                                // Here every sibling of the cell is treated as a ListCell.
                                final ListCell<?> newRow = (ListCell<?>) node;
                                if (newRow.getItem() == newEl) {
                                    adaptNewLine(newRow);
                                    break;
                                }
                            }
                        }
                    });
                    newLineRow = null;
                }
                return;
            }
        if (newLineRow != row) {
            if (newLineRow != null) {
                newLineRow.heightProperty().removeListener(heightListener);
            }
            newLineRow = row;
            if (skin == null) {
                row.skinProperty().addListener(skinListener);
                return;
            }
            addText(skin);
        }
    }
    
    /** called for TreeTable items */
    public void adaptNewLine(final TreeTableRow<?> row) {
        // Same steps again for tree tables; getItem gives the row's value, which is compared by
        // identity with the new element.
        final E newEl = newElement.get();
        if (newEl == null) {
            return;
        }
        final SkinBase<?> skin = (SkinBase<?>) row.getSkin();
        if (row.isEmpty() || row.getItem() != newEl) {
                if (newLineRow == row) {
                    if (skin != null) {
                        final ObservableList<Node> children = skin.getChildren();
                        if (children.remove(newLineBox.getNode())) {
                            row.heightProperty().removeListener(heightListener);
                        }
                    } else {
                        row.skinProperty().removeListener(skinListener);
                    }
                    FXRunner.runLater(() -> {
                        final Parent parent = row.getParent();
                        if (parent != null) {
                            for (final Node node : parent.getChildrenUnmodifiable()) {
                                final TreeTableRow<?> newRow = (TreeTableRow<?>) node;
                                if (newRow.getItem() == newEl) {
                                    adaptNewLine(newRow);
                                    break;
                                }
                            }
                        }
                    });
                    newLineRow = null;
                }
                return;
            }
        if (newLineRow != row) {
            if (newLineRow != null) {
                newLineRow.heightProperty().removeListener(heightListener);
            }
            newLineRow = row;
            if (skin == null) {
                row.skinProperty().addListener(skinListener);
                return;
            }
            addText(skin);
        }
    }
    
    /**
     * If the provided row is currently the new Element row
     */
    public boolean isNewElement(final Control row) {
        // True for the tracked row even while it still waits for its skin and has no block yet.
        if (newLineRow == row) {
            return true;
        }
        return false;
    }
    
    /**
     * Add the "(add new...)" line now for this row
     * @param skin
     *            the skin of the current new line row
     */
    private void addText(final SkinBase<?> skin) {
        // newLineRow must already be set, since the height listener goes on that row rather than
        // on the skin.
        final ObservableList<Node> children = skin.getChildren();
        final Pane block = newLineBox.getPane();
        // Guards against a second insertion and double height-listener registration when both the
        // skin listener and a direct call reach here.
        if (!children.contains(block)) {
            children.add(block);
            // the new line's block shall look like the row, but make it some overlay node only
            // covering the text...
            BindUtils.addAndRunListener(newLineRow.heightProperty(), heightListener);
        }
    }
    
    /**
     * simple FXML as MVP node to present the "create a new element" info line
     */
    private class NewLineBlock extends AbstractPresenter {
        /** set from outside */
        private II18nMsg msg;
        @FXML
        private HBox box;
        @FXML
        private Label label;
        
        /**
         * Loads the block's layout from the given FXML resource; the message is kept for
         * initializeContent.
         */
        public NewLineBlock(final II18nMsg msg) {
            super("fxml/general/new-line-block.fxml");
            this.msg = msg;
        }
        
        @Override
        protected void initializeContent() {
            // The label follows the message's text through the binding rather than taking a
            // one-time copy.
            label.textProperty().bind(msg.text());
            // Both nodes let mouse events pass, so clicks on the overlay reach the row underneath.
            box.setMouseTransparent(true);
            label.setMouseTransparent(true);
        }
    }
}
