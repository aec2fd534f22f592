/*
 * Shows a popup text field over a cell so its text can be edited in place. On show,
 * setInitialValue fills the field and, when a click position is known, registers a one-shot focus
 * listener that later places the caret at that click. When the window opens, opened copies the
 * owner's alignment, then the base class sizes the window from calculateOffset, setMinSize and
 * setOptimalSize. Keys drive the rest: Enter closes and commits, Escape closes without commit, and
 * typed characters widen the window.
 */
package de.evbenia.core.ui.controls;

import de.evbenia.core.graphics.Dimension;
import de.evbenia.core.graphics.Rectangle;
import de.evbenia.core.jobs.FXRunner;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Bounds;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.control.Labeled;
import javafx.scene.control.Skin;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.skin.TextAreaSkin;
import javafx.scene.control.skin.TextFieldSkin;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.text.HitInfo;
import javafx.scene.text.Text;

/**
 * Cell editor for freetext.
 *
 */
public class FreeTextEditor extends EditorWindow {

    /** Concrete input field, can be {@code TextField} or {@code TextArea}. **/
    protected TextInputControl inputField;

    /**
     * Injected from FXML; opened skips the alignment step when it is null.
     */
    @FXML
    private TextField textField;

    /**
     * Focus listener.
     */
    private ChangeListener<Boolean> focusListener = new ChangeListener<Boolean>() {

        @Override
        public void changed(
                ObservableValue<? extends Boolean> observable,
                Boolean old,
                Boolean hasFocus) {
            // The listener removes itself on the first focus gain, so the caret is placed from the
            // click only once.
            if (hasFocus) {
                observable.removeListener(this);
                // Caret placement is queued with FXRunner.runLater instead of running inside this
                // focus notification.
                FXRunner.runLater(() -> setCaret(lastClick));
            }
        }
    };

    /**
     * Reacts on the enter-key and escape-key.
     */
    private EventHandler<? super KeyEvent> keyHandler = k -> {
        // canceled is still false here because show resets it, so the base close listener commits
        // the text.
        if (k.getCode() == KeyCode.ENTER) {
            k.consume();
            close();
        } else if (k.getCode() == KeyCode.ESCAPE) {
            k.consume();
            // Setting canceled before close makes the close listener skip onCommit, while onHide
            // still runs.
            canceled = true;
            close();
        } else {
            // only add if changed value
            KeyCode code = k.getCode();
            // Only letter, digit and whitespace keys resize the window. KEY_PRESSED fires before
            // the character is inserted, so the measuring is deferred until the new text is in
            // place.
            if (code.isLetterKey() || code.isDigitKey()
                    || code.isWhitespaceKey()) {
                FXRunner.runLater(() -> setOptimalSize());
            }
        }
    };

    /*
     * (non-Javadoc)
     *
     * @see de.evbenia.core.ui.controls.EditorWindow#initializeContent()
     */
    @Override
    protected void initializeContent() {
        textField.setOnKeyPressed(keyHandler);
        inputField = textField;
    }

    /*
     * (non-Javadoc)
     *
     * @see de.evbenia.core.ui.controls.EditorWindow#opened()
     */
    @Override
    protected void opened() {
        if (textField != null) {
            // The alignment must be set before super.opened, because setOptimalSize reads it to
            // shift the window.
            textField.setAlignment(ownerNode instanceof Labeled ?
                    ((Labeled) ownerNode).getAlignment() :
                        Pos.CENTER_LEFT);
        }
        super.opened();
        // Puts the caret at the end after sizing; a pending focus listener may move it again.
        inputField.end();
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * de.evbenia.core.ui.controls.EditorWindow#setInitialValue(java.lang.
     * String)
     */
    @Override
    protected void setInitialValue(String initialText) {
        // focus and text
        getNode();
        // A null initial value becomes an empty text.
        initialText = initialText != null ? initialText : "";

        // add listener for focus
        if (lastClick != null) {
            // Without a click position no listener is added, so the caret stays where end() puts
            // it in opened.
            inputField.focusedProperty().addListener(focusListener);
        }

        // initial text
        inputField.setText(initialText);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * de.evbenia.core.ui.controls.EditorWindow#setMinSize(de.evbenia.
     * core.graphics.Dimension)
     */
    @Override
    protected void setMinSize(Dimension size) {
        inputField.setMinSize(size.getWidth(), size.getHeight());
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * de.evbenia.core.ui.controls.EditorWindow#calculateOffset()
     */
    @Override
    protected Insets calculateOffset() {
        // The offset on each side is the field's inset minus the owner's inset. For example, owner
        // left 2 and field left 5 give 3, so opened moves the window 3 px left and makes it wider,
        // lining up the edited text with the cell text.
        Insets o = ownerNode.getInsets();
        Insets t = inputField.getInsets();

        // takes wrapping into account
        wrapWidth = ownerNode.getWidth() - o.getLeft() - o.getRight();

        double top = t.getTop() - o.getTop();
        double right = t.getRight() - o.getRight();
        double bottom = t.getBottom() - o.getBottom();
        double left = t.getLeft() - o.getLeft();
        return new Insets(top, right, bottom, left);
    }

    /*
     * (non-Javadoc)
     *
     * @see de.evbenia.core.ui.controls.EditorWindow#setOptimalSize()
     */
    @Override
    protected void setOptimalSize() {
        // A null scene, window or other object on the way makes the catch leave the size
        // unchanged.
        try {
            double pref = calculatePrefSize();

            double before = inputField.getPrefWidth();
            // Taking the maximum means the field grows while typing but never shrinks.
            inputField.setPrefWidth(Math.max(pref, before));

            // sizes window to the scene (in this case editor only)
            getScene().getWindow().sizeToScene();

            // adjust new position for right- and center-aligned text
            Rectangle old = targetBounds.getCopy();
            targetBounds.setSize(getWindowBounds().getSize());
            HPos pos = textField.getAlignment().getHpos();
            // When the width grows by d, right-aligned text moves the window left by d and
            // centered text by d/2. With d = 5, integer division moves it 2 px.
            int d = targetBounds.width - old.width;
            if (d > 0) {
                if (pos == HPos.RIGHT) {
                    targetBounds.x -= d;
                } else if (pos == HPos.CENTER) {
                    targetBounds.x -= d / 2;
                }
            }

            Rectangle resizedBounds = resize();
            setWindowBounds(resizedBounds);

            // gives extra space again so that the cursor is not cut
            inputField.setMinWidth(Math.min(
                    resizedBounds.width,
                    inputField.getMinWidth()));
            // Adds 2 px so the caret at the end is not cut off, but never more than the resized
            // width plus 2.
            inputField.setPrefWidth(Math.min(
                    resizedBounds.width + 2,
                    inputField.getPrefWidth() + 2));
        }
        catch (NullPointerException e) {
            // size is left unchanged
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see de.evbenia.core.ui.controls.EditorWindow#getValueToCommit()
     */
    @Override
    protected Object getValueToCommit() {
        // Commits the raw text, untrimmed.
        return inputField.getText();
    }

    /** Calculates the preferred widht. */
    private double calculatePrefSize() {
        // Measures the text with an unattached Text node in the field's font and adds the left and
        // right insets. For example, text width 80 and insets 4 + 4 give 88.
        String currText = inputField.getText();
        Text text = new Text(currText);
        text.setFont(inputField.getFont());

        Bounds bnds = text.getLayoutBounds();
        Insets insets = inputField.getInsets();
        return bnds.getWidth() + insets.getLeft() + insets.getRight();
    }

    /**
     * Sets caret (only for {@code TextInputControls}).
     *
     * @param lastClick
     *            {@code Point2D}
     */
    protected void setCaret(Point2D lastClick) {
        // A screen click is mapped into field coordinates and hit-tested through the skin. Only
        // TextFieldSkin and TextAreaSkin are handled; any other skin leaves the caret as it is.
        if (lastClick != null) {

            // click position relating to the inputField itself
            Point2D local = inputField.screenToLocal(lastClick);
            Skin<?> currentSkin = inputField.getSkin();
            HitInfo index = null;
            if (currentSkin instanceof TextFieldSkin) {
                TextFieldSkin skin = (TextFieldSkin) currentSkin;
                index = skin.getIndex(local.getX(), local.getY());
            } else if (currentSkin instanceof TextAreaSkin) {
                TextAreaSkin skin = (TextAreaSkin) currentSkin;
                index = skin.getIndex(local.getX(), local.getY());
            }
            if (index != null) {
                inputField.positionCaret(index.getInsertionIndex()); // the
                // insertion
                // index follows
                // the clicked
                // character half
            }
        } else {
            // With no click position, all text is selected.
            inputField.selectAll();
        }
    }

}
