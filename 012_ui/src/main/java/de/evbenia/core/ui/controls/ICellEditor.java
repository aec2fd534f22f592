package de.evbenia.core.ui.controls;

import java.util.function.Consumer;

import javafx.geometry.Point2D;
import javafx.scene.layout.Region;

/**
 * Simple interface for table cell editors (managed later by
 * actual {@code TableCellEditor} implementations).
 *
 */
public interface ICellEditor {

    /**
     * Set callback.
     * @param onCommit
     */
    void setOnCommit(Consumer<Object> onCommit);

    /**
     *  Set callback.
     * @param onHide
     */
    void setOnHide(Consumer<?> onHide);

    /**
     * Show the content for editing.
     * @param ownerNode
     * @param initialValue
     * @param lastClick
     */
    void show(Region ownerNode, String initialValue, Point2D lastClick);

}
