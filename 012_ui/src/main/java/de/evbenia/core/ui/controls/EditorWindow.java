package de.evbenia.core.ui.controls;

import de.evbenia.core.graphics.Dimension;
import de.evbenia.core.graphics.Rectangle;
import de.evbenia.core.jobs.FXRunner;
import de.evbenia.core.ui.workbench.view.WorkbenchWindow;

import java.util.function.Consumer;

import javafx.animation.Transition;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.layout.Region;
import javafx.scene.text.TextFlow;
import javafx.util.Duration;

/**
 * Basic editor window, used in {@code TableCellEditor} or
 * {@code TreeCellEditor}.
 *
 */
public abstract class EditorWindow extends WorkbenchWindow implements ICellEditor {

    /** Callback. **/
    protected Consumer<Object> onCommit;

    /** Callback. **/
    protected Consumer<?> onHide;

    /** You can decide whether the editor will close when the focus
     * changes to a different window. **/
    protected boolean autoHide = true;

    /** The cell editor's wrap width. **/
    protected double wrapWidth;

    /** The editing was canceled (escape-key). **/
    protected boolean canceled;

    /** The editor's owner node, usually a cell. **/
    protected Region ownerNode;

    /** Last click, relevant when focus is requested. **/
    protected Point2D lastClick;

    /**
     * Constructor with a start-up node.
     * @param pane
     */
    public EditorWindow(Node pane) {
        super(pane);
    }

    /**
     * Default constructor.
     */
    public EditorWindow() {
        super();
    }

    /**
     * @param initialValue
     */
    protected abstract void setInitialValue(String initialValue);

    /**
     * @param onCommit
     */
    @Override
    public void setOnCommit(Consumer<Object> onCommit) {
        this.onCommit = onCommit;
    }

    /*
     * (non-Javadoc)
     *
     * @see de.evbenia.core.ui.controls.ICellEditor#setOnHide(java.util.
     * function .Consumer)
     */
    @Override
    public void setOnHide(Consumer<?> onHide) {
        this.onHide = onHide;
    }

    /**
     * @return the {@code Insets} calculated.
     */
    protected abstract Insets calculateOffset();

    /**
     * @param size
     */
    protected abstract void setMinSize(Dimension size);

    /**
     * Calculate the optimum position or size.
     */
    protected abstract void setOptimalSize();

    /**
     * @return the value to commit (to the table or tree cell).
     */
    protected abstract Object getValueToCommit();

    /*
     * (non-Javadoc)
     *
     * @see de.evbenia.core.ui.controls.ICellEditor#show(javafx.scene.layout.
     * Region, java.lang.String, javafx.geometry.Point2D)
     */
    @Override
    public void show(Region ownerNode, String initialValue, Point2D lastClick) {
        this.ownerNode = ownerNode;
        this.lastClick = lastClick;
        // Reset for each session, so an escape in an earlier edit cannot suppress this commit.
        canceled = false;
        setInitialValue(initialValue);
        Scene scene = ownerNode.getScene();
        // Without a scene no popup opens and the close listener is never registered, so neither
        // the commit nor the hide callback fires.
        if (scene != null) {
            openAsPopup(ownerNode, autoHide);
            addShowingListener(closeListener);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see de.evbenia.core.ui.workbench.view.WorkbenchWindow#opened()
     */
    @Override
    protected void opened() {
        Rectangle bnds = new Rectangle(
                ownerNode.localToScreen(ownerNode.getBoundsInLocal()));
        Node textNode = getOwnerText();
        // The target bounds and the minimum size are only adjusted when the owner shows text.
        if (textNode != null) {
            Insets offset = calculateOffset();
            // The box is widened by the offset on each side: x moves by the floor, the width grows
            // by both ceilings. Left 2.4 and right 1.6 move x by 2 and add 3 + 2 = 5 to the width.
            // Negative offsets shrink it.
            bnds.x -= Math.floor(offset.getLeft());
            bnds.y -= Math.floor(offset.getTop());
            bnds.width += (Math.ceil(offset.getLeft()) + Math
                    .ceil(offset.getRight()));
            bnds.height += (Math.ceil(offset.getTop()) + Math
                    .ceil(offset.getBottom()));
            targetBounds.setBounds(bnds);
            setMinSize(bnds.getSize());
            setOptimalSize();
        }
        // Runs after the target bounds are set, so the base class sees the adjusted bounds.
        super.opened();
    }

    /**
     * @return the {@code Region}.
     */
    public Region getOwnerNode() {
        return ownerNode;
    }

    /** Returns the node of the looked up ".text" class. */
    private Node getOwnerText() {
        Node text = ownerNode.lookup(".text");
        if (text != null) {
            return text;
        }
        ObservableList<Node> children = ownerNode.getChildrenUnmodifiable();
        // A TextFlow owner without a ".text" node falls back to its first child.
        if (ownerNode instanceof TextFlow && !children.isEmpty()) {
            return children.get(0);
        }
        return null;
    }

    /** Retrieve the values. */
    private ChangeListener<Boolean> closeListener = new ChangeListener<Boolean>() {

        @Override
        public void changed(
                ObservableValue<? extends Boolean> observable,
                Boolean old,
                Boolean showing) {
            if (!showing) {
                // Removed first, so later showing changes of this window cannot commit a second
                // time.
                removeShowingListener(this);
                close();
                // The commit is skipped after escape; the hide callback runs either way, with
                // null.
                if (!canceled && onCommit != null) {
                    onCommit.accept(getValueToCommit());
                }
                if (onHide != null) {
                    onHide.accept(null);
                }
                // Cleared only after the value to commit has been read.
                root = null;
            }
        }
    };

    /** Animates the popup. */
    @SuppressWarnings("unused")
    private void animatePopup(boolean open) {
        Region node = getRegion();
        double oldMin = node.getMinHeight();
        double oldMax = node.getMaxHeight();
        // Min height drops to 0 so the max height can shrink the region. An opening popup starts
        // fully collapsed.
        node.setMinHeight(0);
        if (open) {
            node.setMaxHeight(0);
        }
        final double h = node.prefHeight(-1);
        Transition t = new Transition() {

            {
                setCycleDuration(Duration.millis(300));
            }

            @Override
            protected void interpolate(double frac) {
                // Interpolates the max height, e.g. with h = 200 and frac 0.5 it is 100 in both
                // directions.
                node.setMaxHeight(open ? frac * h : h - frac * h);
            }

        };
        // Restores the original limits. Opening then resizes the window and reruns opened() on a
        // later pulse; closing calls doClose().
        t.setOnFinished(event -> {
            node.setMinHeight(oldMin);
            node.setMaxHeight(oldMax);
            if (open) {
                node.getScene().getWindow().sizeToScene();
                FXRunner.runLater(() -> opened());
            } else {
                doClose();
            }
        });
        t.play();
    }

}
